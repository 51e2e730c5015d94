/*
 * Runs the event rules for each maid personality. Server hooks and a per-tick routine check a
 * maid's stats, her surroundings and her owner. They then change stats, give items, apply effects,
 * alter nearby containers or blocks, and send chat messages. Everything that must last between
 * calls is kept in the maid's persistent data under the pd_ev_ keys. Most events fire at most once
 * per in-game day, because tryUseEventDay stores a day marker in a key for each event. onMaidTick
 * has to see a day change first: it settles the old day and stores the new one, and recordMeal
 * only counts meals once that day is stored.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds only static members. Any state that must survive between calls goes into the maid's
 * persistent CompoundTag, so each maid keeps her own event history.
 */
public final class PersonalityEventTable {
    /**
     * Last in-game day (dayTime / 24000) that onMaidTick handled. If this key is absent, the maid
     * has not ticked yet.
     */
    private static final String KEY_DAY = "pd_ev_day";
    /**
     * Meals counted by recordMeal for the current day. settleDay reads this count and resets it to
     * zero.
     */
    private static final String KEY_MEALS = "pd_ev_meals";
    /**
     * Consecutive settled days with zero meals for personality 3. Any day with a meal resets it to
     * zero.
     */
    private static final String KEY_STARVE_DAYS = "pd_ev_starve_days";
    /**
     * Owner UUID seen on the previous checkSeverance pass, stored as a string.
     */
    private static final String KEY_LAST_OWNER = "pd_ev_last_owner";
    /**
     * Compound keyed by BlockPos.asLong() as decimal text. Each entry holds whether that furnace's
     * output slot last held cooked meat.
     */
    private static final String KEY_FURN = "pd_ev_furn";

    /**
     * Most keys from here on hold day + 1 markers written by tryUseEventDay. The exceptions are
     * K_DARK_STUN (a game-time deadline), K_TSUND_BASE (a favorability baseline), K_TSUND_TASK (a
     * task name), K_TSUND_SKIP and K_MISCH_NEAR (flags), K_INF_INTERACT (a game time) and
     * K_LAZY_ACC (an idle tick counter).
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
     * A chunk radius of 1 covers the 3 by 3 chunks around the maid's chunk. The 16-block limit
     * then trims that to a square 33 blocks wide centred on her, and unloaded chunks are skipped.
     */
    private static final int FOOD_RADIUS_CHUNKS = 1;
    private static final int FOOD_RADIUS_BLOCKS = 16;
    /**
     * Total item count that spillFood may remove in one run, summed across all containers.
     */
    private static final int SPILL_ITEM_CAP = 256;
    private static final int DOOR_RADIUS_BLOCKS = 16;
    /**
     * 72000 ticks is one hour of real time at 20 ticks per second.
     */
    private static final long REAL_HOUR_TICKS = 72000L;
    /**
     * 6000 ticks is five real minutes at 20 ticks per second. lazyEvents adds 20 per call toward
     * it.
     */
    private static final int LAZY_IDLE_REQUIRED_TICKS = 6000;

    /**
     * spawnExtraMonster picks uniformly from these types. Each is a Monster subclass, so the
     * instanceof check there accepts every pick.
     */
    private static final EntityType<?>[] EXTRA_MONSTERS = {
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER, EntityType.CREEPER
    };
    /**
     * spawnExtraMonster does nothing once this many monsters are within 32 blocks of the maid.
     */
    private static final int EXTRA_MONSTER_CAP = 20;

    /**
     * Not instantiable; every member is static.
     */
    private PersonalityEventTable() {
    }

    /**
     * Counts a meal only when the stored day equals today. A meal is dropped before the first tick
     * has stored a day, and also between a day change and the tick that settles it, so it never
     * lands in the wrong day's tally.
     */
    public static void recordMeal(LivingEntity maid, ItemStack food) {
        if (!(maid.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = maid.getPersistentData();
        long today = level.getDayTime() / 24000L;
        if (TlmpTags.getLong(tag, KEY_DAY) != today) {
            return;
        }
        TlmpTags.putInt(tag, KEY_MEALS, TlmpTags.getInt(tag, KEY_MEALS) + 1);
        // Personality 3: the tenth and later meals of a day qualify, but the daily key lets the
        // stat change fire once. For example, meals 10, 11 and 12 on the same day give one change.
        if (has(maid, 3) && TlmpTags.getInt(tag, KEY_MEALS) >= 10 && tryUseEventDay(tag, today, K_GLUTTON_DAILY)) {
            MaidStatsStore.change(maid, 3, 4, -1, 1, 0);
        }
        // Personality 16 reacts to carrots and potatoes at most once per day, however many are
        // eaten.
        if (has(maid, 16) && (food.is(Items.CARROT) || food.is(Items.POTATO))
                && tryUseEventDay(tag, today, K_PICKY_CARROT)) {
            MaidStatsStore.change(maid, 0, -4, 2, -1, 0);
        }
    }

    /**
     * Per-tick driver. The first call only stores the day, so nothing settles on a maid's first
     * tick. On a day change, settleDay runs before KEY_DAY is updated, so it still reads the
     * finished day's meal count. The time argument sets each group's cadence (every 20, 40 or 100
     * ticks), while scheduledRewards runs on every call.
     */
    public static void onMaidTick(LivingEntity maid, MaidStats stats, ServerLevel level, long time) {
        CompoundTag tag = maid.getPersistentData();
        long day = level.getDayTime() / 24000L;
        if (!TlmpTags.contains(tag, KEY_DAY)) {
            TlmpTags.putLong(tag, KEY_DAY, day);
            return;
        }
        if (TlmpTags.getLong(tag, KEY_DAY) != day) {
            settleDay(maid, stats, tag, level, day);
            TlmpTags.putLong(tag, KEY_DAY, day);
        }

        // Time of day in ticks, 0 to 23999, used for the reward windows.
        long tod = level.getDayTime() % 24000L;
        boolean bound = EternalVow.isBound(maid);

        // This block raids containers, breaks doors, slows the maid, checks for an owner change
        // and spawns monsters. None of it runs while the maid is bound.
        if (!bound) {
            // halveFood and spillFood each check a daily key first, so these conditions can hold
            // on every tick without repeating the effect.
            if (has(maid, 3) && stats.mood <= 30 && stats.resentment >= 60) {
                halveFood(maid, level, tag, day);
            }
            if (has(maid, 16) && stats.mood <= 30 && stats.resentment >= 50) {
                spillFood(maid, level, tag, day);
            }
            if (has(maid, 4) && stats.mood <= 35 && tryUseEventDay(tag, day, K_MISCH_DOORS)) {
                breakDoors(maid, level);
            }
            // Slowness amplifier 2 (level III) for 6000 ticks, ambient and without particles, once
            // per day.
            if (has(maid, 18) && stats.closeness < 40 && stats.mood <= 20
                    && tryUseEventDay(tag, day, K_INF_BAD)) {
                maid.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 6000, 2, true, false));
                notifyOwnerKey(maid, level, "message.touhou_little_maid_personality.maid_dejected_self_blame", false);
            }
            if (has(maid, 17)) {
                checkSeverance(maid, stats, level, tag, day);
            }
            // Checked every 40 ticks at night. spawnExtraMonster has no daily key, so spawning
            // repeats until its monster cap is reached or the stats move out of range.
            if (has(maid, 14) && !level.isDay() && stats.closeness <= 25 && stats.mood <= 30 && time % 40L == 0L) {
                spawnExtraMonster(maid, level);
            }
        }

        // These handlers share the tag, so their order matters for K_TSUND_SKIP. A skip set by
        // bugEvents is seen by tsundereEvents in the same pass. A skip set by lazyEvents waits
        // until the next pass.
        if (time % 20L == 0L) {
            darkEvents(maid, stats, level, tag, day, time);
            bugEvents(maid, stats, level, tag, day);
            mischiefEvents(maid, stats, level, tag, day);
            tsundereEvents(maid, stats, level, tag, day);
            lazyEvents(maid, stats, level, tag, day, time);
            inferiorEvents(maid, stats, level, tag, day, time);
        }
        // Inventory-counting events run every 100 ticks.
        if (time % 100L == 0L) {
            greedyEvents(maid, stats, tag, day);
            carnivoreEvents(maid, stats, level, tag, day);
        }
        // The furnace scan runs only for personality 11 or 12, and watchFurnaces thins it further
        // for each maid.
        if (time % 40L == 0L && (has(maid, 11) || has(maid, 12))) {
            watchFurnaces(maid, stats, level, tag, day);
        }

        scheduledRewards(maid, stats, level, tag, day, tod);
    }

