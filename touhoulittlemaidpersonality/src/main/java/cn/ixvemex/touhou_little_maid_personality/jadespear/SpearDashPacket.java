/*
 * Carries a horizontal dash (two direction components, a speed and a tick count) over the network,
 * and on receipt queues SpearClientEvents.applyServerDash, which runs only when on the client.
 */
package cn.ixvemex.touhou_little_maid_personality.jadespear;

import cn.ixvemex.touhou_little_maid_personality.client.SpearClientEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SpearDashPacket {
    public final double dirX, dirZ, speed;
    public final int ticks;

    public SpearDashPacket(double dirX, double dirZ, double speed, int ticks) {
        this.dirX = dirX;
        this.dirZ = dirZ;
        this.speed = speed;
        this.ticks = ticks;
    }

    /**
     * The write order here must match decode: three doubles, then ticks through m_130130_.
     * Changing one side alone misreads every value that follows.
     */
    public static void encode(SpearDashPacket p, FriendlyByteBuf buf) {
        buf.writeDouble(p.dirX);
        buf.writeDouble(p.dirZ);
        buf.writeDouble(p.speed);
        buf.m_130130_(p.ticks);
    }

    public static SpearDashPacket decode(FriendlyByteBuf buf) {
        return new SpearDashPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_());
    }

    public static void handle(SpearDashPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // enqueueWork moves the dash onto the main thread. The nested supplier keeps the
        // client-only class from being touched on a dedicated server.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SpearClientEvents.applyServerDash(msg)));
        c.setPacketHandled(true);
    }
}
