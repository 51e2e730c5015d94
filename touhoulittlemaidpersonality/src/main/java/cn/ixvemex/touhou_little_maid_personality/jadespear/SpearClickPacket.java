package cn.ixvemex.touhou_little_maid_personality.jadespear;

import cn.ixvemex.touhou_little_maid_personality.item.JadeSpearItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent to the server when the player left-clicks while holding the Jade Spear; the server works
 * out the move (sweep, dash, freeze burst or loaded spell) in {@link SpearCombat#onLeftClick}.
 */
public class SpearClickPacket {

    /**
     * The packet has no fields, so nothing is written or read.
     */
    public static void encode(SpearClickPacket p, FriendlyByteBuf buf) {
    }

    /**
     * The click itself is the whole message, so a new empty instance is all the receiver needs.
     */
    public static SpearClickPacket decode(FriendlyByteBuf buf) {
        return new SpearClickPacket();
    }

    public static void handle(SpearClickPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Runs on the main server thread, because the move changes the world. The spear is
        // checked again here, since the hand may have changed since the click.
        c.enqueueWork(() -> {
            ServerPlayer player = c.getSender();
            if (player != null && player.getMainHandItem().getItem() instanceof JadeSpearItem) {
                SpearCombat.onLeftClick(player);
            }
        });
        // Marked handled at once; the queued work runs later on the server thread.
        c.setPacketHandled(true);
    }
}
