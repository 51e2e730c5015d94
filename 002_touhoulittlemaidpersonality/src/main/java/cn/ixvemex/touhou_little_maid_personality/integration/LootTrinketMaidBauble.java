/*
 * Attaches a fixed list of loot trinkets to the maid bauble slots and runs each trinket's effect
 * while it is worn. bindAll registers one shared TrinketBauble for every trinket item that
 * resolves, and that bauble forwards onTick and onTakeOff to the static switches here, keyed by
 * the item's registry path. Worn effects re-sync attribute modifiers under fixed UUID keys, and
 * removal zeroes those same keys. Per-maid state, such as the lantern's light position, dream
 * points and next-step stacks, lives in the mob's persistent data. hasBauble reads the bauble
 * slots through a reflected, per-class cached getter so other features can test what a maid wears.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraftforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 战利品饰品接入女仆饰品栏 */
public final class LootTrinketMaidBauble {
    private static final Logger LOGGER = LoggerFactory.getLogger(LootTrinketMaidBauble.class);

    /**
     * Registry paths of the trinket items. onTick and onTakeOff switch on the same path string, so
     * an entry only has an effect if it also has a case there; an entry without a case is still
     * bound but does nothing in these switches.
     */
    public static final String[] TRINKETS = {
            "bloody_cleaver",
            "broken_halo",
            "burger",
            "buzzing_phone",
            "camera",
            "snow_globe",
            "music_box",
            "golden_prayer_beads",
            "handheld_lantern",
            "insecticide_spray",
            "white_pillow",
            "golden_chalice",
            "ruby_front_view",
            "ornate_quiver",
            "speech_swirl",
            "telescope",
            "coin_pouch",
            "jack_in_the_box",
            "origami_medal",
            "chocolate",
            "teddy_bear_plush",
            "lucky_clover_coin",
            "giant_steak",
            "salad",
            "love_letter",
            "flower_wreath",
            "iron_ring",
            "collar",
            "here_is_johnny",
            "next_step",
            "name_knot"
    };

    /**
     * One stateless instance serves every trinket, because all per-maid state is kept in the mob's
     * persistent data rather than in the bauble.
     */
    private static final TrinketBauble BAUBLE = new TrinketBauble();
    /**
     * Caches one lookup result per entity class, including misses stored as Optional.empty(), so a
     * class without the getter is probed by reflection only once.
     */
    private static final Map<Class<?>, Optional<Method>> BAUBLE_GETTERS = new ConcurrentHashMap<>();

    private LootTrinketMaidBauble() {
    }

    /** 把全部战利品饰品绑定到女仆饰品栏 */
    public static void bindAll(BaubleManager manager) {
        // Counts successful binds so the log can tell whether every entry was resolved.
        int bound = 0;
        for (String name : TRINKETS) {
            Item item = LootTrinketFeature.item(name);
            // Names that resolve to null or to Items.f_41852_ are skipped, so they are never
            // bound.
            if (item != null && item != Items.f_41852_) {
                manager.bind(item, BAUBLE);
                bound++;
            }
        }
        // With 31 entries, a full bind logs "31/31". Anything less logs a warning, and the message
        // reads 0/31 as a sign that binding ran before the items were registered.
        if (bound == TRINKETS.length) {
            LOGGER.info("战利品饰品绑定完成：{}/{}", bound, TRINKETS.length);
        } else {
            LOGGER.warn("战利品饰品绑定不完整：{}/{} —— 未绑上的不会被前置当成女仆饰品；若为 0/{} 说明绑定时机早于物品注册",
                    bound, TRINKETS.length, TRINKETS.length);
        }
    }

