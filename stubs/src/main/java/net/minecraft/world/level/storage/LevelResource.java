// Stand-in for Minecraft's named places inside a world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource f_78182_ = ROOT;
}
