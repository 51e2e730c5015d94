// Stand-in for Minecraft's biome (the level here is one plains biome).
package net.minecraft.world.level.biome;

public class Biome {
}
