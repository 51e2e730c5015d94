/*
 * Scales player models on the client from per-player factors keyed by UUID and set through apply.
 * onPre wraps the render in an extra pose-stack level scaled uniformly and records the entity id
 * in pushedFor; onPost closes that level only when the same entity id finishes, then resets the
 * marker. Logout clears all factors.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT)
public final class BetaSizeClient {
    private static final Map<UUID, Float> SCALES = new HashMap<>();
    /**
     * Integer.MIN_VALUE marks that no scaled render is open.
     */
    private static int pushedFor = Integer.MIN_VALUE;

    private BetaSizeClient() {
    }

    public static void apply(UUID player, float scale) {
        // A factor of exactly 1.0 removes the entry, so the map only holds players that need
        // scaling.
        if (scale == 1.0F) {
            SCALES.remove(player);
        } else {
            SCALES.put(player, scale);
        }
    }

    @SubscribeEvent
    public static void onPre(RenderPlayerEvent.Pre event) {
        Float scale = SCALES.get(event.getEntity().m_20148_());
        if (scale == null || scale == 1.0F) {
            return;
        }
        event.getPoseStack().m_85836_();
        event.getPoseStack().m_85841_(scale, scale, scale);
        pushedFor = event.getEntity().m_19879_();
    }

    @SubscribeEvent
    public static void onPost(RenderPlayerEvent.Post event) {
        if (pushedFor == event.getEntity().m_19879_()) {
            event.getPoseStack().m_85849_();
            pushedFor = Integer.MIN_VALUE;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        SCALES.clear();
        pushedFor = Integer.MIN_VALUE;
    }
}
