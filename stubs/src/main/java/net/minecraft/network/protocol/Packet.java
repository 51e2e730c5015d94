// Stand-in for Minecraft's network packet (packets are not sent here).
package net.minecraft.network.protocol;

/**
 * Empty here, unlike Minecraft's Packet, which declares a handle method.
 */
public interface Packet<T> {
}
