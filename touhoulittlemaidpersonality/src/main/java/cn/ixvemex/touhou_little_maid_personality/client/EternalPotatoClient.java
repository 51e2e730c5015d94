/*
 * Registers, during client setup, an item property for the eternal enchanted golden potato. Its
 * value is the stack's remaining uses divided by MAX_USES, so item model overrides can select a
 * model by how worn it is.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.item.EternalEnchantedGoldenPotatoItem;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * 注册永恒附魔金土豆剩余使用次数的物品属性。
 * 由 MOD 事件总线处理，只在客户端注册。
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class EternalPotatoClient {

    private EternalPotatoClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The registration is passed to enqueueWork, because client setup handlers can run in
        // parallel off the main thread.
        event.enqueueWork(() -> {
            ResourceLocation property = ResourceLocation.fromNamespaceAndPath(
                    "touhou_little_maid_personality", "eternal_potato_uses");
            // The float cast makes the division fractional. Half the uses left yields 0.5, and a
            // fresh stack yields 1.0 when remainingUses equals MAX_USES.
            ItemProperties.register(
                    TouhouLittleMaidPersonality.ETERNAL_ENCHANTED_GOLDEN_POTATO.get(),
                    property,
                    (ItemStack stack, ClientLevel level, LivingEntity entity, int seed) ->
                            EternalEnchantedGoldenPotatoItem.remainingUses(stack) / (float) EternalEnchantedGoldenPotatoItem.MAX_USES);
        });
    }
}
