// Stand-in for Minecraft's client-side game packet handler.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
