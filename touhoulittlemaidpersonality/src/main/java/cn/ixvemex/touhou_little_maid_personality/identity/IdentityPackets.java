/*
 * Declares the two payloads of the identity handshake and their wire formats. Challenge goes to
 * the client during configuration; its handler signs a message built from the player id, server id
 * and nonce, then replies with an Answer. Answer goes to the server, where its handler queues
 * IdentityHandshake.handleAnswer with the connection it arrived on. Both payloads are registered
 * as optional.
 */
package cn.ixvemex.touhou_little_maid_personality.identity;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

public final class IdentityPackets {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read limit for the Answer fields and the Challenge nonce, in bytes for arrays and characters
     * for strings.
     */
    private static final int MAX_FIELD_BYTES = 4096;

    /**
     * IdentityHandshake checks this channel with hasChannel before it schedules any challenge.
     */
    public static final CustomPacketPayload.Type<Challenge> CHALLENGE_TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "identity_challenge")
    );

    public static final CustomPacketPayload.Type<Answer> ANSWER_TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "identity_answer")
    );

    private IdentityPackets() {
    }

    public static void register(PayloadRegistrar registrar) {
        // The challenge is sent only in the configuration phase, while the answer is accepted in
        // both configuration and play.
        registrar.optional().configurationToClient(CHALLENGE_TYPE, Challenge.STREAM_CODEC, Challenge::handle);
        registrar.optional().commonToServer(ANSWER_TYPE, Answer.STREAM_CODEC, Answer::handle);
    }

    public record Challenge(UUID playerId, String serverId, byte[] nonce) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, Challenge> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    // Null fields are replaced by placeholder values so that encoding does not
                    // fail.
                    buf.writeUUID(msg.playerId() == null ? new UUID(0L, 0L) : msg.playerId());
                    buf.writeUtf(msg.serverId() == null ? "" : msg.serverId());
                    buf.writeByteArray(msg.nonce() == null ? new byte[0] : msg.nonce());
                },
                buf -> new Challenge(
                        buf.readUUID(),
                        buf.readUtf(),
                        buf.readByteArray(MAX_FIELD_BYTES)
                )
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return CHALLENGE_TYPE;
        }

        /**
         * Signs on the queued work thread. If loading or signing throws, it still replies, with an
         * empty key and empty signature, so the server's pending entry is consumed.
         */
        public static void handle(Challenge msg, IPayloadContext context) {
            context.enqueueWork(() -> {
                byte[] nonce = msg.nonce() == null ? new byte[0] : msg.nonce();
                String publicKey = "";
                byte[] signature = new byte[0];
                try {
                    LocalIdentity identity = LocalIdentity.ensureLoaded();
                    publicKey = identity.publicKeyBase64();
                    // Signs over the same fields, in the same order, that the server later
                    // rebuilds with IdentityCrypto.message.
                    signature = identity.sign(IdentityCrypto.message(msg.playerId(), msg.serverId(), nonce));
                } catch (Throwable t) {
                    LOGGER.warn("[TLMP identity] failed to answer the identity challenge: {}", t.toString());
                }
                context.reply(new Answer(nonce, publicKey, signature));
            });
        }
    }

    public record Answer(byte[] nonce, String publicKey, byte[] signature) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, Answer> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeByteArray(msg.nonce() == null ? new byte[0] : msg.nonce());
                    // The write limit matches the 4096 read limit on the server side.
                    buf.writeUtf(msg.publicKey() == null ? "" : msg.publicKey(), MAX_FIELD_BYTES);
                    buf.writeByteArray(msg.signature() == null ? new byte[0] : msg.signature());
                },
                buf -> new Answer(
                        buf.readByteArray(MAX_FIELD_BYTES),
                        buf.readUtf(MAX_FIELD_BYTES),
                        buf.readByteArray(MAX_FIELD_BYTES)
                )
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ANSWER_TYPE;
        }

        public static void handle(Answer msg, IPayloadContext context) {
            // Captured before queueing so that handleAnswer can compare it with the connection
            // stored for the challenge.
            Connection connection = context.connection();
            context.enqueueWork(() -> {
                try {
                    // Exceptions are logged here so a bad answer cannot escape the queued task.
                    IdentityHandshake.handleAnswer(connection, msg);
                } catch (Throwable t) {
                    LOGGER.warn("[TLMP identity] failed to handle an identity answer: {}", t.toString());
                }
            });
        }
    }
}
