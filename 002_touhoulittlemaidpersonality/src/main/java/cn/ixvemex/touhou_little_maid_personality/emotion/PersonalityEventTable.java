/*
 * Runs a maid's personality-driven events and keeps all of their state in the maid's persistent
 * NBT. onMaidTick does the periodic work. It rolls the stored day index over through settleDay,
 * runs penalty checks unless EternalVow binds the maid, then calls staggered groups of checks on
 * 20-, 40- and 100-tick multiples and the timed rewards. The public hooks (meals, kills, hurts,
 * interactions, player ticks, morning) feed the same stats and NBT from game events. Almost every
 * event goes through tryUseEventDay, so it fires at most once per in-game day, and most effects
 * reach the owner only while the owner is nearby or online.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds only static members. Every bit of per-maid state lives in the entity's persistent NBT
 * under the pd_ev_ keys below, so it is saved with the maid and shared by all the methods here.
 */
public final class PersonalityEventTable {
    /**
     * Holds the day index (day time divided by 24,000) that onMaidTick last saw. recordMeal only
     * counts a meal when this equals the current day, so no meal lands on a day that has not been
     * settled yet.
     */
    private static final String KEY_DAY = "pd_ev_day";
    private static final String KEY_MEALS = "pd_ev_meals";
    /**
     * Counts how many settled days in a row had zero meals. It goes back to 0 on any day with at
     * least one meal.
     */
    private static final String KEY_STARVE_DAYS = "pd_ev_starve_days";
    /**
     * Holds the owner UUID as a string, or an empty string after a bad parse with no current
     * owner. checkSeverance compares it with the live owner.
     */
    private static final String KEY_LAST_OWNER = "pd_ev_last_owner";
    /**
     * A compound keyed by a packed block position written as decimal text. Each value tells
     * whether that furnace's output slot held cooked meat at the last scan.
     */
    private static final String KEY_FURN = "pd_ev_furn";

    /**
     * Each K_ key holds the day index plus one from the last time its event fired, as
     * tryUseEventDay writes it. The exceptions hold other state: K_DARK_STUN is a game tick,
     * K_TSUND_BASE a favorability value, K_TSUND_TASK a task name, K_TSUND_SKIP and K_MISCH_NEAR
     * booleans, K_INF_INTERACT a game time and K_LAZY_ACC a tick counter.
     */
    private static final String K_GLUTTON_DAILY = "pd_ev_glutton_daily";
    private static final String K_GLUTTON_MORNING = "pd_ev_glutton_morning";
    private static final String K_GLUTTON_TROUBLE = "pd_ev_glutton_trouble";
    private static final String K_VEG_DAILY = "pd_ev_veg_daily";
    private static final String K_VEG_KILL = "pd_ev_veg_kill";
    private static final String K_VEG_MORNING = "pd_ev_veg_morning";
    private static final String K_VEG_BAD = "pd_ev_veg_bad";
    private static final String K_CARN_DAILY = "pd_ev_carn_daily";
    private static final String K_CARN_PLANTS = "pd_ev_carn_plants";
    private static final String K_CARN_HUNGRY = "pd_ev_carn_hungry";
    private static final String K_CARN_STEAL = "pd_ev_carn_steal";
    private static final String K_DARK_BRIGHT = "pd_ev_dark_bright";
    private static final String K_DARK_PANIC = "pd_ev_dark_panic";
    private static final String K_DARK_TORCH = "pd_ev_dark_torch";
    private static final String K_DARK_STUN = "pd_ev_dark_stun_until";
    private static final String K_BUG_KILL = "pd_ev_bug_kill";
    private static final String K_BUG_GIFT = "pd_ev_bug_gift";
    private static final String K_BUG_NEAR = "pd_ev_bug_near";
    private static final String K_BUG_SPIDER = "pd_ev_bug_spider";
    private static final String K_TSUND_BASE = "pd_ev_tsund_base";
    private static final String K_TSUND_FAVOR = "pd_ev_tsund_favor";
    private static final String K_TSUND_HURT = "pd_ev_tsund_hurt";
    private static final String K_TSUND_COOKIE = "pd_ev_tsund_cookie";
    private static final String K_TSUND_TASK = "pd_ev_tsund_task";
    private static final String K_TSUND_SKIP = "pd_ev_tsund_skip";
    private static final String K_TSUND_MODE = "pd_ev_tsund_mode";
    private static final String K_INF_FLOWER = "pd_ev_inf_flower";
    private static final String K_INF_INTERACT = "pd_ev_inf_interact";
    private static final String K_INF_IDLE = "pd_ev_inf_idle";
    private static final String K_INF_NOON = "pd_ev_inf_noon";
    private static final String K_INF_BAD = "pd_ev_inf_bad";
    private static final String K_LAZY_ACC = "pd_ev_lazy_acc";
    private static final String K_LAZY_DAILY = "pd_ev_lazy_daily";
    private static final String K_LAZY_HIT = "pd_ev_lazy_hit";
    private static final String K_LAZY_MIDNIGHT = "pd_ev_lazy_midnight";
    private static final String K_LAZY_SWAP = "pd_ev_lazy_swap";
    private static final String K_MISCH_NEAR = "pd_ev_misch_near";
    private static final String K_MISCH_PRANK = "pd_ev_misch_prank";
    private static final String K_MISCH_PROJ = "pd_ev_misch_proj";
    private static final String K_MISCH_SUPPLY = "pd_ev_misch_supply";
    private static final String K_MISCH_DOORS = "pd_ev_misch_doors";
    private static final String K_GREEDY_FULL = "pd_ev_greedy_full";
    private static final String K_GREEDY_EMPTY = "pd_ev_greedy_empty";
    private static final String K_GREEDY_MORNING = "pd_ev_greedy_morning";
    private static final String K_SEVERANCE = "pd_ev_severance";
    private static final String K_PICKY_GOOD = "pd_ev_picky_good";
    private static final String K_PICKY_CARROT = "pd_ev_picky_carrot";
    private static final String K_PICKY_MORNING = "pd_ev_picky_morning";
    private static final String K_PICKY_SPILL = "pd_ev_picky_spill";

    /**
     * containersNear scans the 3×3 chunks around the maid, then keeps only containers within 16
     * blocks of her on both x and z.
     */
    private static final int FOOD_RADIUS_CHUNKS = 1;
    private static final int FOOD_RADIUS_BLOCKS = 16;
    /**
     * Caps the total number of items one spillFood call can take out, summed over every container.
     */
    private static final int SPILL_ITEM_CAP = 256;
    private static final int DOOR_RADIUS_BLOCKS = 16;
    /**
     * One real hour at 20 ticks per second (20 × 3,600). inferiorEvents uses it as the
     * no-interaction threshold.
     */
    private static final long REAL_HOUR_TICKS = 72_000L;
    /**
     * Counted in ticks. lazyEvents adds 20 per pass, so this takes 300 daytime idle passes in a
     * row.
     */
    private static final int LAZY_IDLE_REQUIRED_TICKS = 6_000;

    /**
     * spawnExtraMonster picks one of these types with equal chance.
     */
    private static final EntityType<?>[] EXTRA_MONSTERS = {
            EntityType.f_20501_, EntityType.f_20524_, EntityType.f_20479_, EntityType.f_20558_
    };
    /**
     * spawnExtraMonster does nothing while this many Monster entities or more are within 32 blocks
     * of the maid.
     */
    private static final int EXTRA_MONSTER_CAP = 20;

    private PersonalityEventTable() {
    }

