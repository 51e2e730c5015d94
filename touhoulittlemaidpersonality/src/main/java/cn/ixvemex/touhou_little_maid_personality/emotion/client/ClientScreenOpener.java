package cn.ixvemex.touhou_little_maid_personality.emotion.client;

import net.minecraft.client.Minecraft;

/** Opens the full-screen editor for a maid when a client world and player exist. */
public final class ClientScreenOpener {
    private ClientScreenOpener() {
    }

    /**
     * Does nothing if the client world or player is missing, so it is harmless to call outside a
     * world.
     */
    public static void openEditor(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            minecraft.m_91152_(new MaidEditorScreen(entityId));
        }
    }
}
