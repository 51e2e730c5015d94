/*
 * Defines the two packets behind the personality editor, both on the shared
 * TouhouLittleMaidPersonality.CHANNEL. openGui sends OpenPersonalityGui to a single player,
 * carrying the maid's entity id, and that client opens the editor screen. The editor sends
 * ApplyPersonality back with the entity id and the two chosen values. The server checks the
 * sender, the maid's type, ownership and distance before it calls PersonalityLogic.setPersonality,
 * then calls syncToTracking so that watching clients get the new values. register must run during
 * setup before either packet is sent.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.client.ClientPersonalityScreenOpener;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 性格选择 GUI 的网络包：打开 GUI（S→C）与提交应用（C→S）。
 * 权威性：服务端在应用前校验女仆存在、归请求者所有、距离合理，校验失败则静默拒绝。
 */
public final class PersonalityEditorPackets {

    private PersonalityEditorPackets() {
    }

    public static void register() {
        TouhouLittleMaidPersonality.CHANNEL.registerMessage(
                TouhouLittleMaidPersonality.nextPacketId(),
                OpenPersonalityGui.class,
                OpenPersonalityGui::encode,
                OpenPersonalityGui::decode,
                OpenPersonalityGui::handle);
        TouhouLittleMaidPersonality.CHANNEL.registerMessage(
                TouhouLittleMaidPersonality.nextPacketId(),
                ApplyPersonality.class,
                ApplyPersonality::encode,
                ApplyPersonality::decode,
                ApplyPersonality::handle);
    }

    /** 服务端：要求指定女仆打开性格编辑 GUI。 */
    public static void openGui(ServerPlayer player, LivingEntity maid) {
        // The packet goes only to this player and carries the maid's network entity id, which the
        // client resolves in its own level.
        TouhouLittleMaidPersonality.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenPersonalityGui(maid.m_19879_()));
    }

    /** S→C：打开女仆的性格编辑 GUI。 */
    public record OpenPersonalityGui(int entityId) {

        public static void encode(OpenPersonalityGui pkt, FriendlyByteBuf buf) {
            buf.m_130130_(pkt.entityId);
        }

        public static OpenPersonalityGui decode(FriendlyByteBuf buf) {
            // Reads back the single int that encode wrote.
            return new OpenPersonalityGui(buf.m_130242_());
        }

        public static void handle(OpenPersonalityGui pkt, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The work is queued for the main thread, and DistExecutor keeps the client-only
            // screen class from loading on a dedicated server.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPersonalityScreenOpener.openEditor(pkt.entityId)));
            c.setPacketHandled(true);
        }
    }

    /** C→S：把选定性格应用到女仆。 */
    public record ApplyPersonality(int entityId, int first, int second) {

        public static void encode(ApplyPersonality pkt, FriendlyByteBuf buf) {
            buf.m_130130_(pkt.entityId);
            buf.m_130130_(pkt.first);
            buf.m_130130_(pkt.second);
        }

        public static ApplyPersonality decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the fields are read in the order encode
            // wrote them: id, first, second.
            return new ApplyPersonality(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        public static void handle(ApplyPersonality pkt, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                ServerPlayer sp = c.getSender();
                // Drops the packet if it has no sending player or if the level check on the
                // sender's level fails.
                if (sp == null || sp.m_9236_().m_5776_()) {
                    return;
                }
                // The lookup uses only the sender's current level, so a maid in another dimension
                // is not found and nothing is applied.
                Entity e = sp.m_9236_().m_6815_(pkt.entityId);
                // 校验：女仆存在且是女仆、归请求者所有、在合理距离内，才应用；否则静默拒绝。
                if (e instanceof LivingEntity maid && TouhouLittleMaidPersonality.isMaid(maid)
                        && MaidCompat.isOwner(maid, sp)
                        && sp.m_20280_(maid) <= 32.0 * 32.0) {
                    PersonalityLogic.setPersonality(maid, pkt.first, pkt.second);
                    // Broadcasting after the change keeps nearby clients in step with the new
                    // personality.
                    TouhouLittleMaidPersonality.syncToTracking(maid);
                }
            });
            c.setPacketHandled(true);
        }
    }
}
