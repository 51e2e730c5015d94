/*
 * Cancels small incoming attacks on maids that wear the maid protection item as a bauble.
 * bindBauble registers that item with an empty IMaidBauble, which only marks it as a bauble; the
 * protection itself comes from the LivingAttackEvent handler. The handler runs at LOWEST priority
 * and gives up at the first failing check: server side, not a hammer hit, amount at most the
 * threshold, a maid, and the item present in the bauble slots.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.InflatableHammerFeature;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 女仆保护：佩戴「女仆保护」饰品的女仆，单次不超过阈值的攻击会被整次取消（充气锤的攻击除外）。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidProtectionFeature {
    /** 单次伤害不超过此值即免疫 */
    private static final float IMMUNE_THRESHOLD = 1.0F;

    private static final Logger LOGGER = LoggerFactory.getLogger(MaidProtectionFeature.class);
    /**
     * Overrides nothing, so wearing the item does nothing on tick or on removal.
     */
    private static final IMaidBauble BAUBLE = new IMaidBauble() { };

    private MaidProtectionFeature() {
    }

    /** 把「女仆保护」饰品绑定到女仆饰品栏 */
    public static void bindBauble(BaubleManager manager) {
        Item item = TouhouLittleMaidPersonality.MAID_PROTECTION.get();
        manager.bind(item, BAUBLE);
        // Logs the registry key of the bound item so the binding can be checked at startup.
        LOGGER.info("女仆保护已绑定为女仆饰品：{}", ForgeRegistries.ITEMS.getKey(item));
    }

    /** 本类由 {@link Mod.EventBusSubscriber} 自动注册到 Forge 事件总线 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        // 充气锤的攻击不受保护
        if (InflatableHammerFeature.isHammerHit(event.getSource().m_7639_())) {
            return;
        }
        // The amount check is strict, so exactly 1.0 is still cancelled while 1.5 passes through.
        if (event.getAmount() > IMMUNE_THRESHOLD) {
            return;
        }
        // The cheap checks come first; the reflective bauble lookup runs only for small,
        // non-hammer attacks on maids.
        if (!TouhouLittleMaidPersonality.isMaid(entity)) {
            return;
        }
        if (!LootTrinketMaidBauble.hasBauble(entity, TouhouLittleMaidPersonality.MAID_PROTECTION.get())) {
            return;
        }
        // 取消本次攻击
        event.setCanceled(true);
    }
}
