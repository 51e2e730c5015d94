// Stand-in for Minecraft's advancements of one player.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

import java.util.HashMap;
import java.util.Map;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }

    /** Marks the advancement as done; returns false if it already was. */
    public boolean award(AdvancementHolder advancement) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean was = p.isDone();
        p.setDone(true);
        return !was;
    }
}
