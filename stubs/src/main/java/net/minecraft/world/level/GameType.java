// Stand-in for Minecraft's game modes.
package net.minecraft.world.level;

public enum GameType {
    /**
     * No ADVENTURE or SPECTATOR, unlike Minecraft.
     */
    SURVIVAL, CREATIVE
}
