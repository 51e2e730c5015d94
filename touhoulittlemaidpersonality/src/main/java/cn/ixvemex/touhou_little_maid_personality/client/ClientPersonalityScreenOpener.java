/*
 * Opens PersonalityEditorScreen for the given entity id, but only when a client world exists and
 * the id resolves there to a LivingEntity; otherwise it does nothing.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

public final class ClientPersonalityScreenOpener {
    private ClientPersonalityScreenOpener() {
    }

    public static void openEditor(int maidId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !(minecraft.f_91073_.m_6815_(maidId) instanceof LivingEntity)) {
            return;
        }
        minecraft.m_91152_(new PersonalityEditorScreen(maidId));
    }
}
