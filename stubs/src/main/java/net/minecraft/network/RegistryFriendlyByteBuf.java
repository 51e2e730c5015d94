// Stand-in for Minecraft's packet buffer that carries registry access.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        // Drops registryAccess, unlike Minecraft.
        super(source);
    }
}
