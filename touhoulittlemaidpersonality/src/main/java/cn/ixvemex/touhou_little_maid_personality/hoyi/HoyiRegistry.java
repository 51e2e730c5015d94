/*
 * Mod-bus listeners that register three potions named by HoyiTradeTable, attach HoyiEntity's
 * attribute table to the entity type, and add the spawn egg to the main creative tab. Each potion
 * wraps one effect with the shared duration and amplifier constants, so all three differ only in
 * the effect.
 */
package cn.ixvemex.touhou_little_maid_personality.hoyi;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Registers Hoyi's custom {@link Potion}s, attaches the entity attribute table
 * and adds the spawn egg to the main creative tab.
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HoyiRegistry {

    private HoyiRegistry() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // RegisterEvent is posted once per registry, so every call for another registry returns
        // here.
        if (!event.getRegistryKey().equals(ForgeRegistries.Keys.POTIONS)) {
            return;
        }
        // The registry names are HoyiTradeTable constants, so the trade table and this
        // registration refer to the same potions.
        event.register(ForgeRegistries.Keys.POTIONS, HoyiTradeTable.POTION_SPEED_III,
                () -> new Potion(new MobEffectInstance(
                        MobEffects.f_19596_, HoyiTradeTable.POTION_DURATION_TICKS, HoyiTradeTable.POTION_AMPLIFIER_III)));
        event.register(ForgeRegistries.Keys.POTIONS, HoyiTradeTable.POTION_STRENGTH_III,
                () -> new Potion(new MobEffectInstance(
                        MobEffects.f_19600_, HoyiTradeTable.POTION_DURATION_TICKS, HoyiTradeTable.POTION_AMPLIFIER_III)));
        event.register(ForgeRegistries.Keys.POTIONS, HoyiTradeTable.POTION_RESISTANCE_III,
                () -> new Potion(new MobEffectInstance(
                        MobEffects.f_19606_, HoyiTradeTable.POTION_DURATION_TICKS, HoyiTradeTable.POTION_AMPLIFIER_III)));
    }

    @SubscribeEvent
    public static void onEntityAttributes(EntityAttributeCreationEvent event) {
        // Every living entity type needs an attribute table before it can spawn; this builds it
        // from createAttributes().
        event.put(TouhouLittleMaidPersonality.HOYI.get(), HoyiEntity.createAttributes().m_22265_());
    }

    @SubscribeEvent
    public static void onBuildCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // Tabs are compared by identity, so only the mod's main tab receives the egg.
        if (event.getTab() == TouhouLittleMaidPersonality.MAIN_TAB.get()) {
            event.accept(TouhouLittleMaidPersonality.HOYI_SPAWN_EGG);
        }
    }
}
