/*
 * Client-only setup for the spring flower, run on the mod event bus. It binds the petal arrow
 * entity type to its invisible renderer. It also registers the pulling and pull item properties
 * that drive the bow-style draw animation.
 */
package cn.ixvemex.touhou_little_maid_personality.springflower.client;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * value = Dist.CLIENT limits this subscriber to the physical client, where the renderer and item
 * property classes exist.
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SpringFlowerClient {

    private SpringFlowerClient() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TouhouLittleMaidPersonality.SPRING_FLOWER_ARROW.get(),
                SpringFlowerArrowRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup listeners run in parallel, so property registration is queued with
        // enqueueWork to run on the main thread.
        event.enqueueWork(() -> {
            Item bow = TouhouLittleMaidPersonality.SPRING_FLOWER.get();
            /* 注册拉弓动画使用的 pulling/pull 物品属性 */
            ItemProperties.register(bow, ResourceLocation.parse("pulling"),
                    (stack, level, entity, extra) -> entity != null
                            && entity.isUsingItem() && entity.getUseItem() == stack ? 1.0F : 0.0F);
            ItemProperties.register(bow, ResourceLocation.parse("pull"), (stack, level, entity, extra) -> {
                // Pull stays 0 unless the entity is using this exact stack instance, compared by
                // reference.
                if (entity == null || entity.getUseItem() != stack) {
                    return 0.0F;
                }
                // Pull grows by 1.5/20 per tick of use and is capped at 1: after 10 ticks it is
                // 0.75, and it reaches 1 after about 13.3 ticks.
                float progress = (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) * 1.5F / 20.0F;
                return progress > 1.0F ? 1.0F : progress;
            });
        });
    }
}
