/*
 * Defines the emotion channel and its five messages. A client sends RequestStats, and the server
 * replies with StatsReply for the client cache plus a personality sync on the main channel. The
 * item use sends OpenEditor from server to client. The editor's SetStat goes to the server, which
 * validates it, writes the stat and echoes a fresh StatsReply. OpenEmotionGui asks the server to
 * open the emotion menu for an owned maid.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.PersonalitySyncPacket;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.client.ClientScreenOpener;
import cn.ixvemex.touhou_little_maid_personality.emotion.client.EmotionStateCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class MaidNetwork {
    /**
     * Client and server must carry the same string, or the channel is refused.
     */
    private static final String VERSION = "2";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "emotion"), () -> VERSION,
            VERSION::equals, VERSION::equals);

    private MaidNetwork() {
    }

    /**
     * Must run on both sides before any packet is sent. The ids 0–4 are the wire discriminators,
     * so reordering them breaks compatibility unless VERSION changes.
     */
    public static void register() {
        CHANNEL.registerMessage(0, RequestStats.class, RequestStats::encode, RequestStats::decode, RequestStats::handle);
        CHANNEL.registerMessage(1, StatsReply.class, StatsReply::encode, StatsReply::decode, StatsReply::handle);
        CHANNEL.registerMessage(2, OpenEditor.class, OpenEditor::encode, OpenEditor::decode, OpenEditor::handle);
        CHANNEL.registerMessage(3, SetStat.class, SetStat::encode, SetStat::decode, SetStat::handle);
        CHANNEL.registerMessage(4, OpenEmotionGui.class, OpenEmotionGui::encode, OpenEmotionGui::decode, OpenEmotionGui::handle);
    }

    public static void request(int entityId) {
        CHANNEL.sendToServer(new RequestStats(entityId));
    }

    public static void openEditor(ServerPlayer player, LivingEntity maid) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenEditor(maid.m_19879_()));
    }

    public static void setStat(int entityId, int index, int value) {
        CHANNEL.sendToServer(new SetStat(entityId, index, value));
    }

    public static void openEmotion(int entityId) {
        CHANNEL.sendToServer(new OpenEmotionGui(entityId));
    }

    /**
     * Unlike the other messages, this one writes its id as a fixed 4-byte int, and decode must
     * read it the same way.
     */
    public record OpenEmotionGui(int entityId) {
        public static void encode(OpenEmotionGui p, FriendlyByteBuf buf) {
            buf.writeInt(p.entityId);
        }

        public static OpenEmotionGui decode(FriendlyByteBuf buf) {
            return new OpenEmotionGui(buf.readInt());
        }

        public static void handle(OpenEmotionGui p, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            // Handlers run the lookup on the main thread through enqueueWork, then mark the packet
            // handled.
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                // Opens only for an existing, living maid in the sender's level that the sender
                // owns.
                if (!(player.m_9236_().m_6815_(p.entityId) instanceof LivingEntity maid)
                        || !MaidCompat.isMaid(maid) || !maid.m_6084_() || !MaidCompat.isOwner(maid, player)) {
                    return;
                }
                // The entity id is written as extra screen data so the client-side menu can find
                // the maid.
                NetworkHooks.openScreen(player, EmotionMenu.create(p.entityId), buf -> buf.writeInt(p.entityId));
            });
            context.setPacketHandled(true);
        }
    }

    public record RequestStats(int entityId) {
        public static void encode(RequestStats p, FriendlyByteBuf buf) {
            buf.m_130130_(p.entityId);
        }

        public static RequestStats decode(FriendlyByteBuf buf) {
            return new RequestStats(buf.m_130242_());
        }

        public static void handle(RequestStats p, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                if (!(player.m_9236_().m_6815_(p.entityId) instanceof LivingEntity maid)
                        || !MaidCompat.isMaid(maid) || !(player.m_20280_(maid) <= 1024.0)) {
                    return;
                }
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new StatsReply(maid.m_19879_(), MaidStatsStore.get(maid)));
                // Personality rolls are sent only when the maid has the capability.
                PersonalityCapabilities.of(maid).ifPresent(data -> TouhouLittleMaidPersonality.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new PersonalitySyncPacket(maid.m_19879_(), data.getFirstRoll(), data.getSecondRoll())));
            });
            context.setPacketHandled(true);
        }
    }

    public record StatsReply(int entityId, int closeness, int mood, int resentment, int loyalty, int obsession, int obsessionCap) {
        public StatsReply(int entityId, MaidStats stats) {
            this(entityId, stats.closeness, stats.mood, stats.resentment, stats.loyalty, stats.obsession, stats.obsessionCap);
        }

        public static void encode(StatsReply p, FriendlyByteBuf buf) {
            buf.m_130130_(p.entityId);
            buf.m_130130_(p.closeness);
            buf.m_130130_(p.mood);
            buf.m_130130_(p.resentment);
            buf.m_130130_(p.loyalty);
            buf.m_130130_(p.obsession);
            buf.m_130130_(p.obsessionCap);
        }

        public static StatsReply decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the seven varint reads match the encode
            // order.
            return new StatsReply(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        public static void handle(StatsReply p, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            // The cache update runs only on the physical client, so a dedicated server never loads
            // that class.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EmotionStateCache.receive(p)));
            context.setPacketHandled(true);
        }
    }

    public record OpenEditor(int entityId) {
        public static void encode(OpenEditor p, FriendlyByteBuf buf) {
            buf.m_130130_(p.entityId);
        }

        public static OpenEditor decode(FriendlyByteBuf buf) {
            return new OpenEditor(buf.m_130242_());
        }

        public static void handle(OpenEditor p, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientScreenOpener.openEditor(p.entityId())));
            context.setPacketHandled(true);
        }
    }

    public record SetStat(int entityId, int index, int value) {
        public static void encode(SetStat p, FriendlyByteBuf buf) {
            buf.m_130130_(p.entityId);
            // Index and value travel as single bytes. readByte sign-extends, so only 0–127
            // round-trip unchanged, which covers the 0–100 accepted below.
            buf.writeByte(p.index);
            buf.writeByte(p.value);
        }

        public static SetStat decode(FriendlyByteBuf buf) {
            return new SetStat(buf.m_130242_(), buf.readByte(), buf.readByte());
        }

        public static void handle(SetStat p, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // Out-of-range input is rejected before any lookup. The value limit is 100 even
                // for obsession, whose own cap may be higher.
                if (player == null || p.index < 0 || p.index > 4 || p.value < 0 || p.value > 100) {
                    return;
                }
                if (!(player.m_9236_().m_6815_(p.entityId) instanceof LivingEntity maid)
                        || !MaidCompat.isMaid(maid) || !MaidCompat.isOwner(maid, player) || !(player.m_20280_(maid) <= 1024.0)) {
                    return;
                }
                MaidStatsStore.set(maid, p.index, p.value);
                // The reply carries what the store now holds, so the editor shows the stored
                // values rather than the requested ones.
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new StatsReply(maid.m_19879_(), MaidStatsStore.get(maid)));
            });
            context.setPacketHandled(true);
        }
    }
}
