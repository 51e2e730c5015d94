// Stand-in for Minecraft's kind of map marker.
package net.minecraft.world.level.saveddata.maps;

public record MapDecorationType(String name) {
}
