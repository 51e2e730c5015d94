/*
 * Grants a periodic aura from two staffs and the combat and stat effects that come with it. Every
 * PULSE ticks, the player and maid tick handlers call pulse. There, a maid holding a staff and
 * having the matching personality gives ANOINTED or COMMANDMENT to itself and to nearby players
 * and maids. pulse then resyncs the ticking entity's spell attribute modifiers from the effects it
 * carries. onDamage reads the same effects on an attacker to heal it, add mana, or deal a
 * follow-up hit, flagged by the shared nested field and wrapped in a save and restore of the
 * target's lastHurt. No handler runs until register puts them on the Forge bus.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidEffects;
import cn.ixvemex.touhou_little_maid_personality.item.CrossStaffItem;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 两根十字法杖：女仆手持对应法杖 <strong>且</strong> 携带对应人格时，
 * 周期性地向自身与周围玩家 / 女仆施加 ANOINTED 或 COMMANDMENT 效果。
 */
public final class CrossStaffFeature {
    private static final double RADIUS = 16.0;
    /** 每 20 tick 刷新一次效果。 */
    private static final int PULSE = 20;
    /**
     * Twice PULSE, so each 40-tick effect is renewed after 20 ticks and does not lapse while the
     * aura keeps pulsing; once pulses stop, recipients keep the effect for at most 40 more ticks.
     */
    private static final int EFFECT_DURATION = 40;

    /** LivingEntity#lastHurt 的反射句柄（开发名或 SRG 名）。 */
    private static final Field LAST_HURT_FIELD = findLastHurtField();

    /**
     * These are name-based UUIDs built from a fixed prefix plus a key, so each modifier gets the
     * same UUID on every call and every run, which lets apply find and replace its own modifier.
     * The anointed and commandment sets differ, so both can sit on one attribute at once.
     */
    private static final UUID ANOINT_POWER = modifierUuid("anointed.spell_power");
    private static final UUID ANOINT_CAST = modifierUuid("anointed.cast_time");
    private static final UUID ANOINT_CD = modifierUuid("anointed.cooldown");
    private static final UUID COMMAND_POWER = modifierUuid("commandment.spell_power");
    private static final UUID COMMAND_CAST = modifierUuid("commandment.cast_time");
    private static final UUID COMMAND_CD = modifierUuid("commandment.cooldown");
    /**
     * These are MULTIPLY_BASE fractions: with a base of 1.0, ANOINT_POWER_V adds 0.05 and
     * COMMAND_POWER_V adds 0.25.
     */
    private static final double ANOINT_POWER_V = 0.05;
    private static final double ANOINT_CAST_V = 0.3;
    private static final double ANOINT_CD_V = 0.25;
    private static final double COMMAND_POWER_V = 0.25;
    private static final double COMMAND_CAST_V = 0.1;
    private static final double COMMAND_CD_V = 0.1;
    /**
     * These are ratios of the hit for onDamage. ANOINTED adds 25% of a non-magic hit, or 45%
     * against undead. COMMANDMENT heals 50% of a magic hit or restores 30% of any other hit as
     * mana.
     */
    private static final float ANOINT_BONUS = 0.25F;
    private static final float ANOINT_UNDEAD_EXTRA = 0.2F;
    private static final float COMMAND_LIFESTEAL = 0.5F;
    private static final float COMMAND_MANA_REGEN = 0.3F;

    /**
     * Returns the first candidate name that LivingEntity declares. Because LAST_HURT_FIELD is set
     * in a static initializer, the IllegalStateException thrown when neither name exists makes the
     * whole class fail to initialize.
     */
    private static Field findLastHurtField() {
        for (String name : new String[] {"lastHurt", "f_20898_"}) {
            try {
                Field field = LivingEntity.class.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignore) {
                // try next
            }
        }
        throw new IllegalStateException("LivingEntity#lastHurt 字段未找到");
    }

