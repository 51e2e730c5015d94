// Stand-in for Minecraft's loaded advancements (the mod loads none here; others may be added).
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServerAdvancementManager {
    private final List<AdvancementHolder> advancements = new ArrayList<>();

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements;
    }

    public void add(AdvancementHolder advancement) {
        advancements.add(advancement);
    }
}
