// Stand-in for Minecraft's local difficulty at a place (here just the world's difficulty).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base) {
        this.base = base;
    }
}
