// Stand-in for Minecraft's light kinds.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
