// Stand-in for NeoForge's payload sending. Only the client's own player has his client in this process: a payload
// to that player reaches the client handler (one to another player goes nowhere here), and a payload to the server
// comes from the server player that matches the client's own player.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private static final Connection CONNECTION = new Connection();

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Player client = Minecraft.getInstance() == null ? null : Minecraft.getInstance().player;
        ServerPlayer sender = client == null || ServerLifecycleHooks.getCurrentServer() == null ? null
                : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(client.getUUID());
        // This throws when no server player matches, while NeoForge sends over the client's own
        // connection.
        if (sender == null) {
            throw new IllegalStateException("No server player for the client to send " + payload.type().id() + " from");
        }
        NetworkRegistry.deliver(CONNECTION, payload, false, sender);
        for (CustomPacketPayload next : more) {
            NetworkRegistry.deliver(CONNECTION, next, false, sender);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Player client = Minecraft.getInstance() == null ? null : Minecraft.getInstance().player;
        if (client == null || !client.getUUID().equals(player.getUUID())) {
            return;
        }
        NetworkRegistry.deliver(CONNECTION, payload, true, client);
        for (CustomPacketPayload next : more) {
            NetworkRegistry.deliver(CONNECTION, next, true, client);
        }
    }
}
