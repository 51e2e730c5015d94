// Stand-in for Forge's message channel. Each message class has an id, an encoder, a decoder and a handler; a sent
// message is written with its id into a packet buffer, read back, and handed to its handler in this same process:
// for server-to-client sends, when the client's own player is among the receivers (the other players' clients are
// not in this process), and with the client's player on the server as sender for client-to-server sends.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, Codec<?>> byId = new HashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Codec<M> codec = new Codec<>(id, encoder, decoder, handler);
        if (byId.putIfAbsent(id, codec) != null || byType.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("Channel " + name + " already has message id " + id + " or " + type);
        }
    }

    /** Sends from the server to the target's players; only the client's own player has his client here. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer own = serverPlayerOfClient();
        if (own != null && target.players().contains(own)) {
            deliver(message, null);
        }
    }

    /** Sends from the client to the server; the sender is the server's player for the client's own player. */
    public <M> void sendToServer(M message) {
        // With no client player or server, the sender is null, which Forge never gives here.
        deliver(message, serverPlayerOfClient());
    }

    private static ServerPlayer serverPlayerOfClient() {
        Minecraft client = Minecraft.getInstance();
        Player own = client == null ? null : client.player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (own == null || server == null) {
            return null;
        }
        ServerPlayer byId = server.getPlayerList().getPlayer(own.getUUID());
        return byId != null ? byId : server.getPlayerList().getPlayerByName(own.getScoreboardName());
    }

    private <M> void deliver(M message, ServerPlayer sender) {
        Codec<?> codec = byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Channel " + name + " has no message " + message.getClass());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(codec.id);
        codec.write(message, buf);
        Codec<?> received = byId.get(buf.readVarInt());
        // The handler runs at once on the sending thread; Forge runs it on the network thread.
        received.receive(buf, new NetworkEvent.Context(sender));
    }

    private record Codec<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        @SuppressWarnings("unchecked")
        void write(Object message, FriendlyByteBuf buf) {
            encoder.accept((M) message, buf);
        }

        void receive(FriendlyByteBuf buf, NetworkEvent.Context context) {
            handler.accept(decoder.apply(buf), () -> context);
        }
    }
}
