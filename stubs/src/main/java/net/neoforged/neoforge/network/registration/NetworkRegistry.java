// Stand-in for NeoForge's table of registered payloads. A payload sent over a connection is written with its
// codec, read back, and handed to the handler registered for the receiving side, all in this process.
package net.neoforged.neoforge.network.registration;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Player;

import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkRegistry {
    private static final Map<String, Registration<?>> HANDLERS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        HANDLERS.put(key(type.id(), toClient), new Registration<>(codec, handler));
    }

    public static boolean hasHandler(CustomPacketPayload.Type<?> type, boolean toClient) {
        return HANDLERS.containsKey(key(type.id(), toClient));
    }

    /** Sends the payload to the client (toClient) or the server end of the connection. */
    public static void deliver(Connection connection, CustomPacketPayload payload, boolean toClient) {
        deliver(connection, payload, toClient, null);
    }

    /** Sends the payload to the given side; the handler's context names the player at the receiving end. */
    public static void deliver(Connection connection, CustomPacketPayload payload, boolean toClient, Player player) {
        Registration<?> registration = HANDLERS.get(key(payload.type().id(), toClient));
        if (registration == null) {
            throw new IllegalStateException("No " + (toClient ? "client" : "server") + " handler for payload " + payload.type().id());
        }
        registration.deliver(connection, payload, toClient, player);
    }

    private static String key(ResourceLocation id, boolean toClient) {
        return (toClient ? "client:" : "server:") + id;
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void deliver(Connection connection, CustomPacketPayload payload, boolean toClient, Player player) {
            // The payload never leaves the process: it is written to a fresh buffer and read
            // straight back for the handler. The buffer carries an empty registry access, where
            // NeoForge's carries the connection's.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
            codec.encode(buffer, (T) payload);
            T received = codec.decode(buffer);
            handler.handle(received, new IPayloadContext() {
                @Override
                public Connection connection() {
                    return connection;
                }

                @Override
                public void reply(CustomPacketPayload answer) {
                    NetworkRegistry.deliver(connection, answer, !toClient, player);
                }

                @Override
                public Player player() {
                    return player;
                }

                @Override
                public CompletableFuture<Void> enqueueWork(Runnable work) {
                    // The work runs at once on the calling thread, and the future is already
                    // complete when returned; NeoForge instead queues it for the receiving side's
                    // main thread.
                    return CompletableFuture.runAsync(work, Runnable::run);
                }
            });
        }
    }
}
