/*
 * Clears identity verification state when a player logs out, and drops all pending challenges and
 * verified players once the server has stopped.
 */
package cn.ixvemex.touhou_little_maid_personality.identity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class IdentityEvents {

    private IdentityEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Server-side players go through IdentityHandshake.onPlayerLogout. Any other non-null
        // entity has its UUID cleared directly, and a null entity is ignored.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            IdentityHandshake.onPlayerLogout(serverPlayer);
        } else if (event.getEntity() != null) {
            MaidIdentity.clearVerified(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        IdentityHandshake.clearAll();
    }
}
