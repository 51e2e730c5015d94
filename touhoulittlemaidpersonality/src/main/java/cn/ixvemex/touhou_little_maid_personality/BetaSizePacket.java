/*
 * Carries a player's UUID and render scale from the server to clients. `encode` writes the UUID
 * and then the float, and `decode` reads them back in that same order. `handle` hands the packet
 * to `ClientPacketHandler` on the main thread, and only on a client distribution.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class BetaSizePacket {
    private final UUID player;
    private final float scale;

    public BetaSizePacket(UUID player, float scale) {
        this.player = player;
        this.scale = scale;
    }

    public UUID player() {
        return this.player;
    }

    public float scale() {
        return this.scale;
    }

    /**
     * The write order must match `decode`, or the fields would be misread.
     */
    public static void encode(BetaSizePacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.player);
        buf.writeFloat(packet.scale);
    }

    public static BetaSizePacket decode(FriendlyByteBuf buf) {
        return new BetaSizePacket(buf.m_130259_(), buf.readFloat());
    }

    public static void handle(BetaSizePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // `enqueueWork` moves the update to the main thread, and `DistExecutor` keeps the
        // client-only handler from running on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handle(packet)));
        context.setPacketHandled(true);
    }
}
