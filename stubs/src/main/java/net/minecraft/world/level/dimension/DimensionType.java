// Stand-in for Minecraft's dimension type: here only whether the sky lights it.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
}
