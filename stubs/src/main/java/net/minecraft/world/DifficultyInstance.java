// Stand-in for Minecraft's local difficulty at a place (made from the world's difficulty; nothing reads it here).
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(Difficulty base) {
    }
}