    /** 通过反射读取女仆饰品栏，判断是否带着指定物品的饰品 */
    public static boolean hasBauble(LivingEntity entity, Item item) {
        // A null item or Items.f_41852_ never counts as worn, so such an item can never match an
        // empty slot.
        if (item == null || item == Items.f_41852_) {
            return false;
        }
        try {
            // A null getter means the entity's class exposes no public getMaidBauble method, as
            // for a non-maid entity, so the answer is false.
            Method method = baubleGetter(entity.getClass());
            if (method == null) {
                return false;
            }
            Object handler = method.invoke(entity);
            // The getter's result must be an IItemHandler; anything else, including null, is
            // treated as no bauble.
            if (!(handler instanceof IItemHandler items)) {
                return false;
            }
            // A linear scan over every slot returns true at the first stack that matches the item.
            for (int i = 0; i < items.getSlots(); i++) {
                if (items.getStackInSlot(i).m_150930_(item)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static Method baubleGetter(Class<?> type) {
        // computeIfAbsent on the concurrent map lets several threads share the cache; the stored
        // Optional is turned back into null for callers.
        return BAUBLE_GETTERS.computeIfAbsent(type, cls -> {
            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // arguments.
                Method method = cls.getMethod("getMaidBauble");
                method.setAccessible(true);
                return Optional.of(method);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Adapter that the bauble manager calls; it only forwards to the static handlers, which take a
     * Mob so they are not tied to EntityMaid.
     */
    private static final class TrinketBauble implements IMaidBauble {
        @Override
        public void onTick(EntityMaid maid, ItemStack stack) {
            LootTrinketMaidBauble.onTick(maid, stack);
        }

        @Override
        public void onTakeOff(EntityMaid maid, ItemStack stack) {
            LootTrinketMaidBauble.onTakeOff(maid, stack);
        }
    }

    // ========== 行为 ==========

    private static void onTakeOff(Mob mob, ItemStack stack) {
        // Removal syncs each modifier to 0.0 under the same UUID key and operation that onTick
        // uses, so the bonus granted while worn is the one cancelled. The keys in both switches
        // must stay identical.
        switch (BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_()) {
            case "collar" -> {
                LootTrinketFeature.syncModifier(mob, Attributes.f_22276_,
                        LootTrinketFeature.modifierUuid("collar_maid"), "Collar health",
                        0.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
                // 卸下时撤掉受虐战意的护甲
                LootTrinketFeature.syncModifier(mob, Attributes.f_22284_,
                        LootTrinketFeature.modifierUuid("collar_maid_armor"), "Collar masochist armor",
                        0.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
            case "iron_ring" -> LootTrinketFeature.syncModifier(mob, Attributes.f_22284_,
                    LootTrinketFeature.modifierUuid("iron_ring_maid"), "Iron ring armor",
                    0.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
            case "salad" -> LootTrinketFeature.syncModifier(mob, Attributes.f_22283_,
                    LootTrinketFeature.modifierUuid("salad_maid"), "Salad attack speed",
                    0.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
            case "music_box" -> LootTrinketFeature.syncModifier(mob, Attributes.f_22285_,
                    LootTrinketFeature.modifierUuid("music_box_maid"), "Music box toughness",
                    0.0D, AttributeModifier.Operation.ADDITION);
            case "coin_pouch" -> LootTrinketFeature.syncModifier(mob, Attributes.f_22281_,
                    LootTrinketFeature.modifierUuid("coin_pouch_attack"), "Coin pouch attack",
                    0.0D, AttributeModifier.Operation.ADDITION);
            // The lantern's placed light block is removed, and its stored position is always
            // dropped when the trinket comes off.
            case "handheld_lantern" -> clearLight(mob);
            default -> {
            }
        }
    }

    private static void onTick(Mob mob, ItemStack stack) {
        if (mob.m_9236_().m_5776_()) {
            // 只在服务端执行
            return;
        }
        String trinket = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        // Each effect runs when this counter hits a set remainder, so work is spread over the
        // ticks of a cycle. For example, at a count of 45, 45 % 20 = 5, so only the collar branch
        // would act on that tick.
        long time = mob.f_19797_;
        switch (trinket) {
            case "burger" -> {
                // Heals 1 every 20 ticks. Personality 3 adds 5% of m_21233_(), for example 1 more
                // when that value is 20.
                if (time % 20L == 0L) {
                    mob.m_5634_(1.0F);
                    if (PersonalityLogic.hasPersonality(mob, 3)) {
                        mob.m_5634_(mob.m_21233_() * 0.05F);
                    }
                }
            }
            case "coin_pouch" -> {
                // 性格 17：副手指定物品的数量越多，攻击加成越高
                if (time % 20L == 12L) {
                    // The bonus stays 0 without personality 17 or the f_41912_ item in the
                    // offhand, so the sync also clears a bonus that no longer applies. For
                    // example, a stack of 64 gives 64 * 0.5 = 32 attack.
                    double bonus = 0.0D;
                    if (PersonalityLogic.hasPersonality(mob, 17)) {
                        ItemStack offhand = mob.m_21206_();
                        if (offhand.m_150930_(Items.f_41912_)) {
                            bonus = offhand.m_41613_() * 0.5D;
                        }
                    }
                    LootTrinketFeature.syncModifier(mob, Attributes.f_22281_,
                            LootTrinketFeature.modifierUuid("coin_pouch_attack"), "Coin pouch attack",
                            bonus, AttributeModifier.Operation.ADDITION);
                }
            }
            case "salad" -> {
                if (time % 20L == 6L) {
                    // Re-syncing every second at the same value keeps the modifier present even if
                    // something removed it, without stacking duplicates under the fixed UUID.
                    LootTrinketFeature.syncModifier(mob, Attributes.f_22283_,
                            LootTrinketFeature.modifierUuid("salad_maid"), "Salad attack speed",
                            0.25D, AttributeModifier.Operation.MULTIPLY_TOTAL);
                }
            }
            case "iron_ring" -> {
                if (time % 20L == 7L) {
                    LootTrinketFeature.syncModifier(mob, Attributes.f_22284_,
                            LootTrinketFeature.modifierUuid("iron_ring_maid"), "Iron ring armor",
                            0.5D, AttributeModifier.Operation.MULTIPLY_TOTAL);
                }
            }
            case "collar" -> {
                if (time % 20L == 5L) {
                    // Both modifiers are written every cycle; without personality 8 the armor
                    // modifier is synced to 0.0, so losing the personality also drops that armor.
                    LootTrinketFeature.syncModifier(mob, Attributes.f_22276_,
                            LootTrinketFeature.modifierUuid("collar_maid"), "Collar health",
                            0.5D, AttributeModifier.Operation.MULTIPLY_TOTAL);
                    // 受虐战意：性格 8 额外获得护甲加成
                    LootTrinketFeature.syncModifier(mob, Attributes.f_22284_,
                            LootTrinketFeature.modifierUuid("collar_maid_armor"), "Collar masochist armor",
                            PersonalityLogic.hasPersonality(mob, 8) ? 0.5D : 0.0D,
                            AttributeModifier.Operation.MULTIPLY_TOTAL);
                }
            }
            case "music_box" -> {
                if (time % 20L == 4L) {
                    LootTrinketFeature.syncModifier(mob, Attributes.f_22285_,
                            LootTrinketFeature.modifierUuid("music_box_maid"), "Music box toughness",
                            20.0D, AttributeModifier.Operation.ADDITION);
                }
            }
            case "white_pillow" -> {
                // Every 10 ticks, any mob within a 32-block inflated box that is targeting this
                // maid has its target cleared.
                if (time % 10L == 3L) {
                    for (Mob attacker : mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(32.0D),
                            other -> other.m_5448_() == mob)) {
                        attacker.m_6710_(null);
                    }
                }
                // 白日梦储能：脱战超过 5 分钟后每分钟 +1，上限 200 点。
                if (time % 20L == 4L && PersonalityLogic.hasPersonality(mob, 5)) {
                    // Points are kept in persistent data so they outlast reloads. The check runs
                    // once per 20-tick cycle, on remainder 4.
                    CompoundTag persistent = mob.getPersistentData();
                    long day = mob.m_9236_().m_46467_();
                    boolean combat = mob.m_5448_() != null && mob.m_5448_().m_6084_();
                    // The latest of the two stored end times is used as the moment of the last
                    // fight.
                    long lastCombat = Math.max(persistent.m_128454_("TlmpDreamLastCombat"),
                            persistent.m_128454_("TlmpDreamCombatEnd"));
                    // While fighting, the fight-end time is refreshed and the next award is pushed
                    // 1200 ticks ahead.
                    if (combat) {
                        persistent.m_128356_("TlmpDreamCombatEnd", day);
                        persistent.m_128356_("TlmpDreamNextMinute", day + 20L * 60L);
                    } else if (day - lastCombat >= 20L * 60L * 5L && day >= persistent.m_128454_("TlmpDreamNextMinute")) {
                        persistent.m_128405_("TlmpDreamPoints", Math.min(200, persistent.m_128451_("TlmpDreamPoints") + 1));
                        persistent.m_128356_("TlmpDreamNextMinute", day + 20L * 60L);
                    }
                }
            }
            case "golden_chalice" -> {
                // A 100-tick effect renewed every 40 ticks never runs out while the chalice is
                // worn.
                if (time % 40L == 0L) {
                    mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 5, false, true));
                }
            }
            case "lucky_clover_coin" -> {
                if (time % 40L == 1L) {
                    // Affects every player inside the maid's bounding box inflated by 16 blocks,
                    // not only the owner.
                    for (Player player : mob.m_9236_().m_45976_(Player.class, mob.m_20191_().m_82400_(16.0D))) {
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 100, 4, false, true));
                    }
                }
            }
            case "origami_medal" -> {
                // Runs every 600 ticks with a 100-tick duration, so the effect is present only
                // part of the time.
                if (time % 600L == 0L) {
                    mob.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 4, false, true));
                }
            }
            case "camera" -> {
                // Only living mobs in the MONSTER category within 7 blocks are affected.
                // Personality 2 adds two stronger 80-tick effects on top of the base 60-tick one.
                if (time % 20L == 2L) {
                    boolean kept = PersonalityLogic.hasPersonality(mob, 2);
                    for (Mob target : mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(7.0D),
                            LivingEntity::m_6084_)) {
                        if (target.m_6095_().m_20674_() == MobCategory.MONSTER) {
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                            if (kept) {
                                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 4,
                                        true, false));
                                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 4,
                                        true, false));
                            }
                        }
                    }
                }
            }
            case "love_letter" -> {
                // The time != 0 check keeps the change from firing on the very first tick;
                // afterwards it fires once every 36000 ticks.
                if (time % 36000L == 0L && time != 0L) {
                    MaidStatsStore.change(mob, 6, 0, 0, 0, 0);
                }
            }
            case "teddy_bear_plush" -> {
                if (time % 12000L == 0L && time != 0L) {
                    MaidStatsStore.change(mob, 0, 0, -2, 0, 0);
                }
            }
            case "buzzing_phone" -> {
                // Holds the remainder of the counter modulo 12000, so the stat change fires every
                // 12000 ticks, skipping tick 0.
                long nextPersonality = time % 12000L;
                if (nextPersonality == 0L && time != 0L) {
                    MaidStatsStore.change(mob, 0, 3, 0, 0, 0);
                }
                // 性格 28：每 2 秒让附近的怪物及能攻击该目标的生物一起攻击女仆的目标
                if (time % 40L == 1L && PersonalityLogic.hasPersonality(mob, 28)) {
                    LivingEntity target = mob.m_5448_();
                    if (target != null && target.m_6084_()) {
                        // Candidates within a 32-block inflated box must be alive, be neither the
                        // maid nor the target, and be either a monster or pass m_6779_ against the
                        // target.
                        for (Mob ally : mob.m_9236_().m_6443_(Mob.class,
                                mob.m_20191_().m_82400_(32.0D),
                                candidate -> candidate != mob
                                        && candidate.m_6084_()
                                        && candidate != target
                                        && (candidate.m_6095_().m_20674_() == MobCategory.MONSTER
                                        || candidate.m_6779_(target)))) {
                            // Mobs that already have a target keep it; only idle ones are
                            // redirected.
                            if (ally.m_5448_() == null) {
                                ally.m_6710_(target);
                            }
                        }
                    }
                }
            }
            case "handheld_lantern" -> {
                // Checked once per 20-tick cycle so the light follows the maid without block
                // updates every tick.
                if (time % 20L == 8L) {
                    updateLight(mob);
                }
            }
            case "next_step" -> {
                // Once the stored until-time is reached, the stack count is reset to 0. The count
                // > 0 check skips writing when there is nothing to reset.
                if (time % 20L == 9L && mob.getPersistentData().m_128451_("TlmpNextStepMaidStacks") > 0
                        && mob.m_9236_().m_46467_() >= mob.getPersistentData().m_128454_("TlmpNextStepMaidUntil")) {
                    mob.getPersistentData().m_128405_("TlmpNextStepMaidStacks", 0);
                }
            }
            default -> {
            }
        }
    }