    /**
     * Counts today's meals for one maid. It is ignored off the server and whenever KEY_DAY is not
     * today's index. That covers a maid that has not ticked yet and a rollover that has not been
     * settled, and it keeps a meal from being credited to the wrong day.
     */
    public static void recordMeal(final LivingEntity maid, final ItemStack stack) {
        if (!(maid.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        final CompoundTag data = maid.getPersistentData();
        final long day = level.m_46468_() / 24_000L;
        if (data.m_128454_(KEY_DAY) != day) {
            return;
        }
        // The count goes up before the checks below, so the tenth meal itself meets the >= 10
        // test.
        data.m_128405_(KEY_MEALS, data.m_128451_(KEY_MEALS) + 1);
        // Worked case: meals 1 to 9 do nothing here. Meal 10 stamps K_GLUTTON_DAILY for today and
        // applies the change. Meals 11 and later find the stamp already set until the next day.
        if (has(maid, 3) && data.m_128451_(KEY_MEALS) >= 10
                && tryUseEventDay(data, day, K_GLUTTON_DAILY)) {
            MaidStatsStore.change(maid, 3, 4, -1, 1, 0);
        }
        // Either of the two item types counts, and the stamp allows one change per day however
        // many such items the maid eats.
        if (has(maid, 16) && (stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42620_))
                && tryUseEventDay(data, day, K_PICKY_CARROT)) {
            MaidStatsStore.change(maid, 0, -4, 2, -1, 0);
        }
    }

    /**
     * Called per tick for each maid. The order matters: the first call only seeds KEY_DAY, a new
     * day is settled before the stored day moves on, and penalties run before the periodic groups.
     * Because gameTime is shared, every maid runs the same group on the same tick.
     */
    public static void onMaidTick(final LivingEntity maid, final MaidStats stats, final ServerLevel level, final long gameTime) {
        final CompoundTag data = maid.getPersistentData();
        final long day = level.m_46468_() / 24_000L;
        // With no stored day there is no history to settle, so the first tick just records today
        // and skips everything else.
        if (!data.m_128441_(KEY_DAY)) {
            data.m_128356_(KEY_DAY, day);
            return;
        }
        // settleDay still sees the old day's meal count but gets the new day index, so any event
        // it fires stamps the new day.
        if (data.m_128454_(KEY_DAY) != day) {
            settleDay(maid, stats, data, level, day);
            data.m_128356_(KEY_DAY, day);
        }
        // The position within the current day, from 0 to 23,999. scheduledRewards matches its time
        // windows against it.
        final long dayTime = level.m_46468_() % 24_000L;
        // Every penalty in this block is skipped while EternalVow binds the maid. The periodic
        // groups and rewards below run either way.
        if (!EternalVow.isBound(maid)) {
            // These checks are tested every tick, but halveFood, vegetarianBad and spillFood each
            // claim their own day key first, so each acts at most once per day while the stats
            // stay in range.
            if (has(maid, 3) && stats.mood <= 30 && stats.resentment >= 60) {
                halveFood(maid, level, data, day);
            }
            if (has(maid, 12) && stats.mood <= 25 && stats.resentment >= 40) {
                vegetarianBad(maid, level, data, day);
            }
            if (has(maid, 16) && stats.mood <= 30 && stats.resentment >= 50) {
                spillFood(maid, level, data, day);
            }
            // The day key is claimed before breakDoors runs, so the day counts as used even when
            // no door is in range.
            if (has(maid, 4) && stats.mood <= 35 && tryUseEventDay(data, day, K_MISCH_DOORS)) {
                breakDoors(maid, level);
            }
            if (has(maid, 18) && stats.closeness < 40 && stats.mood <= 20
                    && tryUseEventDay(data, day, K_INF_BAD)) {
                // Applies the effect for 6,000 ticks at amplifier 2, marked ambient and with
                // visibility off, once per day while closeness is below 40 and mood is 20 or less.
                maid.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6_000, 2, true, false));
                notifyOwner(maid, level, "你的女仆一副垂头丧气的样子，好像在为什么事自责。", false);
            }
            if (has(maid, 17)) {
                // Runs every tick because it only compares the stored owner with the live one and
                // does real work only when they differ.
                checkSeverance(maid, stats, level, data, day);
            }
            // Has no day key. At night, with both stats this low, it tries a spawn every 40 ticks,
            // limited only by EXTRA_MONSTER_CAP.
            if (has(maid, 14) && !level.m_46461_() && stats.closeness <= 25 && stats.mood <= 30
                    && gameTime % 40L == 0L) {
                spawnExtraMonster(maid, level);
            }
        }