    /**
     * Closes out the previous day. Only one settlement happens per detected change, so several
     * days passing between two ticks are settled as one day.
     */
    private static void settleDay(LivingEntity maid, MaidStats stats, CompoundTag tag, ServerLevel level, long newDay) {
        int meals = TlmpTags.getInt(tag, KEY_MEALS);
        TlmpTags.putInt(tag, KEY_MEALS, 0);

        if (has(maid, 3)) {
            // A day with no meals calls chg with closeness -2, mood -3, resentment +3 and
            // obsession +3, and the streak grows. For example, the third meal-less day in a row
            // reaches 3 and triggers halveFood unless the maid is bound.
            if (meals == 0) {
                chg(stats, -2, -3, 3, 0, 3);
                int days = TlmpTags.getInt(tag, KEY_STARVE_DAYS) + 1;
                TlmpTags.putInt(tag, KEY_STARVE_DAYS, days);
                if (days >= 3 && !EternalVow.isBound(maid)) {
                    halveFood(maid, level, tag, newDay);
                }
            } else {
                TlmpTags.putInt(tag, KEY_STARVE_DAYS, 0);
            }
        }

        // Resets the K_TSUND_BASE baseline each new day, so tsundereEvents counts favorability
        // gains from a fresh starting point.
        if (has(maid, 13)) {
            TlmpTags.putInt(tag, K_TSUND_BASE, PersonalityLogic.getFavorability(maid));
        }
    }

    /**
     * Morning gifts for the given player. Each block checks its stats and MaidGoodTriggers.ready
     * before tryUseEventDay, so a failed check leaves that day's slot unused.
     * MaidGoodTriggers.start is called only after an event has actually fired.
     */
    public static void morningReward(LivingEntity maid, MaidStats stats, ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = maid.getPersistentData();
        long day = level.getDayTime() / 24000L;

        if (has(maid, 3) && stats.mood >= 60 && stats.resentment <= 40 && MaidGoodTriggers.ready(maid, level)
                && tryUseEventDay(tag, day, K_GLUTTON_MORNING)) {
            MaidGoodTriggers.start(maid, level);
            // nextInt(3) gives 0, 1 or 2, so each of the three gifts has a one-in-three chance.
            ItemStack gift = switch (level.random.nextInt(3)) {
                case 0 -> new ItemStack(Items.BREAD, 8);
                case 1 -> new ItemStack(Items.COOKED_BEEF, 4);
                default -> new ItemStack(Items.GOLDEN_CARROT, 5);
            };
            give(player, gift);
        }

        if (has(maid, 12) && stats.mood >= 70 && stats.resentment <= 40 && MaidGoodTriggers.ready(maid, level)
                && tryUseEventDay(tag, day, K_VEG_MORNING)) {
            MaidGoodTriggers.start(maid, level);
            give(player, new ItemStack(Items.GOLDEN_APPLE, 2));
        }

        if (has(maid, 16) && stats.mood >= 70 && MaidGoodTriggers.ready(maid, level)
                && tryUseEventDay(tag, day, K_PICKY_MORNING)) {
            MaidGoodTriggers.start(maid, level);
            give(player, new ItemStack(Items.GOLDEN_APPLE, 1));
            give(player, new ItemStack(Items.CAKE, 1));
        }

        if (has(maid, 17) && stats.mood >= 65 && stats.closeness >= 70 && MaidGoodTriggers.ready(maid, level)
                && tryUseEventDay(tag, day, K_GREEDY_MORNING)) {
            MaidGoodTriggers.start(maid, level);
            give(player, new ItemStack(Items.EMERALD, 2));
            give(player, new ItemStack(Items.GOLD_INGOT, 3));
        }

        if (has(maid, 4) && stats.mood >= 65 && stats.closeness >= 65 && MaidGoodTriggers.ready(maid, level)
                && tryUseEventDay(tag, day, K_MISCH_SUPPLY)) {
            MaidGoodTriggers.start(maid, level);
            // Four outcomes, each with chance 1/4. The eight cookies come with every outcome.
            ItemStack supply = switch (level.random.nextInt(4)) {
                case 0 -> new ItemStack(Items.IRON_INGOT, 8);
                case 1 -> new ItemStack(Items.GOLD_INGOT, 2);
                case 2 -> new ItemStack(Items.DIAMOND, 1);
                default -> new ItemStack(Items.EMERALD, 4);
            };
            give(player, supply);
            give(player, new ItemStack(Items.COOKIE, 8));
        }
    }