    // ========== 小手电 ==========

    private static final String LIGHT_POS = "TlmpLanternPos";

    /** 是否记录了手电放置的光源位置 */
    static boolean hasLightRecord(Mob mob) {
        // True whenever a position is stored, even if the block at that position is gone.
        return mob.getPersistentData().m_128441_(LIGHT_POS);
    }

    /** 在女仆脚下（或上方一格）放置光源方块，并记录其位置 */
    private static void updateLight(Mob mob) {
        // Block placement needs a ServerLevel, so this does nothing on any other level.
        if (!(mob.m_9236_() instanceof ServerLevel)) {
            return;
        }
        BlockPos old = readLightPos(mob);
        if (old != null) {
            // 旧光源仍在、且女仆还在 6 格内就不动
            if (mob.m_9236_().m_8055_(old).m_60713_(Blocks.f_152480_)
                    && old.m_203195_(mob.m_20182_(), 6.0D)) {
                return;
            }
            // The old light is out of range or no longer there, so it is removed before a new one
            // is placed and at most one light per maid stays recorded.
            clearLight(mob);
        }
        // Tries the maid's own block first and falls back to the block above if the first fails
        // the m_46859_ check.
        BlockPos target = mob.m_20183_();
        if (!mob.m_9236_().m_46859_(target)) {
            target = target.m_7494_();
        }
        // If neither block passes, nothing is placed and no position is recorded.
        if (!mob.m_9236_().m_46859_(target)) {
            return;
        }
        // The position is recorded only when m_7731_ reports success, so a failed placement leaves
        // no stale record.
        if (mob.m_9236_().m_7731_(target,
                Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15), 3)) {
            mob.getPersistentData().m_128385_(LIGHT_POS,
                    new int[]{target.m_123341_(), target.m_123342_(), target.m_123343_()});
        }
    }

    static void clearLight(Mob mob) {
        // Only a block that is still f_152480_ at a position passing the m_46805_ check is
        // replaced, so other blocks placed there since are left alone.
        BlockPos pos = readLightPos(mob);
        if (pos != null && mob.m_9236_().m_46805_(pos)
                && mob.m_9236_().m_8055_(pos).m_60713_(Blocks.f_152480_)) {
            mob.m_9236_().m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
        // The record is removed in every case, so a failed removal never leaves a position that is
        // tried again later.
        mob.getPersistentData().m_128473_(LIGHT_POS);
    }

    private static BlockPos readLightPos(Mob mob) {
        if (!mob.getPersistentData().m_128441_(LIGHT_POS)) {
            return null;
        }
        int[] arr = mob.getPersistentData().m_128465_(LIGHT_POS);
        // A stored array of any length other than 3 is treated as having no record.
        return arr.length == 3 ? new BlockPos(arr[0], arr[1], arr[2]) : null;
    }
}
