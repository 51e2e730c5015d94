// Stand-in for Minecraft's loot number provider.
package net.minecraft.world.level.storage.loot.providers.number;

/**
 * Declares no methods, unlike Minecraft's, which has getFloat and getType.
 */
public interface NumberProvider {
}