    /**
     * Reacts only to non-meat food the player finishes. Each personality-12 maid within 5 blocks
     * that this player owns gets its stat change once per day.
     */
    public static void onPlayerFoodFinish(ServerPlayer player, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level) || player.isSpectator() || stack.isEmpty()
                || !stack.has(DataComponents.FOOD)) {
            return;
        }
        if (PersonalityLogic.isMeatFood(level, stack)) {
            return;
        }
        long day = level.getDayTime() / 24000L;
        for (LivingEntity maid : nearbyMaids(level, player, 5.0, 12)) {
            if (!MaidCompat.isOwner(maid, player)) {
                continue;
            }
            if (tryUseEventDay(maid.getPersistentData(), day, K_VEG_DAILY)) {
                MaidStatsStore.change(maid, 2, 3, -1, 0, 0);
            }
        }
    }

    /**
     * Killing a Bee runs both branches, because Bee is an Animal and also counts in isBug.
     */
    public static void onOwnerKill(ServerPlayer player, LivingEntity victim) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        long day = level.getDayTime() / 24000L;
        if (victim instanceof Animal) {
            for (LivingEntity maid : nearbyMaids(level, victim, 8.0, 12)) {
                if (!MaidCompat.isOwner(maid, player)) {
                    continue;
                }
                if (tryUseEventDay(maid.getPersistentData(), day, K_VEG_KILL)) {
                    MaidStatsStore.change(maid, 0, -4, 2, -2, 0);
                }
            }
        }
        // Personality 15 maids within 10 blocks of the victim get a daily stat change. A separate
        // daily key governs the gift, which needs mood 65 and MaidGoodTriggers.ready.
        if (isBug(victim)) {
            for (LivingEntity maid : nearbyMaids(level, victim, 10.0, 15)) {
                if (!MaidCompat.isOwner(maid, player)) {
                    continue;
                }
                CompoundTag tag = maid.getPersistentData();
                if (tryUseEventDay(tag, day, K_BUG_KILL)) {
                    MaidStatsStore.change(maid, 0, 4, -1, 1, 0);
                }
                MaidStats stats = MaidStatsStore.get(maid);
                if (stats.mood >= 65 && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(tag, day, K_BUG_GIFT)) {
                    MaidGoodTriggers.start(maid, level);
                    give(player, new ItemStack(Items.STRING, 16));
                    give(player, new ItemStack(Items.HONEY_BOTTLE, 2));
                    player.sendSystemMessage(Component.translatable(
                            "message.touhou_little_maid_personality.bug_extermination_thank_you_gift"));
                }
            }
        }
    }

    /**
     * Lets the first qualifying personality-11 maid within 8 blocks take one item from the
     * player's food stack. Each maid can do this at most once per day, and only while her mood is
     * 30 or lower. Returns true as soon as one item is taken; the given stack is shrunk in place.
     */
    public static boolean tryStealFood(ServerPlayer player, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level) || player.isSpectator() || stack.isEmpty()
                || !stack.has(DataComponents.FOOD)) {
            return false;
        }
        long day = level.getDayTime() / 24000L;
        for (LivingEntity maid : nearbyMaids(level, player, 8.0, 11)) {
            if (!MaidCompat.isOwner(maid, player)) {
                continue;
            }
            MaidStats stats = MaidStatsStore.get(maid);
            CompoundTag tag = maid.getPersistentData();
            if (stats.mood <= 30 && tryUseEventDay(tag, day, K_CARN_STEAL)) {
                // The copy is taken before shrink, so the stolen item keeps the original's
                // components. If the maid's inventory rejects it, it is dropped at the maid's
                // position.
                ItemStack stolen = stack.copyWithCount(1);
                stack.shrink(1);
                if (!PersonalityLogic.insertIntoMaidInventory(maid, stolen)) {
                    maid.spawnAtLocation(stolen);
                }
                player.sendSystemMessage(Component.translatable(
                        "message.touhou_little_maid_personality.maid_snatches_food").withStyle(ChatFormatting.RED));
                return true;
            }
        }
        return false;
    }

    /**
     * Only the owner's interactions count. Each one refreshes the timestamp that inferiorEvents
     * measures from, even with an empty hand.
     */
    public static void onOwnerInteract(ServerPlayer player, LivingEntity maid, ItemStack held) {
        if (!MaidCompat.isOwner(maid, player)) {
            return;
        }
        recordInteraction(maid);
        long day = maid.level().getDayTime() / 24000L;
        CompoundTag tag = maid.getPersistentData();
        // Flower and high-nutrition reactions each have their own daily key, so holding a
        // flowering food-free item and food in turn can trigger both on one day.
        if (has(maid, 18) && isFlower(held) && tryUseEventDay(tag, day, K_INF_FLOWER)) {
            MaidStatsStore.change(maid, 2, 5, -1, 0, 0);
            player.sendSystemMessage(Component.translatable(
                    "message.touhou_little_maid_personality.maid_blushes_at_flower"));
        }
        if (has(maid, 16) && isHighNutrition(held) && tryUseEventDay(tag, day, K_PICKY_GOOD)) {
            MaidStatsStore.change(maid, 2, 4, -1, 0, 0);
        }
    }

    /**
     * Every player's hit is handled, but only the owner's hit refreshes the interaction timestamp.
     * The personality-5 penalty applies whoever hit her, once per day.
     */
    public static void onMaidAttacked(LivingEntity maid, Player attacker) {
        if (!(maid.level() instanceof ServerLevel level)) {
            return;
        }
        if (MaidCompat.isOwner(maid, attacker)) {
            recordInteraction(maid);
        }
        long day = level.getDayTime() / 24000L;
        if (has(maid, 5) && tryUseEventDay(maid.getPersistentData(), day, K_LAZY_HIT)) {
            MaidStatsStore.change(maid, -2, -5, 3, 0, 0);
        }
    }

    /**
     * Only the owner's projectiles count; personality 4 gets its stat change once per day.
     */
    public static void onProjectileHitMaid(LivingEntity maid, Player thrower) {
        if (!(maid.level() instanceof ServerLevel level)) {
            return;
        }
        if (!MaidCompat.isOwner(maid, thrower)) {
            return;
        }
        long day = level.getDayTime() / 24000L;
        if (has(maid, 4) && tryUseEventDay(maid.getPersistentData(), day, K_MISCH_PROJ)) {
            MaidStatsStore.change(maid, 2, -3, 1, 0, 0);
        }
    }

    /**
     * For each personality-13 maid within 12 blocks of the hurt owner, once per day: a stat
     * change, then knockback of strength 5 pushing nearby monsters away from the player, then a
     * notice to the owner.
     */
    public static void onOwnerHurt(ServerPlayer player, DamageSource source) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        long day = level.getDayTime() / 24000L;
        for (LivingEntity maid : nearbyMaids(level, player, 12.0, 13)) {
            if (!MaidCompat.isOwner(maid, player)) {
                continue;
            }
            if (!tryUseEventDay(maid.getPersistentData(), day, K_TSUND_HURT)) {
                continue;
            }
            MaidStatsStore.change(maid, 0, -2, 0, 1, 2);
            Entity direct = source.getDirectEntity();
            // Takes every Monster within 8 blocks of the player except the direct damage source
            // and the maid. The direct source is handled separately below, so it is knocked back
            // only once.
            List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(8.0),
                    entity -> entity instanceof Monster && entity != direct && entity != maid);
            for (LivingEntity foe : foes) {
                foe.knockback(5.0, player.getX() - foe.getX(), player.getZ() - foe.getZ());
            }
            // Also covers attackers that are not Monsters. Damage the player dealt to itself is
            // excluded.
            if (direct instanceof LivingEntity attacker && attacker != player) {
                attacker.knockback(5.0, player.getX() - attacker.getX(), player.getZ() - attacker.getZ());
            }
            notifyOwnerKey(maid, level, "message.touhou_little_maid_personality.maid_blasts_enemies_away", false);
        }
    }

    /**
     * Runs every 20 ticks. A food level of 10 or less out of 20 counts as hungry, and combined
     * light under 8 counts as dark. When neither holds, the maid search is skipped.
     */
    public static void onPlayerTick(ServerPlayer player, ServerLevel level, long time) {
        if (time % 20L != 0L || player.isSpectator()) {
            return;
        }
        boolean hungry = player.getFoodData().getFoodLevel() <= 10;
        boolean dark = maxLight(level, player.blockPosition()) < 8;
        if (!hungry && !dark) {
            return;
        }
        long day = level.getDayTime() / 24000L;
        // All maids within 16 blocks are fetched first. Owner and personality are checked inside
        // the loop because the two events need different personalities.
        for (LivingEntity maid : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(16.0),
                MaidCompat::isMaid)) {
            if (!MaidCompat.isOwner(maid, player)) {
                continue;
            }
            MaidStats stats = MaidStatsStore.get(maid);
            CompoundTag tag = maid.getPersistentData();
            if (hungry && has(maid, 11) && stats.mood >= 60 && MaidGoodTriggers.ready(maid, level)
                    && tryUseEventDay(tag, day, K_CARN_HUNGRY)) {
                MaidGoodTriggers.start(maid, level);
                give(player, new ItemStack(Items.COOKED_BEEF, 6));
                player.sendSystemMessage(Component.translatable(
                        "message.touhou_little_maid_personality.tsundere_steak_shove"));
            }
            if (dark && has(maid, 14) && stats.loyalty >= 50 && MaidGoodTriggers.ready(maid, level)
                    && tryUseEventDay(tag, day, K_DARK_TORCH)) {
                MaidGoodTriggers.start(maid, level);
                give(player, new ItemStack(Items.TORCH, 64));
                player.sendSystemMessage(Component.translatable(
                        "message.touhou_little_maid_personality.shy_torch_handoff"));
            }
        }
    }

    /**
     * Stores game time. inferiorEvents treats a value of 0 as never stored.
     */
    public static void recordInteraction(LivingEntity maid) {
        TlmpTags.putLong(maid.getPersistentData(), K_INF_INTERACT, maid.level().getGameTime());
    }

    /**
     * Personality 14. Before the stored stun deadline, the maid gets Slowness amplifier 4 for 40
     * ticks and her navigation stops. Because this is reapplied on every 20-tick call, the
     * slowness covers the whole stun without gaps.
     */
    private static void darkEvents(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day, long time) {
        if (!has(maid, 14)) {
            return;
        }
        int light = maxLight(level, maid.blockPosition());
        if (time < TlmpTags.getLong(tag, K_DARK_STUN)) {
            maid.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 4, true, false));
            if (maid instanceof Mob mob && !maid.isSleeping()) {
                mob.getNavigation().stop();
            }
        }
        // Light 7 triggers neither the night bonus (8 or more) nor the panic (6 or less).
        if (!level.isDay() && light >= 8 && tryUseEventDay(tag, day, K_DARK_BRIGHT)) {
            chg(stats, 1, 3, -1, 0, 0);
        }
        if (light <= 6 && tryUseEventDay(tag, day, K_DARK_PANIC)) {
            chg(stats, 0, -5, 2, -1, 0);
            // A panic starts a stun of 300 ticks (15 seconds), counted from this call's time.
            TlmpTags.putLong(tag, K_DARK_STUN, time + 300L);
        }
    }

    private static void bugEvents(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day) {
        if (!has(maid, 15)) {
            return;
        }
        // Any bug (as isBug defines it) within 3 blocks costs mood once per day.
        List<LivingEntity> bugs = level.getEntitiesOfClass(LivingEntity.class, maid.getBoundingBox().inflate(3.0),
                PersonalityEventTable::isBug);
        if (!bugs.isEmpty() && tryUseEventDay(tag, day, K_BUG_NEAR)) {
            chg(stats, -1, -4, 1, 0, 0);
        }
        if (stats.mood <= 30) {
            List<LivingEntity> spiders = level.getEntitiesOfClass(LivingEntity.class, maid.getBoundingBox().inflate(8.0),
                    entity -> entity instanceof Spider);
            if (!spiders.isEmpty() && tryUseEventDay(tag, day, K_BUG_SPIDER)) {
                TlmpTags.putBoolean(tag, K_TSUND_SKIP, true);
                PersonalityLogic.forceIdleMode(maid);
                ServerPlayer owner = ownerPlayer(maid, level);
                if (owner != null) {
                    owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 2400, 0, true, true));
                    owner.sendSystemMessage(Component.translatable(
                            "message.touhou_little_maid_personality.spider_scared_maid_truce")
                            .withStyle(ChatFormatting.RED));
                }
            }
        }
    }

    /**
     * Personality 4. The stored flag turns the 2-block test into an edge trigger. The prank can
     * fire only on the call where the owner moves from outside to inside 2 blocks, at most once
     * per day. Staying close does nothing more.
     */
    private static void mischiefEvents(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day) {
        if (!has(maid, 4)) {
            return;
        }
        boolean near = !ownerWithin(maid, level, 2.0).isEmpty();
        boolean was = TlmpTags.getBoolean(tag, K_MISCH_NEAR);
        // The flag is saved before the prank check, so it keeps tracking proximity even after the
        // daily slot is used.
        TlmpTags.putBoolean(tag, K_MISCH_NEAR, near);
        if (near && !was && tryUseEventDay(tag, day, K_MISCH_PRANK)) {
            chg(stats, 1, 4, 0, 0, 1);
            // Blindness for 40 ticks goes to the first matching owner found within 4 blocks.
            ownerWithin(maid, level, 4.0).stream().findFirst().ifPresent(player ->
                    player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, true, true)));
        }
    }

    /**
     * Personality 13. Favorability is compared with a baseline. A drop moves the baseline down. A
     * rise of 5 or more fires once per day and moves the baseline up. For example, with baseline
     * 20, a reading of 23 changes nothing, 25 fires and sets the baseline to 25, and a fall to 18
     * makes 18 the baseline.
     */
    private static void tsundereEvents(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day) {
        if (!has(maid, 13)) {
            return;
        }
        int current = PersonalityLogic.getFavorability(maid);
        if (!TlmpTags.contains(tag, K_TSUND_BASE)) {
            TlmpTags.putInt(tag, K_TSUND_BASE, current);
        } else if (current < TlmpTags.getInt(tag, K_TSUND_BASE)) {
            TlmpTags.putInt(tag, K_TSUND_BASE, current);
        } else if (current - TlmpTags.getInt(tag, K_TSUND_BASE) >= 5 && tryUseEventDay(tag, day, K_TSUND_FAVOR)) {
            chg(stats, 2, 4, 0, 0, 1);
            TlmpTags.putInt(tag, K_TSUND_BASE, current);
        }

        // Task reverting runs only while obsession is 20 or less.
        if (stats.obsession > 20) {
            return;
        }
        Object task = PersonalityLogic.getTaskObject(maid);
        if (task == null) {
            return;
        }
        String name = PersonalityLogic.taskName(task);
        // A skip flag left by a forced mode change makes this pass take the new task as the
        // reference without reacting.
        if (TlmpTags.getBoolean(tag, K_TSUND_SKIP)) {
            TlmpTags.putBoolean(tag, K_TSUND_SKIP, false);
            TlmpTags.putString(tag, K_TSUND_TASK, name);
            return;
        }
        String previous = TlmpTags.getString(tag, K_TSUND_TASK);
        // On first sighting, only the task name is recorded.
        if (previous.isEmpty()) {
            TlmpTags.putString(tag, K_TSUND_TASK, name);
            return;
        }
        if (previous.equals(name)) {
            return;
        }
        // A task change made while the owner is within 16 blocks is undone once per day, by
        // looking the old task up by name. If the lookup fails, the new task is accepted instead.
        // Changes made without the owner nearby, or after the daily slot is used, are simply
        // accepted.
        if (!ownerWithin(maid, level, 16.0).isEmpty() && tryUseEventDay(tag, day, K_TSUND_MODE)) {
            Object previousTask = PersonalityLogic.findTaskByName(previous);
            if (previousTask != null) {
                PersonalityLogic.setTaskObject(maid, previousTask);
                TlmpTags.putString(tag, K_TSUND_TASK, previous);
            } else {
                TlmpTags.putString(tag, K_TSUND_TASK, name);
            }
            notifyOwnerKey(maid, level, "message.touhou_little_maid_personality.maid_snatches_work_tag", true);
        } else {
            TlmpTags.putString(tag, K_TSUND_TASK, name);
        }
    }

    /**
     * Personality 5.
     */
    private static void lazyEvents(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day, long time) {
        if (!has(maid, 5)) {
            return;
        }
        boolean idle = PersonalityLogic.isIdleMode(maid);
        // Called every 20 ticks, so each call adds 20 idle ticks, and 300 daytime idle calls in a
        // row reach 6000. Night or leaving idle resets the count. If the daily slot is already
        // used, the count keeps growing with no reward.
        if (level.isDay() && idle) {
            int accrued = TlmpTags.getInt(tag, K_LAZY_ACC) + 20;
            if (accrued >= LAZY_IDLE_REQUIRED_TICKS && tryUseEventDay(tag, day, K_LAZY_DAILY)) {
                chg(stats, 0, 3, -1, 0, 1);
                accrued = 0;
            }
            TlmpTags.putInt(tag, K_LAZY_ACC, accrued);
        } else {
            TlmpTags.putInt(tag, K_LAZY_ACC, 0);
        }
        // Once per day at mood 30 or lower, the maid is forced idle by day or back to work by
        // night. The skip flag is set even when no switch happens, and tsundereEvents adopts the
        // current task on its next pass.
        if (stats.mood <= 30 && tryUseEventDay(tag, day, K_LAZY_SWAP)) {
            TlmpTags.putBoolean(tag, K_TSUND_SKIP, true);
            if (level.isDay()) {
                if (!idle) {
                    PersonalityLogic.forceIdleMode(maid);
                }
            } else if (idle) {
                PersonalityLogic.forceWorkMode(maid);
            }
        }
    }

    /**
     * Personality 18. This is checked only on ticks divisible by 100, although it is called every
     * 20.
     */
    private static void inferiorEvents(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day, long time) {
        if (!has(maid, 18) || time % 100L != 0L) {
            return;
        }
        long last = TlmpTags.getLong(tag, K_INF_INTERACT);
        // A zero stamp means no interaction was ever recorded. The current time is stored so the
        // hour is counted from now.
        if (last == 0L) {
            TlmpTags.putLong(tag, K_INF_INTERACT, time);
            return;
        }
        // An hour of real time (72000 ticks) must have passed since the last stamp.
        if (time - last < REAL_HOUR_TICKS) {
            return;
        }
        // If the owner is absent, the timer restarts, so time spent apart does not count toward
        // the penalty.
        if (ownerWithin(maid, level, 16.0).isEmpty()) {
            TlmpTags.putLong(tag, K_INF_INTERACT, time);
            return;
        }
        // The stamp is reset after firing, so the next penalty needs another full hour and a new
        // day.
        if (tryUseEventDay(tag, day, K_INF_IDLE)) {
            chg(stats, 0, -4, 2, 0, 1);
            TlmpTags.putLong(tag, K_INF_INTERACT, time);
            notifyOwnerKey(maid, level, "message.touhou_little_maid_personality.maid_gloomy_thinks_disliked", false);
        }
    }

    /**
     * Personality 17, every 100 ticks. A count above 32 of gold ingots, raw gold and gold ores
     * gives a daily mood gain. A zero count of those plus emeralds and diamonds gives a daily
     * penalty.
     */
    private static void greedyEvents(LivingEntity maid, MaidStats stats, CompoundTag tag, long day) {
        if (!has(maid, 17)) {
            return;
        }
        int gold = PersonalityLogic.countInventoryItems(maid, stack -> stack.is(Items.GOLD_INGOT)
                || stack.is(Items.RAW_GOLD) || stack.is(Items.GOLD_ORE) || stack.is(Items.DEEPSLATE_GOLD_ORE));
        if (gold > 32 && tryUseEventDay(tag, day, K_GREEDY_FULL)) {
            chg(stats, 0, 3, -1, 0, 1);
        }
        boolean broke = PersonalityLogic.countInventoryItems(maid, stack -> stack.is(Items.EMERALD)
                || stack.is(Items.DIAMOND) || stack.is(Items.GOLD_INGOT) || stack.is(Items.RAW_GOLD)
                || stack.is(Items.GOLD_ORE) || stack.is(Items.DEEPSLATE_GOLD_ORE)) == 0;
        if (broke && tryUseEventDay(tag, day, K_GREEDY_EMPTY)) {
            chg(stats, 0, -4, 1, -1, 0);
        }
    }

    /**
     * Personality 11: a count above 64 of food items that isMeatFood rejects brings a daily stat
     * penalty.
     */
    private static void carnivoreEvents(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day) {
        if (!has(maid, 11)) {
            return;
        }
        int plants = PersonalityLogic.countInventoryItems(maid, stack -> stack.has(DataComponents.FOOD)
                && !PersonalityLogic.isMeatFood(level, stack));
        if (plants > 64 && tryUseEventDay(tag, day, K_CARN_PLANTS)) {
            chg(stats, -1, -4, 3, 0, 0);
        }
    }

    /**
     * Compares every furnace within 8 blocks horizontally and 6 vertically against the saved
     * record and reacts to each change in whether slot 2 holds cooked meat. A new furnace reads as
     * false in the record, so one already holding cooked meat counts as a change on first sight.
     * Taking the meat out also counts.
     */
    private static void watchFurnaces(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day) {
        // Adding the entity id staggers maids, so each one scans on one quotient value in five.
        // For example, with id 7 the scan runs when gameTime / 40 is 3, 8, 13 and so on.
        if ((level.getGameTime() / 40L + maid.getId()) % 5L != 0L) {
            return;
        }
        CompoundTag record = TlmpTags.getCompound(tag, KEY_FURN);
        boolean dirty = false;
        BlockPos base = maid.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-8, -6, -8), base.offset(8, 6, 8))) {
            String key = String.valueOf(pos.asLong());
            // Positions in unloaded chunks are skipped without touching their record entry.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
                // Guards containers with fewer than three slots; vanilla furnaces hold input, fuel
                // and result in slots 0, 1 and 2.
                boolean now = isCookedMeat(level, furnace.getContainerSize() > 2 ? furnace.getItem(2) : ItemStack.EMPTY);
                boolean was = record.getBoolean(key);
                if (was != now) {
                    record.putBoolean(key, now);
                    dirty = true;
                    // Personality 11 gains once per day. For personality 12 at mood 25 or less and
                    // resentment 40 or more, vegetarianBad runs, and it has its own daily key.
                    if (has(maid, 11) && tryUseEventDay(tag, day, K_CARN_DAILY)) {
                        chg(stats, 1, 3, -1, 1, 0);
                    }
                    if (has(maid, 12) && stats.mood <= 25 && stats.resentment >= 40) {
                        vegetarianBad(maid, level, tag, day);
                    }
                }
            } else if (record.contains(key)) {
                record.remove(key);
                dirty = true;
            }
        }
        BlockPos min = base.offset(-8, -6, -8);
        BlockPos max = base.offset(8, 6, 8);
        // This second pass prunes entries outside the current scan box, which moves with the maid.
        // The key set is copied because entries are removed during the loop. A key that does not
        // parse becomes position 0, 0, 0 and is pruned unless that point lies inside the box.
        for (String key : new ArrayList<>(record.getAllKeys())) {
            long packed;
            try {
                packed = Long.parseLong(key);
            } catch (NumberFormatException e) {
                packed = 0L;
            }
            BlockPos pos = BlockPos.of(packed);
            if (pos.getX() < min.getX() || pos.getX() > max.getX()
                    || pos.getY() < min.getY() || pos.getY() > max.getY()
                    || pos.getZ() < min.getZ() || pos.getZ() > max.getZ()) {
                record.remove(key);
                dirty = true;
            }
        }
        // The record is written back only when an entry changed.
        if (dirty) {
            TlmpTags.putCompound(tag, KEY_FURN, record);
        }
    }

    /**
     * Runs on every tick. Each window is 20 ticks wide, and the daily key keeps each reward to one
     * per day. Day time 6000 is noon and 18000 is midnight. The owner is looked up across the
     * whole server, so the gifts reach them in any dimension.
     */
    private static void scheduledRewards(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day, long tod) {
        if (tod >= 6000L && tod < 6020L && has(maid, 18) && stats.closeness >= 80) {
            ServerPlayer owner = ownerPlayer(maid, level);
            if (owner != null && tryUseEventDay(tag, day, K_INF_NOON)) {
                give(owner, new ItemStack(Items.PAINTING, 2));
                give(owner, new ItemStack(Items.FIREWORK_ROCKET, 8));
                owner.sendSystemMessage(Component.translatable(
                        "message.touhou_little_maid_personality.painting_fireworks_celebrate_day"));
            }
        }
        if (tod >= 12000L && tod < 12020L && has(maid, 13) && stats.closeness >= 80 && stats.obsession >= 40) {
            ServerPlayer owner = ownerPlayer(maid, level);
            if (owner != null && tryUseEventDay(tag, day, K_TSUND_COOKIE)) {
                give(owner, new ItemStack(Items.COOKIE, 8));
                owner.sendSystemMessage(Component.translatable(
                        "message.touhou_little_maid_personality.tsundere_cookie_shove"));
            }
        }
        if (tod >= 18000L && tod < 18020L && has(maid, 5) && stats.mood >= 60 && stats.loyalty >= 70) {
            ServerPlayer owner = ownerPlayer(maid, level);
            if (owner != null && tryUseEventDay(tag, day, K_LAZY_MIDNIGHT)) {
                give(owner, new ItemStack(Items.DIAMOND, 1));
                owner.sendSystemMessage(Component.translatable(
                        "message.touhou_little_maid_personality.midnight_diamond_slip"));
            }
        }
    }

    /**
     * Runs at most once per day; its key is used up even if nothing is found. Each food stack in
     * reach loses half its count rounded down: 7 becomes 4, 2 becomes 1, and a single item is left
     * alone.
     */
    private static void halveFood(LivingEntity maid, ServerLevel level, CompoundTag tag, long day) {
        if (!tryUseEventDay(tag, day, K_GLUTTON_TROUBLE)) {
            return;
        }
        int removed = 0;
        for (Container container : containersNear(maid, level, FOOD_RADIUS_CHUNKS, FOOD_RADIUS_BLOCKS)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) {
                    continue;
                }
                int taken = stack.getCount() / 2;
                if (taken <= 0) {
                    continue;
                }
                stack.shrink(taken);
                removed += taken;
                // An emptied slot is set to ItemStack.EMPTY explicitly.
                if (stack.isEmpty()) {
                    container.setItem(slot, ItemStack.EMPTY);
                }
            }
            if (removed > 0) {
                container.setChanged();
            }
        }
        // The owner is told only if at least one item was removed.
        if (removed > 0) {
            notifyOwnerKey(maid, level, "message.touhou_little_maid_personality.maid_ate_something", true);
        }
    }

    /**
     * Gives the owner Mining Fatigue amplifier 1 for 6000 ticks, once per day, and only while the
     * owner is online.
     */
    private static void vegetarianBad(LivingEntity maid, ServerLevel level, CompoundTag tag, long day) {
        ServerPlayer owner = ownerPlayer(maid, level);
        if (owner != null && tryUseEventDay(tag, day, K_VEG_BAD)) {
            owner.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 6000, 1, true, true));
            owner.sendSystemMessage(Component.translatable(
                    "message.touhou_little_maid_personality.maid_disapproves_meat")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Unlike halveFood, takes whole food stacks out and scatters them as item entities up to 3
     * blocks from the maid on X and Z. It stops after 256 items in total; for example, with five
     * stacks of 64, four are taken and the fifth stays.
     */
    private static void spillFood(LivingEntity maid, ServerLevel level, CompoundTag tag, long day) {
        if (!tryUseEventDay(tag, day, K_PICKY_SPILL)) {
            return;
        }
        RandomSource random = level.getRandom();
        int spilled = 0;
        int spilledItems = 0;
        for (Container container : containersNear(maid, level, FOOD_RADIUS_CHUNKS, FOOD_RADIUS_BLOCKS)) {
            boolean changed = false;
            for (int slot = 0; slot < container.getContainerSize() && spilledItems < SPILL_ITEM_CAP; slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) {
                    continue;
                }
                // The last stack may be taken only in part: with 230 items already spilled, a
                // stack of 64 gives up only 26.
                int take = Math.min(stack.getCount(), SPILL_ITEM_CAP - spilledItems);
                ItemStack taken = container.removeItem(slot, take);
                if (taken.isEmpty()) {
                    continue;
                }
                ItemEntity drop = new ItemEntity(level,
                        maid.getX() + (random.nextDouble() - 0.5) * 6.0,
                        maid.getY() + 0.5,
                        maid.getZ() + (random.nextDouble() - 0.5) * 6.0,
                        taken);
                // A pickup delay of 60 ticks keeps the food on the ground for three seconds. The
                // random velocity spreads the drops outward.
                drop.setPickUpDelay(60);
                drop.setDeltaMovement(random.nextDouble() - 0.5, 0.2, random.nextDouble() - 0.5);
                level.addFreshEntity(drop);
                spilled++;
                spilledItems += taken.getCount();
                changed = true;
            }
            if (changed) {
                container.setChanged();
            }
            // Once the cap is reached, the remaining containers are not visited.
            if (spilledItems >= SPILL_ITEM_CAP) {
                break;
            }
        }
        if (spilled > 0) {
            notifyOwnerKey(maid, level, "message.touhou_little_maid_personality.maid_spills_storage_food", true);
        }
    }

    /**
     * Destroys doors without drops in a box 33 blocks wide and 17 tall around the maid. It skips
     * unloaded positions and any that PersonalityLogic.canMaidBreak refuses. The owner is told
     * only if at least one destroyBlock call succeeded.
     */
    private static void breakDoors(LivingEntity maid, ServerLevel level) {
        BlockPos base = maid.blockPosition();
        int broken = 0;
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-DOOR_RADIUS_BLOCKS, -8, -DOOR_RADIUS_BLOCKS),
                base.offset(DOOR_RADIUS_BLOCKS, 8, DOOR_RADIUS_BLOCKS))) {
            if (Math.abs(pos.getX() - base.getX()) > DOOR_RADIUS_BLOCKS
                    || Math.abs(pos.getZ() - base.getZ()) > DOOR_RADIUS_BLOCKS) {
                continue;
            }
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof DoorBlock)) {
                continue;
            }
            if (!PersonalityLogic.canMaidBreak(level, pos)) {
                continue;
            }
            if (level.destroyBlock(pos, false, maid)) {
                broken++;
            }
        }
        if (broken > 0) {
            notifyOwnerKey(maid, level, "message.touhou_little_maid_personality.maid_breaks_nearby_doors", true);
        }
    }

    /**
     * Tries five random spots. A spot needs air there and above, a floor with a sturdy top face,
     * and light below 8. The first valid spot gets a random monster from EXTRA_MONSTERS, finalized
     * as a natural spawn. If all five tries fail, nothing spawns on this call.
     */
    private static void spawnExtraMonster(LivingEntity maid, ServerLevel level) {
        if (level.getEntitiesOfClass(Monster.class, maid.getBoundingBox().inflate(32.0)).size() >= EXTRA_MONSTER_CAP) {
            return;
        }
        RandomSource random = level.getRandom();
        for (int attempt = 0; attempt < 5; attempt++) {
            // nextInt(25) - 12 gives -12 to 12, and nextInt(7) - 3 gives -3 to 3.
            BlockPos pos = maid.blockPosition().offset(random.nextInt(25) - 12, random.nextInt(7) - 3,
                    random.nextInt(25) - 12);
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()
                    || !level.getBlockState(pos.below()).isFaceSturdy(level, pos, Direction.UP)
                    || level.getMaxLocalRawBrightness(pos) >= 8) {
                continue;
            }
            EntityType<?> type = EXTRA_MONSTERS[random.nextInt(EXTRA_MONSTERS.length)];
            Entity entity = type.create(level);
            if (entity instanceof Monster monster) {
                monster.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                monster.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, null);
                level.addFreshEntity(monster);
                return;
            }
        }
    }

    /**
     * Personality 17. Remembers the owner UUID; the first sighting only records it. When a
     * different non-null owner appears, the record is updated at once, so the reaction can happen
     * only on that one call. It also needs resentment of 60 or more and a free daily key.
     */
    private static void checkSeverance(LivingEntity maid, MaidStats stats, ServerLevel level, CompoundTag tag, long day) {
        UUID owner = PersonalityLogic.ownerUuid(maid);
        UUID previous = TlmpTags.getUuidString(tag, KEY_LAST_OWNER);
        if (previous == null) {
            if (owner != null) {
                TlmpTags.putUuidString(tag, KEY_LAST_OWNER, owner);
            }
            return;
        }
        if (owner == null || owner.equals(previous)) {
            return;
        }
        TlmpTags.putUuidString(tag, KEY_LAST_OWNER, owner);
        if (stats.resentment < 60 || !tryUseEventDay(tag, day, K_SEVERANCE)) {
            return;
        }
        int removed = 0;
        // A block radius of -1 turns off the block filter, so every container in the loaded 3 by 3
        // chunks is included. Each emerald or diamond stack loses half its count, rounded down.
        for (Container container : containersNear(maid, level, FOOD_RADIUS_CHUNKS, -1)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.isEmpty() || !(stack.is(Items.EMERALD) || stack.is(Items.DIAMOND))) {
                    continue;
                }
                int taken = stack.getCount() / 2;
                if (taken <= 0) {
                    continue;
                }
                stack.shrink(taken);
                removed += taken;
                if (stack.isEmpty()) {
                    container.setItem(slot, ItemStack.EMPTY);
                }
            }
            if (removed > 0) {
                container.setChanged();
            }
        }
        // The new owner is told only if within 64 blocks and not spectating. The former owner is
        // found anywhere on the server, and only when something was taken.
        Player newOwner = level.getEntitiesOfClass(Player.class, maid.getBoundingBox().inflate(64.0),
                player -> owner != null && player.getUUID().equals(owner) && !player.isSpectator())
                .stream().findFirst().orElse(null);
        if (newOwner != null) {
            newOwner.sendSystemMessage(Component.translatable(
                    "message.touhou_little_maid_personality.maid_pilfers_gems").withStyle(ChatFormatting.RED));
        }
        if (removed > 0) {
            notifyFormerOwnerKey(level, previous,
                    "message.touhou_little_maid_personality.former_maid_took_belongings");
        }
    }

    /**
     * Collects the block entities that are Containers in loaded chunks within chunkRadius of the
     * maid's chunk, so no chunk is loaded or generated. A negative blockRadius keeps every
     * container found. Otherwise a container must lie within blockRadius on both X and Z, with Y
     * unbounded.
     */
    private static List<Container> containersNear(LivingEntity maid, ServerLevel level, int chunkRadius, int blockRadius) {
        List<Container> result = new ArrayList<>();
        BlockPos base = maid.blockPosition();
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, also for
        // negatives: x = -1 falls in chunk -1.
        int startChunkX = (base.getX() >> 4) - chunkRadius;
        int endChunkX = (base.getX() >> 4) + chunkRadius;
        int startChunkZ = (base.getZ() >> 4) - chunkRadius;
        int endChunkZ = (base.getZ() >> 4) + chunkRadius;
        for (int chunkX = startChunkX; chunkX <= endChunkX; chunkX++) {
            for (int chunkZ = startChunkZ; chunkZ <= endChunkZ; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                for (BlockEntity blockEntity : level.getChunk(chunkX, chunkZ).getBlockEntities().values()) {
                    if (!(blockEntity instanceof Container container)) {
                        continue;
                    }
                    if (blockRadius >= 0) {
                        BlockPos pos = blockEntity.getBlockPos();
                        if (Math.abs(pos.getX() - base.getX()) > blockRadius
                                || Math.abs(pos.getZ() - base.getZ()) > blockRadius) {
                            continue;
                        }
                    }
                    result.add(container);
                }
            }
        }
        return result;
    }

    // Stores day + 1 so that a missing key (read as 0) never counts as already used on day 0.
    private static boolean tryUseEventDay(CompoundTag tag, long day, String key) {
        // For example, day 5 stores 6. A second call on day 5 finds 6 and returns false, while the
        // first call on day 6 compares against 7 and succeeds. Only the latest day is kept.
        if (TlmpTags.getLong(tag, key) == day + 1L) {
            return false;
        }
        TlmpTags.putLong(tag, key, day + 1L);
        return true;
    }

    /**
     * Adds the deltas to stat slots 0 to 4 in parameter order: closeness, mood, resentment,
     * loyalty, obsession.
     */
    private static void chg(MaidStats stats, int closeness, int mood, int resentment, int loyalty, int obsession) {
        stats.add(0, closeness);
        stats.add(1, mood);
        stats.add(2, resentment);
        stats.add(3, loyalty);
        stats.add(4, obsession);
    }

    /**
     * Returns an empty list when the maid has no owner. Otherwise the list holds the owner if
     * within radius and not spectating.
     */
    private static List<ServerPlayer> ownerWithin(LivingEntity maid, ServerLevel level, double radius) {
        UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) {
            return List.of();
        }
        return level.getEntitiesOfClass(ServerPlayer.class, maid.getBoundingBox().inflate(radius),
                player -> player.getUUID().equals(owner) && !player.isSpectator());
    }

    /**
     * Maids with the given personality around center. The center entity itself is excluded.
     */
    private static List<LivingEntity> nearbyMaids(ServerLevel level, Entity center, double radius, int personality) {
        return level.getEntitiesOfClass(LivingEntity.class, center.getBoundingBox().inflate(radius),
                entity -> entity != center && MaidCompat.isMaid(entity) && has(entity, personality));
    }

    /**
     * The higher of sky light, dimmed for the time of day, and block light at the position.
     */
    private static int maxLight(ServerLevel level, BlockPos pos) {
        return level.getMaxLocalRawBrightness(pos);
    }

    /**
     * Bee counts here even though it is also an Animal.
     */
    private static boolean isBug(LivingEntity entity) {
        return entity instanceof Spider || entity instanceof Silverfish
                || entity instanceof Endermite || entity instanceof Bee;
    }

    /**
     * Tests the placed block's default state against the flowers tag, so only block items that
     * place a flower count.
     */
    private static boolean isFlower(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) {
            return false;
        }
        return blockItem.getBlock().defaultBlockState().is(BlockTags.FLOWERS);
    }

    /**
     * Cake is accepted before the food-properties lookup. Any other food needs that lookup to
     * succeed.
     */
    private static boolean isHighNutrition(ItemStack stack) {
        if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) {
            return false;
        }
        if (stack.is(Items.CAKE)) {
            return true;
        }
        FoodProperties food = PersonalityLogic.safeFoodProperties(stack);
        if (food == null) {
            return false;
        }
        // Example: nutrition 6 with saturation modifier 0.6 gives saturation 6 * 0.6 * 2 = 7.2, which is not high.
        // Nutrition 8 with saturation modifier 0.8 gives 12.8, which is.
        return food.saturation() >= 8.0f;
    }

    /**
     * Meat food whose registry path contains one of the listed words. For example, cooked_beef
     * matches on cooked, while the raw beef path does not.
     */
    private static boolean isCookedMeat(Level level, ItemStack stack) {
        if (stack.isEmpty() || !stack.has(DataComponents.FOOD) || !PersonalityLogic.isMeatFood(level, stack)) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.contains("cooked") || path.contains("smoked") || path.contains("steak")
                || path.contains("roast") || path.contains("grill");
    }

    /**
     * False when the maid has no personality capability.
     */
    private static boolean has(LivingEntity maid, int personality) {
        return PersonalityCapabilities.of(maid)
                .map(data -> PersonalityLogic.hasPersonality(data, personality))
                .orElse(false);
    }

    /**
     * Uses the server player list, so the owner is found in any dimension. Returns null when there
     * is no owner or the owner is offline.
     */
    private static ServerPlayer ownerPlayer(LivingEntity maid, ServerLevel level) {
        UUID owner = PersonalityLogic.ownerUuid(maid);
        return owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
    }

    /**
     * Works on a copy so the caller's stack is left unchanged. Inventory.add shrinks the copy by
     * what fits, and any remainder is dropped as an item at the player.
     */
    private static void give(Player player, ItemStack gift) {
        if (gift.isEmpty()) {
            return;
        }
        ItemStack rest = gift.copy();
        player.getInventory().add(rest);
        if (!rest.isEmpty()) {
            player.drop(rest, false);
        }
    }

    /**
     * Sends literal text, not a translation key, to the owner if within 64 blocks and not
     * spectating.
     */
    private static void notifyOwner(LivingEntity maid, ServerLevel level, String message, boolean red) {
        UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) {
            return;
        }
        level.getEntitiesOfClass(Player.class, maid.getBoundingBox().inflate(64.0),
                        player -> player.getUUID().equals(owner) && !player.isSpectator())
                .stream().findFirst().ifPresent(player -> sendText(player, message, red));
    }

    /**
     * Uses the same search as notifyOwner but sends a translatable message with the given
     * arguments.
     */
    private static void notifyOwnerKey(LivingEntity maid, ServerLevel level, String key, boolean red, Object... args) {
        UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) {
            return;
        }
        level.getEntitiesOfClass(Player.class, maid.getBoundingBox().inflate(64.0),
                        player -> player.getUUID().equals(owner) && !player.isSpectator())
                .stream().findFirst().ifPresent(player -> sendKey(player, key, red, args));
    }

    /**
     * Searches every online player on the server, not only this level, and stops at the first UUID
     * match.
     */
    private static void notifyFormerOwner(ServerLevel overworld, UUID formerOwner, String message) {
        if (formerOwner == null) {
            return;
        }
        for (ServerPlayer player : overworld.getServer().getPlayerList().getPlayers()) {
            if (player.getUUID().equals(formerOwner)) {
                sendText(player, message, true);
                return;
            }
        }
    }

    /**
     * Same search as notifyFormerOwner, but sends a red translatable message.
     */
    private static void notifyFormerOwnerKey(ServerLevel overworld, UUID formerOwner, String key, Object... args) {
        if (formerOwner == null) {
            return;
        }
        for (ServerPlayer player : overworld.getServer().getPlayerList().getPlayers()) {
            if (player.getUUID().equals(formerOwner)) {
                sendKey(player, key, true, args);
                return;
            }
        }
    }

    /**
     * Plain literal text, optionally coloured red.
     */
    private static void sendText(Player player, String message, boolean red) {
        Component text = red ? Component.literal(message).withStyle(ChatFormatting.RED) : Component.literal(message);
        player.sendSystemMessage(text);
    }

    /**
     * Translatable text with arguments, optionally coloured red.
     */
    private static void sendKey(Player player, String key, boolean red, Object... args) {
        MutableComponent text = Component.translatable(key, args);
        player.sendSystemMessage(red ? text.withStyle(ChatFormatting.RED) : text);
    }
}
