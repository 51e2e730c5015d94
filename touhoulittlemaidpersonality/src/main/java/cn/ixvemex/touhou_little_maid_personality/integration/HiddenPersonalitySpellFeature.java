/*
 * Turns four personality numbers into Iron's Spellbooks attribute modifiers on maids and boosts
 * projectile damage for a fifth. Every MAID_UPDATE_INTERVAL ticks, the maid tick handler walks
 * SPECS and resolves each attribute by registry name through a cache. It then has apply add, keep
 * or remove that Spec's fixed-UUID modifier, depending on whether the maid has the personality.
 * onHurt shares none of that state and only rescales the hurt amount. Neither runs until register
 * puts Events on the Forge bus.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 隐藏人格的法术能力 — 把隐藏人格落实为相应 Iron's Spellbooks 属性修饰：
 *
 *   - 人格 51：神圣法术强度 +25%。
 *   - 人格 54：法术抵抗 +0.2（加法）。
 *   - 人格 52：法术强度 +15%。
 *   - 人格 50：末影法术强度 +35%。
 *
 * 另外，携带人格 53 的女仆用弹射物造成的非 Iron's Spellbooks 伤害 ×1.5。
 *
 * 节流：每 10 tick 同步一次。
 */
public final class HiddenPersonalitySpellFeature {
    private HiddenPersonalitySpellFeature() {}

