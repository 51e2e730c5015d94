/*
 * Registers one message on the mod channel that asks the server to put the sending player's bound
 * vow maids into the slab through EternalVow.recallVowMaidsIntoSlab. The message carries no
 * payload, so encode writes nothing and decode returns an empty record.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/*
 * 永恒誓约 / 誓约魔女之盒的网络通信。
 */
public final class EternalVowPackets {
    private EternalVowPackets() {
    }

    public static void register() {
        TouhouLittleMaidPersonality.CHANNEL.registerMessage(
                TouhouLittleMaidPersonality.nextPacketId(),
                RecallVowMaid.class,
                RecallVowMaid::encode,
                RecallVowMaid::decode,
                RecallVowMaid::handle);
    }

    /** 誓约魔女之盒 → 呼叫誓约魔女：请求服务端把绑定誓约的女仆收进盒子中。 */
    public record RecallVowMaid() {
        public static void encode(RecallVowMaid packet, FriendlyByteBuf buffer) {
        }

        public static RecallVowMaid decode(FriendlyByteBuf buffer) {
            return new RecallVowMaid();
        }

        public static void handle(RecallVowMaid packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context networkContext = context.get();
            // The recall runs as queued work rather than inside the handler; a null sender means
            // no player sent it, and the request is ignored.
            networkContext.enqueueWork(() -> {
                ServerPlayer player = networkContext.getSender();
                if (player == null || player.m_9236_().m_5776_()) {
                    return;
                }
                EternalVow.recallVowMaidsIntoSlab(player);
            });
            networkContext.setPacketHandled(true);
        }
    }
}
