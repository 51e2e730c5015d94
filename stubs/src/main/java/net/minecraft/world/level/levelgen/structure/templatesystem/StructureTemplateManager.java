// Stand-in for Minecraft's store of structure templates by id (the game loads them from data packs).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return Optional.ofNullable(templates.get(id));
    }
}
