/*
 * Checks the client-side player scaling from BetaSizeClient. A scale stored for a player's UUID is
 * pushed onto the PoseStack in RenderPlayerEvent.Pre and popped in Post. Logging out forgets every
 * stored scale.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class BetaSizeClientTest extends StartedGame {
    @Test
    void scaledPlayerIsDrawnScaledUntilLogout() {
        ServerPlayer player = game.login("Small");
        // Stores 0.5 for this UUID, so each axis of the pushed pose should read 0.5.
        BetaSizeClient.apply(player.getUUID(), 0.5F);
        PoseStack pose = new PoseStack();

        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, pose));
        assertArrayEquals(new float[]{0.5F, 0.5F, 0.5F}, pose.currentScale());
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, pose));
        // A fresh PoseStack has depth 1, so depth 1 after Post means the entry pushed in Pre was
        // popped.
        assertEquals(1, pose.depth(), "the pushed pose is popped after the player is drawn");

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // With the scales forgotten, Pre pushes nothing, and the depth stays 1 with no Post
        // needed.
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, pose));
        assertEquals(1, pose.depth(), "scales are forgotten on logout");
    }
}