    /**
     * A maid updates at counts 0, 10, 20 and so on, so gaining or losing a personality shows in
     * its attributes within 10 ticks.
     */
    private static final int MAID_UPDATE_INTERVAL = 10;
    private static final float NATURE_PROJECTILE_MULTIPLIER = 1.5F;

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path);
    }

    private static final ResourceLocation ATTR_HOLY_SPELL_POWER   = rl("holy_spell_power");
    private static final ResourceLocation ATTR_SPELL_RESIST       = rl("spell_resist");
    private static final ResourceLocation ATTR_SPELL_POWER        = rl("spell_power");
    private static final ResourceLocation ATTR_ENDER_SPELL_POWER  = rl("ender_spell_power");

    /**
     * apply handles the entries in this order on each update. Each entry owns its own UUID, so
     * entries never replace each other's modifiers, even if two of them targeted one attribute.
     */
    private static final Spec[] SPECS = {
            new Spec(51,
                    ATTR_HOLY_SPELL_POWER,
                    modifierUuid("saint_holy_power"),
                    "touhou_little_maid_personality.hidden_personality.saint_holy_power",
                    AttributeModifier.Operation.MULTIPLY_BASE, 0.25),
            new Spec(54,
                    ATTR_SPELL_RESIST,
                    modifierUuid("fallen_spell_resist"),
                    "touhou_little_maid_personality.hidden_personality.fallen_spell_resist",
                    AttributeModifier.Operation.ADDITION, 0.20),
            new Spec(52,
                    ATTR_SPELL_POWER,
                    modifierUuid("attachment_spell_power"),
                    "touhou_little_maid_personality.hidden_personality.attachment_spell_power",
                    AttributeModifier.Operation.MULTIPLY_BASE, 0.15),
            new Spec(50,
                    ATTR_ENDER_SPELL_POWER,
                    modifierUuid("witch_ender_power"),
                    "touhou_little_maid_personality.hidden_personality.witch_ender_power",
                    AttributeModifier.Operation.MULTIPLY_BASE, 0.35),
    };

    /**
     * Example: a MULTIPLY_BASE amount of 0.25 on a base of 1.0 adds 0.25, while the ADDITION
     * amount 0.20 adds 0.2 whatever the base is.
     */
    private record Spec(int personality, ResourceLocation attributePath,
                        UUID uuid, String name,
                        AttributeModifier.Operation operation, double amount) {
    }

    /**
     * Name-based UUIDs keep each modifier's UUID the same across calls and restarts, which lets
     * apply recognize a modifier it added earlier; the prefix differs from the one
     * CrossStaffFeature uses.
     */
    private static UUID modifierUuid(String key) {
        return UUID.nameUUIDFromBytes(
                ("touhou_little_maid_personality:hidden_personality." + key)
                        .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 按注册名解析 Iron's Spellbooks 属性并缓存；未装载 Iron's Spellbooks 时返回 null。
     */
    private static Attribute resolveCached(ResourceLocation path) {
        // Returns null before any lookup when Iron's Spellbooks is absent. A null from the
        // registry lookup is not stored by HashMap.computeIfAbsent, so that path is looked up
        // again on the next call.
        if (!CombatMaidStaffFeature.isIronSpellbooksLoaded()) return null;
        return ATTR_CACHE.computeIfAbsent(path,
                loc -> BuiltInRegistries.f_256951_.m_7745_(loc));
    }

    /**
     * Declared after SPECS, but read only through resolveCached at event time, after class
     * initialization has finished.
     */
    private static final Map<ResourceLocation, Attribute> ATTR_CACHE =
            new HashMap<>();

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new Events());
    }

    public static final class Events {
        @SubscribeEvent
        public void onMaidTick(MaidTickEvent event) {
            if (!CombatMaidStaffFeature.isIronSpellbooksLoaded()) return;
            EntityMaid maid = event.getMaid();
            if (maid == null || maid.m_9236_().m_5776_()) return;
            if (maid.f_19797_ % MAID_UPDATE_INTERVAL != 0) return;
            for (Spec spec : SPECS) {
                // A maid without the personality passes 0.0, which makes apply remove that Spec's
                // modifier; a null attribute from resolveCached makes apply skip the Spec.
                boolean held = PersonalityLogic.hasPersonality(maid, spec.personality());
                apply(maid, resolveCached(spec.attributePath()), spec, held ? spec.amount() : 0.0);
            }
        }

        /**
         * 人格 53：女仆用弹射物造成的伤害 ×1.5（Iron's Spellbooks 的法术伤害除外）。
         */
        @SubscribeEvent
        public void onHurt(LivingHurtEvent event) {
            // Cheap rejections come first: the level check, a nested hit flagged by
            // LootTrinketFeature, then the Projectile test on the direct source, all before the
            // personality lookup.
            if (event.getEntity().m_9236_().m_5776_()) return;
            if (LootTrinketFeature.isNestedDamage()) return;
            // 限定为弹射物伤害；近战不触发。
            if (!(event.getSource().m_7640_() instanceof Projectile)) {
                return;
            }
            Entity attacker = event.getSource().m_7639_();
            // An attacker that is null, not a maid, or without personality 53 leaves the amount
            // unchanged.
            if (attacker == null) return;
            if (!TouhouLittleMaidPersonality.isMaid(attacker)) return;
            if (!PersonalityLogic.hasPersonality(attacker, 53)) return;

            // damage type 属于 irons_spellbooks 命名空间的法术伤害不参与加成。
            ResourceLocation damageTypeId =
                    event.getSource().m_269150_().m_203543_()
                            .map(ResourceKey::m_135782_)
                            .orElse(null);
            // An unbound damage type gives a null id and still gets the bonus; only the
            // irons_spellbooks namespace is excluded.
            if (damageTypeId != null && "irons_spellbooks".equals(damageTypeId.m_135827_())) {
                return;
            }
            if (event.getAmount() <= 0) return;
            // Example: an 8-point projectile hit becomes 8 × 1.5 = 12.
            event.setAmount(event.getAmount() * NATURE_PROJECTILE_MULTIPLIER);
        }

        /**
         * 同步单个 Spec 的属性修饰：数值为 0 时移除，数值或运算方式变化时重建。
         */
        private static void apply(LivingEntity entity, Attribute attribute, Spec spec, double amount) {
            if (attribute == null) return;
            AttributeInstance instance = entity.m_21051_(attribute);
            if (instance == null) return;

            AttributeModifier existing = instance.m_22111_(spec.uuid());
            // Zero or near-zero amounts mean removal only.
            if (amount <= 1.0E-6) {
                if (existing != null) instance.m_22120_(spec.uuid());
                return;
            }
            // The existing modifier is kept only when both its amount, within 1.0E-6, and its
            // operation match the Spec.
            if (existing != null
                    && Math.abs(existing.m_22218_() - amount) < 1.0E-6
                    && existing.m_22217_() == spec.operation()) {
                return;
            }
            // Removing by UUID first leaves only the new modifier under that UUID.
            instance.m_22120_(spec.uuid());
            instance.m_22118_(new AttributeModifier(
                    spec.uuid(),
                    spec.name(),
                    amount,
                    spec.operation()));
        }
    }
}
