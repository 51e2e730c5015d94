// Stand-in for NeoForge's context of a received payload: its connection, work for the main thread (run at once
// here) and replies back over the same connection.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    Connection connection();

    void reply(CustomPacketPayload payload);

    CompletableFuture<Void> enqueueWork(Runnable work);

    /** The player at the receiving end: the sender on the server, the client's own player on the client. */
    net.minecraft.world.entity.player.Player player();
}
