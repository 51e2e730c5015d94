/*
 * Carries a maid's entity id and two roll values from server to client without changing them. Each
 * roll is written plus one and read back minus one, so the value the receiver sees is the value
 * that was sent. handle queues the work on the main thread and hands the packet to
 * ClientPacketHandler only on the client side.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C 性格同步包：把女仆实体 ID 与两骰结果发给客户端，由客户端处理写入。
 * 注册在 {@link TouhouLittleMaidPersonality#CHANNEL}。
 *
 * <p>骰值写入时 +1、读出时 -1。
 */
public final class PersonalitySyncPacket {

    private final int entityId;
    private final int firstRoll;
    private final int secondRoll;

    public PersonalitySyncPacket(int entityId, int firstRoll, int secondRoll) {
        this.entityId = entityId;
        this.firstRoll = firstRoll;
        this.secondRoll = secondRoll;
    }

    public int entityId() {
        return entityId;
    }

    public int firstRoll() {
        return firstRoll;
    }

    public int secondRoll() {
        return secondRoll;
    }

    public static void encode(PersonalitySyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        // Example: a roll of -1 goes on the wire as 0, and decode turns it back into 0 - 1 = -1.
        buf.m_130130_(pkt.firstRoll + 1);
        buf.m_130130_(pkt.secondRoll + 1);
    }

    public static PersonalitySyncPacket decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, which keeps the reads in the order they were
        // written: id, then first roll, then second roll.
        return new PersonalitySyncPacket(buf.m_130242_(), buf.m_130242_() - 1, buf.m_130242_() - 1);
    }

    public static void handle(PersonalitySyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The client-only handler class is reached only through DistExecutor, so a dedicated
        // server never loads it.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(pkt)));
        c.setPacketHandled(true);
    }
}
