// Stand-in for Minecraft's structure tags (only those the mod names).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    public static final TagKey<Structure> ON_TREASURE_MAPS = create("on_treasure_maps");
    public static final TagKey<Structure> ON_WOODLAND_EXPLORER_MAPS = create("on_woodland_explorer_maps");

    private StructureTags() {
    }

    private static TagKey<Structure> create(String id) {
        return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id));
    }
}
