// Stand-in for Minecraft's settings for placing a structure template.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
    /**
     * Both settings are ignored here; Minecraft's placement honours them.
     */
    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        return this;
    }

    public StructurePlaceSettings setKnownShape(boolean knownShape) {
        return this;
    }
}
