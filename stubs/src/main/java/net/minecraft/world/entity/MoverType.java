// Stand-in for Minecraft's cause of an entity move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
