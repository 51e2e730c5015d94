/*
 * Forwards player login and logout, and server stop, from the NeoForge event bus to
 * CarryVowServer. The player events pass on only when the entity is a ServerPlayer, so the server
 * logic never receives a client-side player.
 */
package cn.ixvemex.touhou_little_maid_personality.carry;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class CarryVowEvents {
    private CarryVowEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sends the carry status right away, so the client knows on joining whether an import
            // is possible.
            CarryVowServer.onPlayerLoggedIn(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops the player's pending intent.
            CarryVowServer.onPlayerLoggedOut(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the pending intents and the altar witness, so neither survives into a later
        // server session.
        CarryVowServer.onServerStopped();
    }
}
