// Stand-in for Minecraft's store of structure templates by id: a template is read on first use from the mods'
// resources, data/<namespace>/structure/<path>.nbt, as the game reads it from the data packs.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return templates.computeIfAbsent(id, StructureTemplateManager::load);
    }

    private static Optional<StructureTemplate> load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            return in == null ? Optional.empty() : Optional.of(StructureTemplate.load(NbtIo.readCompressed(in)));
        } catch (IOException e) {
            // An unreadable file gives empty without a log, unlike Minecraft, which logs the
            // error.
            return Optional.empty();
        }
    }
}
