/*
 * Returns the f_91074_ player field of the client Minecraft instance, which may be null.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class CombatMaidStaffClient {
    private CombatMaidStaffClient() {
    }

    public static Player clientPlayerOrNull() {
        return Minecraft.m_91087_().f_91074_;
    }
}
