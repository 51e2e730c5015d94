/*
 * Defines three custom payloads and their wire codecs. The server sends the client a status with a
 * reason code. The client sends the server an intent that describes a companion. The server sends
 * the client a companion record that also carries a binding time. register must run against the
 * payload registrar so that each type is bound to its codec and handler. Handlers queue their work
 * on the main thread: client payloads go to CarryVowClient and intents go to
 * CarryVowServer.acceptIntent. Null strings are written as empty strings, so decoded records never
 * hold null text.
 */
package cn.ixvemex.touhou_little_maid_personality.carry;

import cn.ixvemex.touhou_little_maid_personality.client.CarryVowClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CarryVowPackets {
    /** 名字/标识字段的 UTF 长度上限（字符数） */
    private static final int MAX_FIELD = 4096;

    /**
     * Reason codes carried as a varint in CarryVowStatus. REASON_OK (0) means the import may go
     * ahead.
     */
    public static final int REASON_OK = 0;
    public static final int REASON_SERVER_OFF = 1;
    public static final int REASON_MISSING_MOD = 2;
    public static final int REASON_ALREADY_VOW = 3;
    public static final int REASON_CLIENT_OFF = 4;

    private CarryVowPackets() {
    }

    /**
     * Payloads sent to the client are bound to client-bound handlers, and the intent to a
     * server-bound handler. A payload type that is not registered here cannot be sent.
     */
    public static void register(PayloadRegistrar r) {
        r.playToClient(CarryVowStatus.TYPE, CarryVowStatus.STREAM_CODEC,
                (p, c) -> CarryVowStatus.handle(p, c));
        r.playToServer(CarryVowIntent.TYPE, CarryVowIntent.STREAM_CODEC,
                (p, c) -> CarryVowIntent.handle(p, c));
        r.playToClient(CompanionRecord.TYPE, CompanionRecord.STREAM_CODEC,
                (p, c) -> CompanionRecord.handle(p, c));
    }

    /**
     * A null player or payload is silently dropped and nothing is sent.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, payload);
    }

    public record CarryVowStatus(int reason, String missingMods) implements CustomPacketPayload {
        public static final Type<CarryVowStatus> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "carry_vow_status"));
        /**
         * The reason is written first, then the missing mod names. The decoder reads them in the
         * same order. readUtf rejects any string longer than MAX_FIELD characters.
         */
        public static final StreamCodec<FriendlyByteBuf, CarryVowStatus> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeVarInt(msg.reason());
                    buf.writeUtf(msg.missingMods() == null ? "" : msg.missingMods(), MAX_FIELD);
                },
                buf -> new CarryVowStatus(buf.readVarInt(), buf.readUtf(MAX_FIELD)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(CarryVowStatus msg, IPayloadContext context) {
            // enqueueWork moves the handling off the network thread. The dist check means
            // CarryVowClient is only called on a physical client.
            context.enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) {
                    CarryVowClient.receiveStatus(msg);
                }
            });
        }
    }

    public record CarryVowIntent(
            String dossierId,
            String token,
            String customName,
            int personality,
            String modelId
    ) implements CustomPacketPayload {
        public static final Type<CarryVowIntent> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "carry_vow_intent"));
        /**
         * Four strings with the personality varint between the third and fourth string. Writer and
         * reader must keep exactly this order, or the fields shift on decode.
         */
        public static final StreamCodec<FriendlyByteBuf, CarryVowIntent> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeUtf(msg.dossierId() == null ? "" : msg.dossierId(), MAX_FIELD);
                    buf.writeUtf(msg.token() == null ? "" : msg.token(), MAX_FIELD);
                    buf.writeUtf(msg.customName() == null ? "" : msg.customName(), MAX_FIELD);
                    buf.writeVarInt(msg.personality());
                    buf.writeUtf(msg.modelId() == null ? "" : msg.modelId(), MAX_FIELD);
                },
                buf -> new CarryVowIntent(
                        buf.readUtf(MAX_FIELD), buf.readUtf(MAX_FIELD), buf.readUtf(MAX_FIELD),
                        buf.readVarInt(), buf.readUtf(MAX_FIELD)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /** 转换为通用的 VowCompanionEntry（无绑定时间） */
        public VowCompanionEntry entry() {
            return new VowCompanionEntry(dossierId, token, customName, personality, modelId, "");
        }

        public static void handle(CarryVowIntent msg, IPayloadContext context) {
            // The intent is only passed on when the sender is a ServerPlayer; acceptIntent then
            // validates it.
            context.enqueueWork(() -> {
                var sender = context.player();
                if (sender instanceof ServerPlayer player) {
                    CarryVowServer.acceptIntent(player, msg.entry());
                }
            });
        }
    }

    public record CompanionRecord(
            String dossierId,
            String token,
            String customName,
            int personality,
            String modelId,
            String boundAt
    ) implements CustomPacketPayload {
        public static final Type<CompanionRecord> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "vow_companion_record"));
        /**
         * Same layout as the intent, plus boundAt written last, so the two codecs are not
         * interchangeable.
         */
        public static final StreamCodec<FriendlyByteBuf, CompanionRecord> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeUtf(msg.dossierId() == null ? "" : msg.dossierId(), MAX_FIELD);
                    buf.writeUtf(msg.token() == null ? "" : msg.token(), MAX_FIELD);
                    buf.writeUtf(msg.customName() == null ? "" : msg.customName(), MAX_FIELD);
                    buf.writeVarInt(msg.personality());
                    buf.writeUtf(msg.modelId() == null ? "" : msg.modelId(), MAX_FIELD);
                    buf.writeUtf(msg.boundAt() == null ? "" : msg.boundAt(), MAX_FIELD);
                },
                buf -> new CompanionRecord(
                        buf.readUtf(MAX_FIELD), buf.readUtf(MAX_FIELD), buf.readUtf(MAX_FIELD),
                        buf.readVarInt(), buf.readUtf(MAX_FIELD), buf.readUtf(MAX_FIELD)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Unlike the intent's entry(), this keeps the binding time received from the server.
         */
        public VowCompanionEntry entry() {
            return new VowCompanionEntry(dossierId, token, customName, personality,
                    modelId, boundAt);
        }

        public static void handle(CompanionRecord msg, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) {
                    CarryVowClient.receiveCompanionRecord(msg);
                }
            });
        }
    }
}
