// Stand-in for Minecraft's statistic.
package net.minecraft.stats;

public record Stat(String name) {
}
