/*
 * Registers six mob effects under the mod namespace through a DeferredRegister. Most are plain
 * markers with a category and colour. TWISTED also carries an attribute modifier. FROSTBITE is a
 * stack counter: addFrostbiteStacks stores the stack count as amplifier + 1 and, at 50 stacks,
 * removes the effect and deals damage.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.integration.LootTrinketFeature;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MaidEffects {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "touhou_little_maid_personality");
    public static final RegistryObject<MobEffect> TWISTED = EFFECTS.register("twisted", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0x6b1685)
            .m_19472_(Attributes.f_22276_, "7b3f2c1e-6d4a-4b9f-8e21-5a6c7d8e9f10", -0.8, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final RegistryObject<MobEffect> RESCUE = EFFECTS.register("rescue", () -> new SimpleEffect(MobEffectCategory.BENEFICIAL, 0xe6e6e6));
    public static final RegistryObject<MobEffect> IMPRISONMENT = EFFECTS.register("imprisonment", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0x4a4f5c));
    public static final RegistryObject<MobEffect> FROSTBITE = EFFECTS.register("frostbite", FrostbiteEffect::new);
    public static final RegistryObject<MobEffect> ANOINTED = EFFECTS.register("anointed", () -> new SimpleEffect(MobEffectCategory.BENEFICIAL, 0xe8d9a0));
    public static final RegistryObject<MobEffect> COMMANDMENT = EFFECTS.register("commandment", () -> new SimpleEffect(MobEffectCategory.BENEFICIAL, 0xb22222));

    private MaidEffects() {
    }

    public static void addFrostbiteStacks(LivingEntity entity, int stacks) {
        // Does nothing on the client side or for zero or negative stacks.
        if (entity.m_9236_().m_5776_() || stacks <= 0) return;
        MobEffectInstance current = entity.m_21124_(FROSTBITE.get());
        // Existing stacks are amplifier + 1. For example, amplifier 9 (10 stacks) plus 5 gives 15,
        // stored below as amplifier 14.
        int next = (current == null ? 0 : current.m_19564_() + 1) + stacks;
        // At 50 stacks the frostbite is consumed and deals a quarter of max health.
        if (next >= 50) {
            // The effect is removed before the damage is dealt, so the damage starts again from
            // zero stacks.
            entity.m_21195_(FROSTBITE.get());
            float damage = entity.m_21233_() * 0.25F;
            // The shared flag is set only for this damage call and restored to its previous value
            // in finally, so an exception or a nested call cannot leave it changed.
            boolean old = LootTrinketFeature.nestedDamage;
            LootTrinketFeature.nestedDamage = true;
            try {
                entity.m_6469_(entity.m_269291_().m_269425_(), damage);
            } finally {
                LootTrinketFeature.nestedDamage = old;
            }
        } else {
            // Reapplying refreshes the duration to 140 ticks each time stacks are added; the
            // effect is ambient with visible particles.
            entity.m_7292_(new MobEffectInstance(FROSTBITE.get(), 140, next - 1, true, true));
        }
    }

    private static final class SimpleEffect extends MobEffect {
        private SimpleEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    private static final class FrostbiteEffect extends MobEffect {
        private FrostbiteEffect() {
            super(MobEffectCategory.HARMFUL, 0x9ad1ff);
        }

        /**
         * Never asks for a tick, and the tick hook below is empty, so frostbite has no effect of
         * its own while active.
         */
        @Override
        public boolean m_6584_(int duration, int amplifier) {
            return false;
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
        }
    }
}
