// Stand-in for Minecraft's damage type (data-driven in the game): its message id.
package net.minecraft.world.damagesource;

/**
 * Only the message id is kept; the game's type also holds scaling and exhaustion.
 */
public record DamageType(String msgId) {
}
