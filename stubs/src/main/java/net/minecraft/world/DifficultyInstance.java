// Stand-in for Minecraft's local difficulty at a place (here just the world's difficulty).
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(Difficulty base) {
    }
}
