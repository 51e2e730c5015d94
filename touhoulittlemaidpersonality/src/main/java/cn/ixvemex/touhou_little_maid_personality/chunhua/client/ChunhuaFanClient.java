/*
 * Registers client-side visuals for the chunhua fan: the arrow entity's renderer, and two item
 * properties, "pulling" and "pull", that let the fan's model respond while it is held in use.
 * Renderer registration runs on the mod bus event; the properties are registered inside
 * enqueueWork during client setup.
 */
package cn.ixvemex.touhou_little_maid_personality.chunhua.client;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChunhuaFanClient {
    private ChunhuaFanClient() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers renderers) {
        renderers.registerEntityRenderer(TouhouLittleMaidPersonality.CHUNHUA_ARROW.get(), ChunhuaArrowRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            Item fan = TouhouLittleMaidPersonality.CHUNHUA_FAN.get();
            ItemProperties.register(fan, new ResourceLocation("pulling"), (stack, level, entity, seed) ->
                    entity != null && entity.m_6117_() && entity.m_21211_() == stack ? 1.0F : 0.0F);
            ItemProperties.register(fan, new ResourceLocation("pull"), (stack, level, entity, seed) -> {
                if (entity == null || entity.m_21211_() != stack) {
                    return 0.0F;
                }
                // (m_41779_ minus m_21212_) scaled by 1.5/20 and capped at 1: a difference of 10
                // gives 0.75, and 14 or more gives 1.0.
                float value = (stack.m_41779_() - entity.m_21212_()) * 1.5F / 20.0F;
                return value > 1.0F ? 1.0F : value;
            });
        });
    }

}
