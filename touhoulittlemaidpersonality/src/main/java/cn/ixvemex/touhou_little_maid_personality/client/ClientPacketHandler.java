/*
 * Applies server packets on the client: personality rolls are written into the capability of the
 * entity with the packet's id, and size packets are forwarded to BetaSizeClient.apply.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.BetaSizePacket;
import cn.ixvemex.touhou_little_maid_personality.PersonalitySyncPacket;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ClientPacketHandler {
    private ClientPacketHandler() {
    }

    public static void handle(PersonalitySyncPacket packet) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Nothing happens when the world is absent, the id is unknown, or the entity has no
        // personality capability.
        Entity entity = minecraft.f_91073_.m_6815_(packet.entityId());
        if (entity != null) {
            PersonalityCapabilities.of(entity)
                    .ifPresent(data -> data.setRolls(packet.firstRoll(), packet.secondRoll()));
        }
    }

    public static void handle(BetaSizePacket packet) {
        BetaSizeClient.apply(packet.player(), packet.scale());
    }
}
