// Stand-in for Minecraft's mob spawn reasons.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    EVENT
}