    /**
     * Checked reflection failures here and in writeLastHurt are rethrown unchecked, so a failure
     * surfaces inside the damage event instead of yielding a wrong value.
     */
    private static float readLastHurt(LivingEntity entity) {
        try {
            return LAST_HURT_FIELD.getFloat(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeLastHurt(LivingEntity entity, float value) {
        try {
            LAST_HURT_FIELD.setFloat(entity, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 追加伤害进行期间为 true，供其他模块识别这次嵌套伤害。
     *
     * 追加伤害前后通过反射保存并恢复目标的 lastHurt：
     *   1) 进入：记录 lastHurt 原值、置 nested = true；
     *   2) 清零无敌时间并调用 m_6469_；
     *   3) 退出：恢复 lastHurt = 原值、置 nested = false。
     */
    private static boolean nested = false;

    /**
     * The flag it returns is true only between the assignment in onDamage and that handler's
     * finally block.
     */
    static boolean isNested() { return nested; }

    private CrossStaffFeature() {}

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new CrossStaffEvents());
    }

    private static UUID modifierUuid(String key) {
        return UUID.nameUUIDFromBytes(
                ("touhou_little_maid_personality.cross_staff." + key)
                        .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The handlers keep no instance state; everything they share lives in the outer class's static
     * fields.
     */
    public static final class CrossStaffEvents {
        /** 给两根十字法杖的提示追加自定义描述行。 */
        @SubscribeEvent
        public void onCrossStaffTooltip(ItemTooltipEvent event) {
            ItemStack stack = event.getItemStack();
            Item renZhi =
                    TouhouLittleMaidPersonality.REN_ZHI_ZHANG.get();
            Item yiZhi =
                    TouhouLittleMaidPersonality.YI_ZHI_ZHANG.get();
            // 仅当两个注册项都不是 CrossStaffItem 子类时，才在这里兜底追加描述行。
            if (!(renZhi instanceof CrossStaffItem)
                    && !(yiZhi instanceof CrossStaffItem)) {
                if (stack.m_150930_(renZhi)) {
                    CrossStaffItem.appendCustomLines(event.getToolTip(), true);
                } else if (stack.m_150930_(yiZhi)) {
                    CrossStaffItem.appendCustomLines(event.getToolTip(), false);
                }
            }
        }

        @SubscribeEvent
        public void onPlayerTick(TickEvent.PlayerTickEvent event) {
            // PlayerTickEvent fires in both START and END phases; keeping only END means pulse
            // runs at most once per tick.
            if (event.phase != TickEvent.Phase.END) return;
            // Only ServerPlayer instances continue, so player instances that are not ServerPlayer
            // never pulse.
            if (!(event.player instanceof ServerPlayer serverPlayer)) return;
            // The pulse runs when the counter is divisible by PULSE, e.g. at 40 but not at 41.
            if (serverPlayer.f_19797_ % PULSE != 0) return;
            // For a player, pulse never radiates, because of its Player check; it only resyncs
            // stats from effects that maids applied.
            pulse(serverPlayer);
        }

        @SubscribeEvent
        public void onMaidTick(MaidTickEvent event) {
            EntityMaid maid = event.getMaid();
            // A null maid returns early; otherwise the same PULSE throttle as for players follows.
            if (maid == null || maid.m_9236_().m_5776_()) return;
            if (maid.f_19797_ % PULSE != 0) return;
            pulse(maid);
        }

        /**
         * 半径脉冲：
         *   - 女仆手持 REN_ZHI_ZHANG 且携带人格 51 → MaidEffects.ANOINTED 给 16 格内 (含自身) 的玩家与女仆
         *   - 女仆手持 YI_ZHI_ZHANG 且携带人格 54 → MaidEffects.COMMANDMENT 给 16 格内 (含自身) 的玩家与女仆
         */
        private static void pulse(LivingEntity holder) {
            ItemStack mainhand = holder.m_21205_();
            boolean holdingRenZhi = mainhand.m_150930_(TouhouLittleMaidPersonality.REN_ZHI_ZHANG.get());
            boolean holdingYiZhi = mainhand.m_150930_(TouhouLittleMaidPersonality.YI_ZHI_ZHANG.get());
            // 玩家持有者不携带人格，光环只由女仆触发。
            if ((holdingRenZhi || holdingYiZhi) && !(holder instanceof Player)) {
                int requiredPersonality = holdingRenZhi ? 51 : 54;
                if (PersonalityLogic.hasPersonality(holder, requiredPersonality)) {
                    MobEffect selfEffect = holdingRenZhi
                            ? MaidEffects.ANOINTED.get()
                            : MaidEffects.COMMANDMENT.get();
                    radiate(holder, selfEffect);
                }
            }

            // 无条件运行属性同步——即使持有者脱手 / 脱装备，已生效的 modifier 也要被即时清除。
            syncStats(holder);
        }

        private static void radiate(LivingEntity holder, MobEffect effect) {
            // Collects the other entities in the area built from RADIUS that pass the predicate
            // and are either players or accepted by MaidCompat.isMaid; the last clause drops
            // players for which m_5833_ holds.
            List<LivingEntity> nearby = holder.m_9236_().m_6443_(
                    LivingEntity.class,
                    holder.m_20191_().m_82400_(RADIUS),
                    other -> other != holder
                            && other.m_6084_()
                            && (other instanceof Player || MaidCompat.isMaid(other))
                            && !(other instanceof Player p && p.m_5833_()));

            // pulse never calls radiate for a Player, so in practice the else branch runs and the
            // holding maid gets the effect too.
            if (holder instanceof Player holderPlayer && holderPlayer.m_5833_()) {
                // 旁观模式自身跳过
            } else {
                // Amplifier 0, not ambient, particles shown; re-adding it each pulse renews the
                // 40-tick duration.
                holder.m_7292_(new MobEffectInstance(effect, EFFECT_DURATION, 0, false, true));
            }
            for (LivingEntity other : nearby) {
                other.m_7292_(new MobEffectInstance(effect, EFFECT_DURATION, 0, false, true));
            }
        }

        /**
         * 按当前效果与手持法杖同步属性修饰，数值变化时交给 {@link #apply} 重建。
         */
        private static void syncStats(LivingEntity holder) {
            // Reads the main hand again instead of taking pulse's result, so for a player, or a
            // maid without a staff, both flags are simply false.
            ItemStack mainhand = holder.m_21205_();
            boolean holdingRenZhi = mainhand.m_150930_(TouhouLittleMaidPersonality.REN_ZHI_ZHANG.get());
            boolean holdingYiZhi = mainhand.m_150930_(TouhouLittleMaidPersonality.YI_ZHI_ZHANG.get());

            // 身上有效果、但手里没拿对应法杖时才获得属性加成。
            boolean anointed = holder.m_21023_(MaidEffects.ANOINTED.get()) && !holdingRenZhi;
            // Example: a maid holding REN_ZHI_ZHANG that has ANOINTED gets anointed false, so its
            // own aura gives it no stats, while a nearby maid holding nothing gets anointed true.
            boolean commandment = holder.m_21023_(MaidEffects.COMMANDMENT.get()) && !holdingYiZhi;

            // Each of the six calls passes either its constant or 0.0. Passing 0.0 removes that
            // modifier, so losing the effect or picking up the matching staff strips the bonus at
            // the next pulse.
            apply(holder, CombatMaidStaffFeature.ATTR_SPELL_POWER, ANOINT_POWER,
                    "touhou_little_maid_personality.cross_staff.anointed.power",
                    anointed ? ANOINT_POWER_V : 0.0);
            apply(holder, CombatMaidStaffFeature.ATTR_CAST_TIME, ANOINT_CAST,
                    "touhou_little_maid_personality.cross_staff.anointed.cast",
                    anointed ? ANOINT_CAST_V : 0.0);
            apply(holder, CombatMaidStaffFeature.ATTR_COOLDOWN, ANOINT_CD,
                    "touhou_little_maid_personality.cross_staff.anointed.cooldown",
                    anointed ? ANOINT_CD_V : 0.0);

            apply(holder, CombatMaidStaffFeature.ATTR_SPELL_POWER, COMMAND_POWER,
                    "touhou_little_maid_personality.cross_staff.commandment.power",
                    commandment ? COMMAND_POWER_V : 0.0);
            apply(holder, CombatMaidStaffFeature.ATTR_CAST_TIME, COMMAND_CAST,
                    "touhou_little_maid_personality.cross_staff.commandment.cast",
                    commandment ? COMMAND_CAST_V : 0.0);
            apply(holder, CombatMaidStaffFeature.ATTR_COOLDOWN, COMMAND_CD,
                    "touhou_little_maid_personality.cross_staff.commandment.cooldown",
                    commandment ? COMMAND_CD_V : 0.0);
        }

        private static void apply(LivingEntity holder, ResourceLocation path,
                                  UUID uuid, String name, double amount) {
            // Does nothing when resolveAttribute returns null or the entity has no instance of
            // that attribute.
            Attribute attr = CombatMaidStaffFeature.resolveAttribute(path);
            if (attr == null) return;
            AttributeInstance instance = holder.m_21051_(attr);
            if (instance == null) return;
            AttributeModifier existing = instance.m_22111_(uuid);
            // Amounts at or below 1.0E-6 count as zero: any existing modifier is removed and none
            // is added.
            if (amount <= 1.0E-6) {
                if (existing != null) instance.m_22120_(uuid);
                return;
            }
            // An existing modifier with the same UUID and an amount within 1.0E-6 is kept; only
            // the amount is compared, not the operation.
            if (existing != null && Math.abs(existing.m_22218_() - amount) < 1.0E-6) {
                // 数值未变，无需重建。
                return;
            }
            // The old modifier under this UUID is removed first, so only the new amount is stored
            // for it.
            instance.m_22120_(uuid);
            instance.m_22118_(new AttributeModifier(
                    uuid, name, amount, AttributeModifier.Operation.MULTIPLY_BASE));
        }

        /**
         * ANOINTED：非魔法命中时追加 25%（亡灵目标再 +20%）的魔法伤害；
         * COMMANDMENT：魔法命中按 50% 回复生命，其他命中按 30% 回复法力。
         */
        @SubscribeEvent
        public void onDamage(LivingDamageEvent event) {
            // Damage dealt while LootTrinketFeature reports a nested hit is ignored by this
            // handler, so it brings no lifesteal, no mana and no further ANOINTED hit.
            if (LootTrinketFeature.isNestedDamage()) {
                return;
            }
            float raw = event.getAmount();
            // Zero or negative damage yields no heal, mana or bonus.
            if (raw <= 0) return;
            DamageSource source = event.getSource();
            // Only hits whose causing entity is living and is not the victim count; an attacker
            // hurting itself gets nothing.
            if (!(source.m_7639_() instanceof LivingEntity livingAttacker)) return;
            if (livingAttacker == event.getEntity()) return;

            boolean isMagicDamage = isMagicDamage(source);

            // COMMANDMENT — 魔法伤害吸血，其他伤害回复法力。
            if (livingAttacker.m_21023_(MaidEffects.COMMANDMENT.get())) {
                // Example: a magic hit of 10 heals the attacker by 5; a non-magic hit of 10 gives
                // 3 mana through IronSpellsBridge.
                if (isMagicDamage) {
                    livingAttacker.m_5634_(raw * COMMAND_LIFESTEAL);
                } else {
                    IronSpellsBridge.addMana(livingAttacker, raw * COMMAND_MANA_REGEN);
                }
            }

            // ANOINTED — 物理攻击后对目标追加一次魔法伤害。
            if (!isMagicDamage && livingAttacker.m_21023_(MaidEffects.ANOINTED.get())) {
                // Example: a raw value of 10 gives 10 × (0.25 + 0.2) = 4.5 against an undead
                // target, or 2.5 otherwise.
                LivingEntity target = event.getEntity();
                float bonus = raw * (ANOINT_BONUS + (isUndead(target) ? ANOINT_UNDEAD_EXTRA : 0f));
                if (bonus > 0.0f && target.m_6084_()) {
                    // nested is set before lastHurt is saved and before the hurt call, so anything
                    // reacting during m_6469_ sees it as true.
                    nested = true;
                    float savedLastHurt = readLastHurt(target);
                    try {
                        target.f_19802_ = 0;
                        target.m_6469_(magicSource(target.m_9236_(), livingAttacker), bonus);
                    } finally {
                        writeLastHurt(target, savedLastHurt);
                        nested = false;
                    }
                }
            }
        }

        /**
         * 仅当 damage type 的注册名属于 {@code irons_spellbooks} 命名空间，
         * 或其 path 包含 "magic" 时才视为魔法伤害。
         */
        private static boolean isMagicDamage(DamageSource source) {
            // An unbound holder has no key and counts as non-magic.
            ResourceKey<?> key = source.m_269150_().m_203543_().orElse(null);
            if (key == null) return false;
            ResourceLocation id = key.m_135782_();
            if ("irons_spellbooks".equals(id.m_135827_())) {
                return true;
            }
            // This is a substring test on the path: an id with path indirect_magic counts as
            // magic, one with path arrow does not.
            return id.m_135815_().contains("magic");
        }

        private static boolean isUndead(LivingEntity entity) {
            // Only Mob instances can count as undead, so players and other non-Mob targets never
            // get the extra 20%.
            return entity instanceof Mob mob && mob.m_6336_() == MobType.f_21641_;
        }

        private static DamageSource magicSource(Level level, LivingEntity attacker) {
            // The attacker is both the direct and the causing entity of the follow-up hit.
            return new DamageSource(level.m_269111_().m_269425_().m_269150_(), attacker, attacker);
        }
    }
}