        if (gameTime % 20L == 0L) {
            darkEvents(maid, stats, level, data, day, gameTime);
            bugEvents(maid, stats, level, data, day);
            mischiefEvents(maid, stats, level, data, day);
            tsundereEvents(maid, stats, level, data, day);
            lazyEvents(maid, stats, level, data, day, gameTime);
            inferiorEvents(maid, stats, level, data, day, gameTime);
        }
        if (gameTime % 100L == 0L) {
            greedyEvents(maid, stats, data, day);
            carnivoreEvents(maid, stats, level, data, day);
        }
        // Only maids with personality 11 or 12 watch furnaces. watchFurnaces spreads the work
        // further by entity id.
        if (gameTime % 40L == 0L && (has(maid, 11) || has(maid, 12))) {
            watchFurnaces(maid, stats, level, data, day);
        }
        // Called every tick because each reward window is only 20 ticks wide.
        scheduledRewards(maid, stats, level, data, day, dayTime);
    }

    /**
     * Closes out the day that just ended. Worked case for personality 3: three days with zero
     * meals push starveDays to 3, and halveFood runs unless EternalVow binds the maid. The meal
     * count is cleared for every maid, not only personality 3.
     */
    private static void settleDay(final LivingEntity maid, final MaidStats stats, final CompoundTag data,
                                  final ServerLevel level, final long day) {
        final int meals = data.m_128451_(KEY_MEALS);
        data.m_128405_(KEY_MEALS, 0);
        if (has(maid, 3)) {
            if (meals == 0) {
                chg(stats, -2, -3, 3, 0, 3);
                final int starveDays = data.m_128451_(KEY_STARVE_DAYS) + 1;
                data.m_128405_(KEY_STARVE_DAYS, starveDays);
                // halveFood stamps K_GLUTTON_TROUBLE with the new day, so the tick path cannot
                // halve food a second time that day.
                if (starveDays >= 3 && !EternalVow.isBound(maid)) {
                    halveFood(maid, level, data, day);
                }
            } else {
                data.m_128405_(KEY_STARVE_DAYS, 0);
            }
        }
        // Resets the tsundere baseline each day, so tsundereEvents measures favorability gains
        // from the start of the day.
        if (has(maid, 13)) {
            data.m_128405_(K_TSUND_BASE, PersonalityLogic.getFavorability(maid));
        }
    }

    /**
     * Hands morning rewards to the given player. In each condition MaidGoodTriggers.ready is
     * tested before tryUseEventDay, so a trigger that is not ready never uses up the day's stamp.
     * start is called as soon as a reward is chosen.
     */
    public static void morningReward(final LivingEntity maid, final MaidStats stats, final ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        final CompoundTag data = maid.getPersistentData();
        final long day = level.m_46468_() / 24_000L;

        if (has(maid, 3) && stats.mood >= 60 && stats.resentment <= 40
                && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(data, day, K_GLUTTON_MORNING)) {
            MaidGoodTriggers.start(maid, level);
            // The random value is 0, 1 or 2, which picks one of three reward stacks with equal
            // chance.
            final ItemStack reward = switch (level.f_46441_.m_188503_(3)) {
                case 0 -> new ItemStack(Items.f_42406_, 8);
                case 1 -> new ItemStack(Items.f_42580_, 4);
                default -> new ItemStack(Items.f_42677_, 5);
            };
            give(player, reward);
        }
        if (has(maid, 12) && stats.mood >= 70 && stats.resentment <= 40
                && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(data, day, K_VEG_MORNING)) {
            MaidGoodTriggers.start(maid, level);
            give(player, new ItemStack(Items.f_42436_, 2));
        }
        if (has(maid, 16) && stats.mood >= 70 && MaidGoodTriggers.ready(maid, level)
                && tryUseEventDay(data, day, K_PICKY_MORNING)) {
            MaidGoodTriggers.start(maid, level);
            give(player, new ItemStack(Items.f_42436_, 1));
            give(player, new ItemStack(Items.f_42502_, 1));
        }
        if (has(maid, 17) && stats.mood >= 65 && stats.closeness >= 70
                && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(data, day, K_GREEDY_MORNING)) {
            MaidGoodTriggers.start(maid, level);
            give(player, new ItemStack(Items.f_42616_, 2));
            give(player, new ItemStack(Items.f_42417_, 3));
        }
        if (has(maid, 4) && stats.mood >= 65 && stats.closeness >= 65
                && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(data, day, K_MISCH_SUPPLY)) {
            MaidGoodTriggers.start(maid, level);
            // Picks one of four stacks with equal chance. The second give right after it hands
            // over its stack every time this branch fires.
            final ItemStack reward = switch (level.f_46441_.m_188503_(4)) {
                case 0 -> new ItemStack(Items.f_42416_, 8);
                case 1 -> new ItemStack(Items.f_42417_, 2);
                case 2 -> new ItemStack(Items.f_42415_, 1);
                default -> new ItemStack(Items.f_42616_, 4);
            };
            give(player, reward);
            give(player, new ItemStack(Items.f_42572_, 8));
        }
    }

    /**
     * Rewards nearby maids when the player finishes eating. It returns for spectators, empty
     * stacks and non-food. Food that counts as meat returns before any maid is looked at.
     */
    public static void onPlayerFoodFinish(final ServerPlayer player, final ItemStack stack) {
        if (!(player.m_9236_() instanceof ServerLevel level) || player.m_5833_() || stack.m_41619_() || !stack.m_41614_()) {
            return;
        }
        if (PersonalityLogic.isMeatFood(level, stack)) {
            return;
        }
        final long day = level.m_46468_() / 24_000L;
        // Only maids with personality 12 within 5 blocks of the player, and owned by that player,
        // get the once-per-day change.
        for (final LivingEntity maid : nearbyMaids(level, player, 5.0D, 12)) {
            if (MaidCompat.isOwner(maid, player)
                    && tryUseEventDay(maid.getPersistentData(), day, K_VEG_DAILY)) {
                MaidStatsStore.change(maid, 2, 3, -1, 0, 0);
            }
        }
    }

    /**
     * Reacts to a kill by the owner. The maid search centers on the victim, not the player. An
     * animal kill affects owned personality-12 maids within 8 blocks; a bug kill affects owned
     * personality-15 maids within 10 blocks.
     */
    public static void onOwnerKill(final ServerPlayer player, final LivingEntity victim) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        final long day = level.m_46468_() / 24_000L;
        if (victim instanceof Animal) {
            for (final LivingEntity maid : nearbyMaids(level, victim, 8.0D, 12)) {
                if (MaidCompat.isOwner(maid, player)
                        && tryUseEventDay(maid.getPersistentData(), day, K_VEG_KILL)) {
                    MaidStatsStore.change(maid, 0, -4, 2, -2, 0);
                }
            }
        }
        if (isBug(victim)) {
            for (final LivingEntity maid : nearbyMaids(level, victim, 10.0D, 15)) {
                if (!MaidCompat.isOwner(maid, player)) {
                    continue;
                }
                final CompoundTag data = maid.getPersistentData();
                if (tryUseEventDay(data, day, K_BUG_KILL)) {
                    MaidStatsStore.change(maid, 0, 4, -1, 1, 0);
                }
                // Reads the stats again after the change just above, so that change already counts
                // toward the mood threshold of 65.
                if (MaidStatsStore.get(maid).mood >= 65 && MaidGoodTriggers.ready(maid, level)
                        && tryUseEventDay(data, day, K_BUG_GIFT)) {
                    MaidGoodTriggers.start(maid, level);
                    give(player, new ItemStack(Items.f_42401_, 16));
                    give(player, new ItemStack(Items.f_42787_, 2));
                    player.m_213846_(Component.m_237113_("你的女仆悄悄塞给你一份除虫谢礼：\"谢、谢你赶走那些虫子！\""));
                }
            }
        }
    }

    /**
     * Returns true when one owned maid with personality 11 within 8 blocks takes food from the
     * player. She must have mood 30 or below and not have stolen yet today. The loop stops at the
     * first maid that steals, so at most one item goes per call.
     */
    public static boolean tryStealFood(final ServerPlayer player, final ItemStack stack) {
        if (!(player.m_9236_() instanceof ServerLevel level) || player.m_5833_()
                || stack.m_41619_() || !stack.m_41614_()) {
            return false;
        }
        final long day = level.m_46468_() / 24_000L;
        for (final LivingEntity maid : nearbyMaids(level, player, 8.0D, 11)) {
            if (!MaidCompat.isOwner(maid, player)) {
                continue;
            }
            final MaidStats stats = MaidStatsStore.get(maid);
            final CompoundTag data = maid.getPersistentData();
            // A maid with mood above 30 skips the stamp, because the || stops before
            // tryUseEventDay.
            if (stats.mood > 30 || !tryUseEventDay(data, day, K_CARN_STEAL)) {
                continue;
            }
            // Splits off a single item and shrinks the held stack by one. If the maid's inventory
            // refuses it, the item is dropped at the maid instead.
            final ItemStack stolen = stack.m_255036_(1);
            stack.m_41774_(1);
            if (!PersonalityLogic.insertIntoMaidInventory(maid, stolen)) {
                maid.m_19983_(stolen);
            }
            player.m_213846_(Component.m_237113_("你的女仆一把抢走了你手里的食物：\"这个归我了！\"")
                    .m_130940_(ChatFormatting.RED));
            return true;
        }
        return false;
    }

    /**
     * Ignores players who are not the owner. The interaction time is stamped before the gift
     * checks, so any owner interaction restarts the inferiorEvents timer.
     */
    public static void onOwnerInteract(final ServerPlayer player, final LivingEntity maid, final ItemStack stack) {
        if (!MaidCompat.isOwner(maid, player)) {
            return;
        }
        recordInteraction(maid);
        final long day = maid.m_9236_().m_46468_() / 24_000L;
        final CompoundTag data = maid.getPersistentData();
        // A flower counts when it is a block item whose block's default state is in the tag
        // isFlower checks.
        if (has(maid, 18) && isFlower(stack) && tryUseEventDay(data, day, K_INF_FLOWER)) {
            MaidStatsStore.change(maid, 2, 5, -1, 0, 0);
            player.m_213846_(Component.m_237113_("你的女仆接过花，脸红了好一阵。"));
        }
        if (has(maid, 16) && isHighNutrition(stack) && tryUseEventDay(data, day, K_PICKY_GOOD)) {
            MaidStatsStore.change(maid, 2, 4, -1, 0, 0);
        }
    }

    /**
     * Only the owner's hit counts as an interaction, but the personality-5 penalty applies once a
     * day whichever player attacks.
     */
    public static void onMaidAttacked(final LivingEntity maid, final Player player) {
        if (!(maid.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (MaidCompat.isOwner(maid, player)) {
            recordInteraction(maid);
        }
        final long day = level.m_46468_() / 24_000L;
        if (has(maid, 5) && tryUseEventDay(maid.getPersistentData(), day, K_LAZY_HIT)) {
            MaidStatsStore.change(maid, -2, -5, 3, 0, 0);
        }
    }

    /**
     * Only the owner's projectiles count. The once-per-day change applies to maids with
     * personality 4.
     */
    public static void onProjectileHitMaid(final LivingEntity maid, final Player shooter) {
        if (!(maid.m_9236_() instanceof ServerLevel level) || !MaidCompat.isOwner(maid, shooter)) {
            return;
        }
        final long day = level.m_46468_() / 24_000L;
        if (has(maid, 4) && tryUseEventDay(maid.getPersistentData(), day, K_MISCH_PROJ)) {
            MaidStatsStore.change(maid, 2, -3, 1, 0, 0);
        }
    }

    /**
     * For each owned personality-13 maid within 12 blocks of the hurt owner, once per day: every
     * Monster within 8 blocks of the player, except the maid and the direct attacker, is knocked
     * back with strength 5. The attacker is then knocked back too if it is a living entity other
     * than the player. With two such maids the knockback runs twice.
     */
    public static void onOwnerHurt(final ServerPlayer player, final DamageSource source) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        final long day = level.m_46468_() / 24_000L;
        for (final LivingEntity maid : nearbyMaids(level, player, 12.0D, 13)) {
            if (!MaidCompat.isOwner(maid, player)
                    || !tryUseEventDay(maid.getPersistentData(), day, K_TSUND_HURT)) {
                continue;
            }
            MaidStatsStore.change(maid, 0, -2, 0, 1, 2);
            // The entity returned from the damage source. It is left out of the monster sweep and
            // handled by the separate check below.
            final Entity attacker = source.m_7640_();
            for (final LivingEntity nearby : level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(8.0D),
                    e -> e instanceof Monster && e != attacker && e != maid)) {
                nearby.m_147240_(5.0D,
                        player.m_20185_() - nearby.m_20185_(),
                        player.m_20189_() - nearby.m_20189_());
            }
            if (attacker instanceof LivingEntity living && living != player) {
                living.m_147240_(5.0D,
                        player.m_20185_() - living.m_20185_(),
                        player.m_20189_() - living.m_20189_());
            }
            notifyOwner(maid, level, "你的女仆把你身边的敌人统统轰开了，然后别过脸去。", false);
        }
    }

    /**
     * Runs once per 20 ticks for players who are not spectators. Hungry means a food level of 10
     * or less, and dark means light below 8 at the player's block. When neither holds, no maid is
     * searched.
     */
    public static void onPlayerTick(final ServerPlayer player, final ServerLevel level, final long gameTime) {
        if (gameTime % 20L != 0L || player.m_5833_()) {
            return;
        }
        final boolean hungry = player.m_36324_().m_38702_() <= 10;
        final boolean dark = maxLight(level, player.m_20183_()) < 8;
        if (!hungry && !dark) {
            return;
        }
        final long day = level.m_46468_() / 24_000L;
        // Looks at maids within 16 blocks of the player and keeps only those this player owns.
        for (final LivingEntity maid : level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(16.0D), MaidCompat::isMaid)) {
            if (!MaidCompat.isOwner(maid, player)) {
                continue;
            }
            final MaidStats stats = MaidStatsStore.get(maid);
            final CompoundTag data = maid.getPersistentData();
            // Both gifts put ready before the day stamp, so a maid that is not ready keeps her
            // day.
            if (hungry && has(maid, 11) && stats.mood >= 60 && MaidGoodTriggers.ready(maid, level)
                    && tryUseEventDay(data, day, K_CARN_HUNGRY)) {
                MaidGoodTriggers.start(maid, level);
                give(player, new ItemStack(Items.f_42580_, 6));
                player.m_213846_(Component.m_237113_("你的女仆把一份熟牛排塞到你手里：\"快吃，饿坏了谁管你啊！\""));
            }
            if (dark && has(maid, 14) && stats.loyalty >= 50 && MaidGoodTriggers.ready(maid, level)
                    && tryUseEventDay(data, day, K_DARK_TORCH)) {
                MaidGoodTriggers.start(maid, level);
                give(player, new ItemStack(Items.f_42000_, 64));
                player.m_213846_(Component.m_237113_("你的女仆塞给你一把火把：\"这、这里好暗……\""));
            }
        }
    }

    /**
     * Stores game time, not day time, because inferiorEvents subtracts it from gameTime.
     */
    public static void recordInteraction(final LivingEntity maid) {
        maid.getPersistentData().m_128356_(K_INF_INTERACT, maid.m_9236_().m_46467_());
    }

    /**
     * Runs on 20-tick passes for personality 14. The stun effect is re-applied with a 40-tick
     * duration on every pass, so it has no gaps until gameTime reaches the stored end tick. Light
     * 7 triggers neither the bright event nor the panic.
     */
    private static void darkEvents(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                   final CompoundTag data, final long day, final long gameTime) {
        if (!has(maid, 14)) {
            return;
        }
        final int light = maxLight(level, maid.m_20183_());
        if (gameTime < data.m_128454_(K_DARK_STUN)) {
            maid.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 4, true, false));
            // Navigation is stopped only for Mob instances and only when the second check on the
            // maid is false.
            if (maid instanceof Mob mob && !maid.m_5803_()) {
                mob.m_21573_().m_26573_();
            }
        }
        if (!level.m_46461_() && light >= 8 && tryUseEventDay(data, day, K_DARK_BRIGHT)) {
            chg(stats, 1, 3, -1, 0, 0);
        }
        if (light <= 6 && tryUseEventDay(data, day, K_DARK_PANIC)) {
            chg(stats, 0, -5, 2, -1, 0);
            // Worked case: a panic at gameTime 1,000 stuns until 1,300, which covers about fifteen
            // 20-tick passes.
            data.m_128356_(K_DARK_STUN, gameTime + 300L);
        }
    }

    /**
     * Both events need personality 15. Any bug in the 3-block box gives the once-per-day change.
     * The spider case needs mood 30 or less and a Spider within 8 blocks.
     */
    private static void bugEvents(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                  final CompoundTag data, final long day) {
        if (!has(maid, 15)) {
            return;
        }
        if (!level.m_6443_(LivingEntity.class, maid.m_20191_().m_82400_(3.0D),
                PersonalityEventTable::isBug).isEmpty() && tryUseEventDay(data, day, K_BUG_NEAR)) {
            chg(stats, -1, -4, 1, 0, 0);
        }
        if (stats.mood <= 30 && !level.m_6443_(LivingEntity.class, maid.m_20191_().m_82400_(8.0D),
                e -> e instanceof Spider).isEmpty() && tryUseEventDay(data, day, K_BUG_SPIDER)) {
            // Sets the skip flag so the next tsundereEvents pass records whatever task is current
            // instead of reverting a change made around this forced idle switch.
            data.m_128379_(K_TSUND_SKIP, true);
            PersonalityLogic.forceIdleMode(maid);
            final ServerPlayer owner = ownerPlayer(maid, level);
            if (owner != null) {
                // The owner is found through ownerPlayer, so this effect and message reach an
                // online owner anywhere.
                owner.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 2_400, 0, true, true));
                owner.m_213846_(Component.m_237113_("你的女仆被蜘蛛吓得丢下工作躲了起来，今天只想休战。")
                        .m_130940_(ChatFormatting.RED));
            }
        }
    }

    /**
     * Fires when the owner steps into the 2-block box, not while the owner stays in it. The near
     * flag is saved on every pass, so the prank needs the owner to leave and come back. The effect
     * goes to the first owner match within 4 blocks.
     */
    private static void mischiefEvents(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                       final CompoundTag data, final long day) {
        if (!has(maid, 4)) {
            return;
        }
        final boolean near = !ownerWithin(maid, level, 2.0D).isEmpty();
        final boolean wasNear = data.m_128471_(K_MISCH_NEAR);
        data.m_128379_(K_MISCH_NEAR, near);
        if (near && !wasNear && tryUseEventDay(data, day, K_MISCH_PRANK)) {
            chg(stats, 1, 4, 0, 0, 1);
            ownerWithin(maid, level, 4.0D).stream().findFirst().ifPresent(player ->
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, true, true)));
        }
    }

    /**
     * Tracks a favorability baseline. A drop lowers the baseline. A gain of 5 or more fires once
     * per day and moves the baseline up. Worked case: baseline 20 and favorability 25 give the
     * change, and the baseline becomes 25. If the day was already used, the baseline stays at 20
     * until settleDay resets it.
     */
    private static void tsundereEvents(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                       final CompoundTag data, final long day) {
        if (!has(maid, 13)) {
            return;
        }
        final int favorability = PersonalityLogic.getFavorability(maid);
        if (!data.m_128441_(K_TSUND_BASE)) {
            data.m_128405_(K_TSUND_BASE, favorability);
        } else if (favorability < data.m_128451_(K_TSUND_BASE)) {
            data.m_128405_(K_TSUND_BASE, favorability);
        } else if (favorability - data.m_128451_(K_TSUND_BASE) >= 5
                && tryUseEventDay(data, day, K_TSUND_FAVOR)) {
            chg(stats, 2, 4, 0, 0, 1);
            data.m_128405_(K_TSUND_BASE, favorability);
        }
        // Task guarding applies only while obsession is 20 or less. The favorability part above
        // runs at any obsession.
        if (stats.obsession > 20) {
            return;
        }
        final Object task = PersonalityLogic.getTaskObject(maid);
        if (task == null) {
            return;
        }
        final String current = PersonalityLogic.taskName(task);
        // A forced mode switch elsewhere set this flag. The current task is accepted once and the
        // flag is cleared.
        if (data.m_128471_(K_TSUND_SKIP)) {
            data.m_128379_(K_TSUND_SKIP, false);
            data.m_128359_(K_TSUND_TASK, current);
            return;
        }
        final String recorded = data.m_128461_(K_TSUND_TASK);
        // An empty string means no task has been recorded yet, so the current one becomes the
        // reference without any event.
        if (recorded.isEmpty()) {
            data.m_128359_(K_TSUND_TASK, current);
            return;
        }
        if (recorded.equals(current)) {
            return;
        }
        // When the owner is within 16 blocks and the day is unused, the old task is put back by
        // name. If the name no longer resolves, the current task becomes the reference. In every
        // other case the change is accepted silently.
        if (!ownerWithin(maid, level, 16.0D).isEmpty() && tryUseEventDay(data, day, K_TSUND_MODE)) {
            final Object old = PersonalityLogic.findTaskByName(recorded);
            if (old != null) {
                PersonalityLogic.setTaskObject(maid, old);
                data.m_128359_(K_TSUND_TASK, recorded);
            } else {
                data.m_128359_(K_TSUND_TASK, current);
            }
            notifyOwner(maid, level, "你的女仆把工作牌抢了回去：\"哼，谁要干这种活？再改一次试试！\"", true);
        } else {
            data.m_128359_(K_TSUND_TASK, current);
        }
    }

    /**
     * While it is day and the maid is idle, 20 ticks are added per pass; anything else clears the
     * counter. Reaching 6,000 gives the once-per-day change and restarts the count. If the day is
     * already used, the counter keeps growing past the threshold.
     */
    private static void lazyEvents(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                   final CompoundTag data, final long day, final long gameTime) {
        if (!has(maid, 5)) {
            return;
        }
        final boolean idle = PersonalityLogic.isIdleMode(maid);
        if (level.m_46461_() && idle) {
            int accumulated = data.m_128451_(K_LAZY_ACC) + 20;
            if (accumulated >= LAZY_IDLE_REQUIRED_TICKS && tryUseEventDay(data, day, K_LAZY_DAILY)) {
                chg(stats, 0, 3, -1, 0, 1);
                accumulated = 0;
            }
            data.m_128405_(K_LAZY_ACC, accumulated);
        } else {
            data.m_128405_(K_LAZY_ACC, 0);
        }
        // Once a day at mood 30 or below, the mode is flipped against the time: idle during the
        // day, work at night. The skip flag stops tsundereEvents from treating the switch as a
        // task change.
        if (stats.mood <= 30 && tryUseEventDay(data, day, K_LAZY_SWAP)) {
            data.m_128379_(K_TSUND_SKIP, true);
            if (level.m_46461_()) {
                if (!idle) {
                    PersonalityLogic.forceIdleMode(maid);
                }
            } else if (idle) {
                PersonalityLogic.forceWorkMode(maid);
            }
        }
    }

    /**
     * Only every 100 ticks. A zero timestamp, which is also what a missing tag reads as, only
     * seeds the timer. Worked case: last interaction at 10,000, owner within 16 blocks at 82,000,
     * gives the change and restarts the timer. If the owner is away at that check, the timer
     * restarts anyway and another full hour is needed.
     */
    private static void inferiorEvents(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                       final CompoundTag data, final long day, final long gameTime) {
        if (!has(maid, 18) || gameTime % 100L != 0L) {
            return;
        }
        final long lastInteract = data.m_128454_(K_INF_INTERACT);
        if (lastInteract == 0L) {
            data.m_128356_(K_INF_INTERACT, gameTime);
            return;
        }
        if (gameTime - lastInteract < REAL_HOUR_TICKS || ownerWithin(maid, level, 16.0D).isEmpty()) {
            if (gameTime - lastInteract >= REAL_HOUR_TICKS) {
                data.m_128356_(K_INF_INTERACT, gameTime);
            }
            return;
        }
        if (tryUseEventDay(data, day, K_INF_IDLE)) {
            chg(stats, 0, -4, 2, 0, 1);
            data.m_128356_(K_INF_INTERACT, gameTime);
            notifyOwner(maid, level, "你的女仆一个人闷闷不乐了一个小时，觉得你是不是讨厌她了。", false);
        }
    }

    /**
     * Checked every 100 ticks. More than 32 items of the four listed types gives one change; none
     * of the six listed types gives the other. Each has its own day key.
     */
    private static void greedyEvents(final LivingEntity maid, final MaidStats stats, final CompoundTag data, final long day) {
        if (!has(maid, 17)) {
            return;
        }
        if (PersonalityLogic.countInventoryItems(maid, stack ->
                stack.m_150930_(Items.f_42417_) || stack.m_150930_(Items.f_151053_)
                        || stack.m_150930_(Items.f_41833_) || stack.m_150930_(Items.f_150967_)) > 32
                && tryUseEventDay(data, day, K_GREEDY_FULL)) {
            chg(stats, 0, 3, -1, 0, 1);
        }
        final boolean noValuables = PersonalityLogic.countInventoryItems(maid, stack ->
                stack.m_150930_(Items.f_42616_) || stack.m_150930_(Items.f_42415_)
                        || stack.m_150930_(Items.f_42417_) || stack.m_150930_(Items.f_151053_)
                        || stack.m_150930_(Items.f_41833_) || stack.m_150930_(Items.f_150967_)) == 0;
        if (noValuables && tryUseEventDay(data, day, K_GREEDY_EMPTY)) {
            chg(stats, 0, -4, 1, -1, 0);
        }
    }

    /**
     * Counts food items that are not meat. More than 64 of them, so 65 or more, gives the
     * once-per-day change.
     */
    private static void carnivoreEvents(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                        final CompoundTag data, final long day) {
        if (!has(maid, 11)) {
            return;
        }
        if (PersonalityLogic.countInventoryItems(maid, stack ->
                stack.m_41614_() && !PersonalityLogic.isMeatFood(level, stack)) > 64
                && tryUseEventDay(data, day, K_CARN_PLANTS)) {
            chg(stats, -1, -4, 3, 0, 0);
        }
    }

    /**
     * Spreads the work across maids. The method is only called on multiples of 40, and (time/40 +
     * entity id) % 5 lets each maid scan once every 200 ticks, offset by her id. Scans a 17×13×17
     * box around the maid.
     */
    private static void watchFurnaces(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                      final CompoundTag data, final long day) {
        if (((level.m_46467_() / 40L) + maid.m_19879_()) % 5L != 0L) {
            return;
        }
        final CompoundTag recorded = data.m_128469_(KEY_FURN);
        boolean changed = false;
        final BlockPos center = maid.m_20183_();
        for (final BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -6, -8), center.m_7918_(8, 6, 8))) {
            // Keys are packed positions in decimal text, so the pruning loop below can turn them
            // back into coordinates.
            final String key = String.valueOf(pos.m_121878_());
            // Positions failing this level check are skipped before the block entity is read, and
            // their records are kept.
            if (!level.m_46805_(pos)) {
                continue;
            }
            if (level.m_7702_(pos) instanceof AbstractFurnaceBlockEntity furnace) {
                // slot 2 holds the furnace output
                final ItemStack result = furnace.m_6643_() > 2 ? furnace.m_8020_(2) : ItemStack.f_41583_;
                final boolean cooked = isCookedMeat(level, result);
                // Any flip in cooked state, into cooked meat or away from it, fires both the
                // carnivore change and the vegetarian penalty, each limited once per day by its
                // own key.
                if (recorded.m_128471_(key) != cooked) {
                    recorded.m_128379_(key, cooked);
                    changed = true;
                    if (has(maid, 11) && tryUseEventDay(data, day, K_CARN_DAILY)) {
                        chg(stats, 1, 3, -1, 1, 0);
                    }
                    if (has(maid, 12)) {
                        vegetarianBad(maid, level, data, day);
                    }
                }
            } else if (recorded.m_128441_(key)) {
                recorded.m_128473_(key);
                changed = true;
            }
        }
        // Drops records outside the current box, which happens once the maid has moved. A key that
        // cannot be parsed maps to the origin position and is dropped unless the origin lies
        // inside the box.
        final BlockPos min = center.m_7918_(-8, -6, -8);
        final BlockPos max = center.m_7918_(8, 6, 8);
        // Copies the key set first, because entries are removed while iterating.
        for (final String key : new ArrayList<>(recorded.m_128431_())) {
            BlockPos pos;
            try {
                pos = BlockPos.m_122022_(Long.parseLong(key));
            } catch (NumberFormatException ignored) {
                pos = BlockPos.f_121853_;
            }
            if (pos.m_123341_() < min.m_123341_() || pos.m_123341_() > max.m_123341_()
                    || pos.m_123342_() < min.m_123342_() || pos.m_123342_() > max.m_123342_()
                    || pos.m_123343_() < min.m_123343_() || pos.m_123343_() > max.m_123343_()) {
                recorded.m_128473_(key);
                changed = true;
            }
        }
        if (changed) {
            // Stores the compound back under KEY_FURN, so a compound created while the key was
            // absent still gets saved.
            data.m_128365_(KEY_FURN, recorded);
        }
    }

    /**
     * Each reward has a 20-tick window, starting at day time 6,000, 12,000 and 18,000, and a day
     * key. Because the key is claimed only when ownerPlayer finds an online owner, an owner who is
     * offline for the whole window misses that day's reward.
     */
    private static void scheduledRewards(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                         final CompoundTag data, final long day, final long dayTime) {
        if (dayTime >= 6_000L && dayTime < 6_020L && has(maid, 18) && stats.closeness >= 80) {
            final ServerPlayer player = ownerPlayer(maid, level);
            if (player != null && tryUseEventDay(data, day, K_INF_NOON)) {
                give(player, new ItemStack(Items.f_42487_, 2));
                give(player, new ItemStack(Items.f_42688_, 8));
                player.m_213846_(Component.m_237113_("你的女仆在墙上挂了一幅画，还准备了烟花：\"……庆祝你又陪了我一天。\""));
            }
        }
        if (dayTime >= 12_000L && dayTime < 12_020L && has(maid, 13)
                && stats.closeness >= 80 && stats.obsession >= 40) {
            final ServerPlayer player = ownerPlayer(maid, level);
            if (player != null && tryUseEventDay(data, day, K_TSUND_COOKIE)) {
                give(player, new ItemStack(Items.f_42572_, 8));
                player.m_213846_(Component.m_237113_("你的女仆把曲奇拍在你手里：\"才、才不是特意做的！只是烤多了！\""));
            }
        }
        if (dayTime >= 18_000L && dayTime < 18_020L && has(maid, 5)
                && stats.mood >= 60 && stats.loyalty >= 70) {
            final ServerPlayer player = ownerPlayer(maid, level);
            if (player != null && tryUseEventDay(data, day, K_LAZY_MIDNIGHT)) {
                give(player, new ItemStack(Items.f_42415_, 1));
                player.m_213846_(Component.m_237113_("半夜里，你的女仆往你口袋里摸进了一颗钻石，又躺了回去。"));
            }
        }
    }

    /**
     * Takes half (rounded down) of every food stack in the nearby containers. Worked case: a stack
     * of 7 loses 3 and keeps 4, and a stack of 1 is left alone. The day key is claimed even when
     * nothing is eaten.
     */
    private static void halveFood(final LivingEntity maid, final ServerLevel level, final CompoundTag data, final long day) {
        if (!tryUseEventDay(data, day, K_GLUTTON_TROUBLE)) {
            return;
        }
        int eaten = 0;
        for (final Container container : containersNear(maid, level, FOOD_RADIUS_CHUNKS, FOOD_RADIUS_BLOCKS)) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                final ItemStack stack = container.m_8020_(slot);
                if (stack.m_41619_() || !stack.m_41614_()) {
                    continue;
                }
                final int half = stack.m_41613_() / 2;
                if (half > 0) {
                    stack.m_41774_(half);
                    eaten += half;
                    if (stack.m_41619_()) {
                        container.m_6836_(slot, ItemStack.f_41583_);
                    }
                }
            }
            // eaten is a running total across containers, so once any food is taken, every later
            // container is marked as changed too.
            if (eaten > 0) {
                container.m_6596_();
            }
        }
        if (eaten > 0) {
            // The owner message goes out only when at least one item was removed.
            notifyOwner(maid, level, "你的女仆好像吃了什么", true);
        }
    }

    /**
     * The day key is claimed only when the owner is online, so an offline owner does not use up
     * the day. Applies the effect for 6,000 ticks at amplifier 2.
     */
    private static void vegetarianBad(final LivingEntity maid, final ServerLevel level, final CompoundTag data, final long day) {
        final ServerPlayer owner = ownerPlayer(maid, level);
        if (owner != null && tryUseEventDay(data, day, K_VEG_BAD)) {
            owner.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 6_000, 1, true, true));
            owner.m_213846_(Component.m_237113_("你的女仆对你吃肉颇有微词").m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * Pulls whole food stacks out of nearby containers as dropped items until 256 items in total
     * have gone. Worked case: with five stacks of 64, the first four reach 256, both loops stop,
     * and the fifth stays put.
     */
    private static void spillFood(final LivingEntity maid, final ServerLevel level, final CompoundTag data, final long day) {
        if (!tryUseEventDay(data, day, K_PICKY_SPILL)) {
            return;
        }
        final RandomSource random = level.m_213780_();
        int spawnedStacks = 0;
        int totalItems = 0;
        for (final Container container : containersNear(maid, level, FOOD_RADIUS_CHUNKS, FOOD_RADIUS_BLOCKS)) {
            boolean changedContainer = false;
            for (int slot = 0; slot < container.m_6643_() && totalItems < SPILL_ITEM_CAP; slot++) {
                final ItemStack inSlot = container.m_8020_(slot);
                if (inSlot.m_41619_() || !inSlot.m_41614_()) {
                    continue;
                }
                // Asks for the smaller of the stack size and the remaining allowance, so the last
                // stack may come out only in part.
                final ItemStack part = container.m_7407_(slot, Math.min(inSlot.m_41613_(), SPILL_ITEM_CAP - totalItems));
                if (part.m_41619_()) {
                    continue;
                }
                // Each drop lands within 3 blocks of the maid on x and z and half a block above
                // her feet.
                final ItemEntity entity = new ItemEntity(level,
                        maid.m_20185_() + (random.m_188500_() - 0.5D) * 6.0D,
                        maid.m_20186_() + 0.5D,
                        maid.m_20189_() + (random.m_188500_() - 0.5D) * 6.0D,
                        part);
                // Sets a 60-tick pickup delay and a small random outward push with a fixed upward
                // part.
                entity.m_32010_(60);
                entity.m_20334_(random.m_188500_() - 0.5D, 0.2D, random.m_188500_() - 0.5D);
                level.m_7967_(entity);
                spawnedStacks++;
                totalItems += part.m_41613_();
                changedContainer = true;
            }
            if (changedContainer) {
                container.m_6596_();
            }
            if (totalItems >= SPILL_ITEM_CAP) {
                break;
            }
        }
        if (spawnedStacks > 0) {
            notifyOwner(maid, level, "你的女仆把储物箱里的食物翻了出来，撒了一地。", true);
        }
    }

    /**
     * Scans 33×17×33 blocks around the maid for door blocks that canMaidBreak allows, and destroys
     * them without drops, crediting the maid. The abs checks repeat the box's own horizontal
     * limits.
     */
    private static void breakDoors(final LivingEntity maid, final ServerLevel level) {
        final BlockPos center = maid.m_20183_();
        int broken = 0;
        for (final BlockPos pos : BlockPos.m_121940_(center.m_7918_(-DOOR_RADIUS_BLOCKS, -8, -DOOR_RADIUS_BLOCKS),
                center.m_7918_(DOOR_RADIUS_BLOCKS, 8, DOOR_RADIUS_BLOCKS))) {
            if (Math.abs(pos.m_123341_() - center.m_123341_()) > DOOR_RADIUS_BLOCKS
                    || Math.abs(pos.m_123343_() - center.m_123343_()) > DOOR_RADIUS_BLOCKS
                    || !level.m_46805_(pos)
                    || !(level.m_8055_(pos).m_60734_() instanceof DoorBlock)
                    || !PersonalityLogic.canMaidBreak(level, pos)) {
                continue;
            }
            if (level.m_46953_(pos, false, maid)) {
                broken++;
            }
        }
        if (broken > 0) {
            notifyOwner(maid, level, "你的女仆把附近的门都拆掉了！", true);
        }
    }

    /**
     * Makes up to five tries for an open spot within 12 blocks horizontally and 3 vertically. A
     * spot needs two empty blocks stacked, a sturdy upward face below, and raw light under 8. The
     * first monster created is placed centered on the block, finalized as a natural spawn and
     * added, and the method returns.
     */
    private static void spawnExtraMonster(final LivingEntity maid, final ServerLevel level) {
        if (level.m_45976_(Monster.class, maid.m_20191_().m_82400_(32.0D)).size() >= EXTRA_MONSTER_CAP) {
            return;
        }
        final RandomSource random = level.m_213780_();
        for (int attempt = 0; attempt < 5; attempt++) {
            final BlockPos pos = maid.m_20183_().m_7918_(random.m_188503_(25) - 12,
                    random.m_188503_(7) - 3, random.m_188503_(25) - 12);
            if (level.m_46805_(pos) && level.m_8055_(pos).m_60795_()
                    && level.m_8055_(pos.m_7494_()).m_60795_()
                    && level.m_8055_(pos.m_7495_()).m_60783_(level, pos, Direction.UP)
                    && level.m_46803_(pos) < 8) {
                final EntityType<?> type = EXTRA_MONSTERS[random.m_188503_(EXTRA_MONSTERS.length)];
                // If the chosen type yields nothing or no Monster, that try is spent without a
                // spawn.
                if (type.m_20615_(level) instanceof Monster monster) {
                    monster.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
                    monster.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
                    level.m_7967_(monster);
                    return;
                }
            }
        }
    }

    /**
     * Watches for a change of owner. The first owner seen is only recorded, and a stored value
     * that does not parse is replaced with the current owner. On a change, the record is updated
     * before the resentment check, so a change made at low resentment is never looked at again.
     */
    private static void checkSeverance(final LivingEntity maid, final MaidStats stats, final ServerLevel level,
                                       final CompoundTag data, final long day) {
        final UUID current = PersonalityLogic.ownerUuid(maid);
        final String recorded = data.m_128461_(KEY_LAST_OWNER);
        if (recorded.isEmpty()) {
            if (current != null) {
                data.m_128359_(KEY_LAST_OWNER, current.toString());
            }
            return;
        }
        final UUID previous;
        try {
            previous = UUID.fromString(recorded);
        } catch (IllegalArgumentException ignored) {
            data.m_128359_(KEY_LAST_OWNER, current == null ? "" : current.toString());
            return;
        }
        if (current == null || current.equals(previous)) {
            return;
        }
        data.m_128359_(KEY_LAST_OWNER, current.toString());
        if (stats.resentment < 60 || !tryUseEventDay(data, day, K_SEVERANCE)) {
            return;
        }
        int removed = 0;
        // A block radius of -1 turns off the distance filter, so every container in the 3×3 chunk
        // area counts. Half of each stack of the two listed item types is removed, rounded down.
        for (final Container container : containersNear(maid, level, FOOD_RADIUS_CHUNKS, -1)) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                final ItemStack stack = container.m_8020_(slot);
                if (stack.m_41619_() || !(stack.m_150930_(Items.f_42616_) || stack.m_150930_(Items.f_42415_))) {
                    continue;
                }
                final int remove = stack.m_41613_() / 2;
                if (remove > 0) {
                    stack.m_41774_(remove);
                    removed += remove;
                    if (stack.m_41619_()) {
                        container.m_6836_(slot, ItemStack.f_41583_);
                    }
                }
            }
            if (removed > 0) {
                container.m_6596_();
            }
        }
        // The new owner is told only when within 64 blocks of the maid, even if nothing was taken.
        // The former owner hears only when something was taken and that player is online.
        final Player newOwner = level.m_6443_(Player.class, maid.m_20191_().m_82400_(64.0D),
                        p -> current != null && p.m_20148_().equals(current) && !p.m_5833_())
                .stream().findFirst().orElse(null);
        if (newOwner != null) {
            newOwner.m_213846_(Component.m_237113_("你的女仆从附近的储物容器里顺走了一批绿宝石和钻石……")
                    .m_130940_(ChatFormatting.RED));
        }
        if (removed > 0) {
            notifyFormerOwner(level, previous, "你的前女仆离开时带走了你的一部分财产。");
        }
    }

    /**
     * Collects containers in loaded chunks around the maid; a negative block radius disables the horizontal distance check.
     */
    private static List<Container> containersNear(final LivingEntity maid, final ServerLevel level,
                                                  final int chunkRadius, final int blockRadius) {
        final List<Container> result = new ArrayList<>();
        final BlockPos center = maid.m_20183_();
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds down for
        // negative values: x = -1 gives chunk -1, and x = 17 gives chunk 1.
        final int minX = (center.m_123341_() >> 4) - chunkRadius;
        final int maxX = (center.m_123341_() >> 4) + chunkRadius;
        final int minZ = (center.m_123343_() >> 4) - chunkRadius;
        final int maxZ = (center.m_123343_() >> 4) + chunkRadius;

        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                // Chunks failing this level check are skipped before their block entities are
                // read.
                if (!level.m_7232_(chunkX, chunkZ)) {
                    continue;
                }
                for (final BlockEntity blockEntity : level.m_6325_(chunkX, chunkZ).m_62954_().values()) {
                    if (blockEntity instanceof Container container) {
                        if (blockRadius >= 0) {
                            final BlockPos pos = blockEntity.m_58899_();
                            if (Math.abs(pos.m_123341_() - center.m_123341_()) > blockRadius
                                    || Math.abs(pos.m_123343_() - center.m_123343_()) > blockRadius) {
                                continue;
                            }
                        }
                        result.add(container);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Allows an event once per day; the day is stored offset by one so that an absent tag never matches.
     */
    private static boolean tryUseEventDay(final CompoundTag data, final long day, final String key) {
        // Worked case: the first call on day 5 writes 6 and returns true; a second call on day 5
        // reads 6 and returns false; on day 6 it returns true again. The stamp is written as soon
        // as the call succeeds, so conditions that should not use up the day must be tested before
        // it in && chains.
        if (data.m_128454_(key) == day + 1L) {
            return false;
        }
        data.m_128356_(key, day + 1L);
        return true;
    }

    /**
     * Applies five deltas to stat indices 0 to 4 in the order of the parameters: loyalty, mood,
     * resentment, closeness, obsession.
     */
    private static void chg(final MaidStats stats, final int loyalty, final int mood, final int resentment,
                            final int closeness, final int obsession) {
        stats.add(0, loyalty);
        stats.add(1, mood);
        stats.add(2, resentment);
        stats.add(3, closeness);
        stats.add(4, obsession);
    }

    /**
     * Returns an empty list when the maid has no owner. Otherwise it lists owner matches in the
     * box around the maid, leaving out spectators.
     */
    private static List<ServerPlayer> ownerWithin(final LivingEntity maid, final ServerLevel level, final double radius) {
        final UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) {
            return List.of();
        }
        return level.m_6443_(ServerPlayer.class, maid.m_20191_().m_82400_(radius),
                player -> player.m_20148_().equals(owner) && !player.m_5833_());
    }

    /**
     * Leaves out the center entity itself, then keeps only maids that have the given personality.
     */
    private static List<LivingEntity> nearbyMaids(final ServerLevel level, final Entity center,
                                                   final double radius, final int personality) {
        return level.m_6443_(LivingEntity.class, center.m_20191_().m_82400_(radius),
                e -> e != center && MaidCompat.isMaid(e) && has(e, personality));
    }

    /**
     * Returns the single light value the level reports for that block.
     */
    private static int maxLight(final ServerLevel level, final BlockPos pos) {
        return level.m_46803_(pos);
    }

    private static boolean isBug(final LivingEntity entity) {
        return entity instanceof Spider || entity instanceof Silverfish
                || entity instanceof Endermite || entity instanceof Bee;
    }

    private static boolean isFlower(final ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof BlockItem blockItem
                && blockItem.m_40614_().m_49966_().m_204336_(BlockTags.f_13041_);
    }

    /**
     * A single listed item counts as high nutrition every time. For other food, the product of its
     * two food values times two must reach 8. Worked case: 6 × 0.8 × 2 = 9.6 passes, and 4 × 0.3 ×
     * 2 = 2.4 fails.
     */
    private static boolean isHighNutrition(final ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41614_()) {
            return false;
        }
        if (stack.m_150930_(Items.f_42502_)) {
            return true;
        }
        final FoodProperties food = PersonalityLogic.safeFoodProperties(stack);
        return food != null && food.m_38744_() * food.m_38745_() * 2.0F >= 8.0F;
    }

    /**
     * Needs food that isMeatFood accepts and a registry path that contains one of the listed
     * words. Raw meats whose paths have none of the words return false.
     */
    private static boolean isCookedMeat(final Level level, final ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41614_() || !PersonalityLogic.isMeatFood(level, stack)) {
            return false;
        }
        final ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (key == null) {
            return false;
        }
        final String path = key.m_135815_().toLowerCase(Locale.ROOT);
        return path.contains("cooked") || path.contains("smoked") || path.contains("steak")
                || path.contains("roast") || path.contains("grill");
    }

    /**
     * Returns false when the entity has no personality capability.
     */
    private static boolean has(final LivingEntity maid, final int personality) {
        return maid.getCapability(PersonalityCapabilities.PERSONALITY)
                .map(data -> PersonalityLogic.hasPersonality(data, personality))
                .orElse(false);
    }

    /**
     * Looks the owner up through the server's player list, not by an entity search in this level.
     * It returns null for an offline owner or a maid with no owner.
     */
    private static ServerPlayer ownerPlayer(final LivingEntity maid, final ServerLevel level) {
        final UUID owner = PersonalityLogic.ownerUuid(maid);
        return owner == null ? null : level.m_7654_().m_6846_().m_11259_(owner);
    }

    /**
     * Works on a copy so the caller's stack is left as it is. Whatever the inventory does not take
     * is dropped near the player.
     */
    private static void give(final Player player, final ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        final ItemStack copy = stack.m_41777_();
        player.m_150109_().m_36054_(copy);
        if (!copy.m_41619_()) {
            player.m_36176_(copy, false);
        }
    }

    /**
     * Sends the message only to an owner within 64 blocks of the maid in this level who is not a
     * spectator. Otherwise nothing is sent.
     */
    private static void notifyOwner(final LivingEntity maid, final ServerLevel level, final String message, final boolean red) {
        final UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) {
            return;
        }
        level.m_6443_(Player.class, maid.m_20191_().m_82400_(64.0D),
                        player -> player.m_20148_().equals(owner) && !player.m_5833_())
                .stream().findFirst().ifPresent(player -> sendText(player, message, red));
    }

    /**
     * Goes through every online player on the server and messages the first one whose UUID
     * matches. It does nothing for a null UUID or an offline former owner.
     */
    private static void notifyFormerOwner(final ServerLevel level, final UUID former, final String message) {
        if (former == null) {
            return;
        }
        for (final ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_20148_().equals(former)) {
                sendText(player, message, true);
                return;
            }
        }
    }

    private static void sendText(final Player player, final String message, final boolean red) {
        player.m_213846_(red ? Component.m_237113_(message).m_130940_(ChatFormatting.RED)
                : Component.m_237113_(message));
    }
}
