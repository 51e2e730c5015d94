/*
 * Drives personality behaviour for maids through a server tick dispatcher, a morning gift hook, a
 * player tick hook and NeoForge handlers for damage, death, drops, block breaks, entity spawns,
 * fishing, interaction, taming, pickups and waking. State lives in persistent NBT, with per-maid
 * keys on the maid and per-player keys (trade locks, bad luck, break marks, saved hand items, gift
 * cooldowns) on the player. Separate handlers cooperate by writing and reading the same keys. Many
 * stat changes pass through tryUseEventDay, so a keyed event fires at most once per in-game day.
 * Some effects need handlers to run in order: death saves hand items before drops uses them, and
 * breakBlock leaves marks that entityJoin acts on.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.InflatableHammerFeature;
import cn.ixvemex.touhou_little_maid_personality.MaidMissFeature;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.integration.LootTrinketMaidBauble;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class FullPersonalityEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(FullPersonalityEvents.class);
    /**
     * Ticks in one hour of real time at the standard 20 ticks per second (3600 × 20). It sets the
     * length of trade locks, crafting-table guards and the horror state.
     */
    private static final long REAL_HOUR = 72_000L;
    private static final AABB WORLD_BOX = new AABB(-30_000_000, -30_000_000, -30_000_000, 30_000_000, 30_000_000, 30_000_000);
    /**
     * Cap on a villager offer's special price difference when the discriminating curse adds 5. For
     * example, 22 rises to 25, not 27.
     */
    private static final int MAX_VILLAGER_PRICE_DIFF = 25;

    private static final String LANG_PREFIX = "message.touhou_little_maid_personality.";

    /**
     * Personality ids passed to PersonalityLogic.hasPersonality through has().
     */
    private static final int P_YANDERE = 1;
    private static final int P_LOYAL = 2;
    private static final int P_LOVESTRUCK = 6;
    private static final int P_BATTLE_FANATIC = 7;
    private static final int P_MASOCHIST = 8;
    private static final int P_LUCKY_STAR = 9;
    private static final int P_LONELY = 10;
    private static final int P_COWARD = 19;
    private static final int P_VIGILANT = 20;
    private static final int P_CARING = 21;
    private static final int P_CRUEL = 22;
    private static final int P_FOCUSED = 23;
    private static final int P_DISCRIMINATING = 24;
    private static final int P_CLUMSY = 25;
    private static final int P_ARROGANT = 26;
    private static final int P_SOLITARY = 27;
    private static final int P_SOCIAL = 28;
    private static final int P_NOBLE = 29;
    private static final int P_CALM = 30;

    /**
     * Persistent NBT keys. Keys ending in D1, D2, BAD, GIFT or RESCUE hold day + 1 stamps written
     * by tryUseEventDay, ACC keys hold tick accumulators, and most others hold game-time stamps.
     * K_VIG_OWNER_NEXT, K_CLU_SHUFFLE, K_CLU_LASTSHUF, the K_LS cast, miss, bad-luck and mark
     * keys, the K_LOY trade and lock keys, K_CAR_HAND and the K_CR_RARE keys are stored on the
     * player. K_DIS_VILL is stored on villagers, and the rest on the maid.
     */
    private static final String K_DAY = "pe2_day";
    private static final String K_OWNER = "pe2_last_owner";
    private static final String K_LON_ACC = "pe2_lon_acc";
    private static final String K_LON_AWAY = "pe2_lon_away";
    private static final String K_LON_D1 = "pe2_lon_d1";
    private static final String K_LON_D2 = "pe2_lon_d2";
    private static final String K_LON_BAD = "pe2_lon_bad";
    private static final String K_LON_GIFT = "pe2_lon_gift";
    private static final String K_VIG_D1 = "pe2_vig_d1";
    private static final String K_VIG_D2 = "pe2_vig_d2";
    private static final String K_VIG_BAD = "pe2_vig_bad";
    private static final String K_VIG_OWNER_NEXT = "pe2_vig_owner_next";
    /**
     * The vigilant and solitary gifts both set the next allowed day to day + 10 + a random 0..5,
     * so the wait is 10 to 15 days. The value is stored on the owner, so all of that owner's maids
     * share it.
     */
    private static final long VIG_GIFT_CD_MIN = 10L;
    private static final int VIG_GIFT_CD_JITTER = 5;
    private static final String K_FOC_TASK = "pe2_foc_task";
    private static final String K_FOC_SINCE = "pe2_foc_since";
    private static final String K_FOC_WIN = "pe2_foc_win";
    private static final String K_FOC_KINDS = "pe2_foc_kinds";
    /**
     * focusedEvents deletes this key each time it rewrites the task-kind list; nothing here reads
     * it.
     */
    private static final String K_FOC_CNT_LEGACY = "pe2_foc_cnt";
    private static final String K_FOC_D1 = "pe2_foc_d1";
    private static final String K_FOC_D2 = "pe2_foc_d2";
    private static final String K_FOC_GIFT = "pe2_foc_gift";
    private static final String K_FOC_UNTIL = "pe2_foc_until";
    private static final String K_FOC_POS = "pe2_foc_pos";
    private static final String K_FOC_CLEAR = "pe2_foc_clear";
    private static final String K_DIS_ACC = "pe2_dis_acc";
    private static final String K_DIS_D1 = "pe2_dis_d1";
    private static final String K_DIS_D2 = "pe2_dis_d2";
    private static final String K_DIS_BAD = "pe2_dis_bad";
    private static final String K_DIS_GIFT = "pe2_dis_gift";
    private static final String K_DIS_VILL = "pe2_dis_vill_day";
    private static final String K_CLU_HIT = "pe2_clu_hit";
    private static final String K_CLU_D1 = "pe2_clu_d1";
    private static final String K_CLU_D2 = "pe2_clu_d2";
    private static final String K_CLU_BAD = "pe2_clu_bad";
    private static final String K_CLU_GIFT = "pe2_clu_gift";
    private static final String K_CLU_SHUFFLE = "pe2_clu_shuffle_until";
    private static final String K_CLU_LASTSHUF = "pe2_clu_last_shuffle";
    private static final String K_ARO_D1 = "pe2_aro_d1";
    private static final String K_ARO_D2 = "pe2_aro_d2";
    private static final String K_ARO_BAD = "pe2_aro_bad";
    private static final String K_ARO_GIFT = "pe2_aro_gift";
    private static final String K_SOL_ACC = "pe2_sol_acc";
    private static final String K_SOL_WIN = "pe2_sol_win";
    private static final String K_SOL_CNT = "pe2_sol_cnt";
    private static final String K_SOL_D1 = "pe2_sol_d1";
    private static final String K_SOL_D2 = "pe2_sol_d2";
    private static final String K_SOL_BAD = "pe2_sol_bad";
    private static final String K_CAL_D1 = "pe2_cal_d1";
    private static final String K_CAL_D2 = "pe2_cal_d2";
    private static final String K_CAL_DEATHS = "pe2_cal_deaths";
    private static final String K_CAL_BAD = "pe2_cal_bad";
    private static final String K_CAL_GIFT = "pe2_cal_gift";
    private static final String K_LOY_LAST = "pe2_loy_last";
    private static final String K_LOY_IDAY = "pe2_loy_iday";
    private static final String K_LOY_ICNT = "pe2_loy_icnt";
    private static final String K_LOY_D1 = "pe2_loy_d1";
    private static final String K_LOY_D2 = "pe2_loy_d2";
    private static final String K_LOY_TRADE_UNTIL = "pe2_tradeblock_until";
    private static final String K_LOY_TRADE_MSG = "pe2_tradeblock_msg";
    private static final String K_LOY_LOCK = "pe2_loy_lock";
    private static final String K_BF_DAY = "pe2_bf_day";
    private static final String K_BF_KILLS = "pe2_bf_kills";
    private static final String K_BF_D1 = "pe2_bf_d1";
    private static final String K_BF_D2 = "pe2_bf_d2";
    private static final String K_BF_BAD = "pe2_bf_bad";
    private static final String K_LS_D1 = "pe2_ls_d1";
    private static final String K_LS_D2 = "pe2_ls_d2";
    private static final String K_LS_BAD = "pe2_ls_bad";
    private static final String K_LS_CAST = "pe2_ls_cast";
    private static final String K_LS_MISS = "pe2_ls_miss";
    private static final String K_LS_BADLUCK = "pe2_badluck";
    private static final String K_LS_MARKS = "pe2_bl_marks";
    private static final String K_SOC_ACC = "pe2_soc_acc";
    private static final String K_SOC_D1 = "pe2_soc_d1";
    private static final String K_SOC_D2 = "pe2_soc_d2";
    private static final String K_SOC_BAD = "pe2_soc_bad";
    private static final String K_CAR_ACC = "pe2_car_acc";
    private static final String K_CAR_D1 = "pe2_car_d1";
    private static final String K_CAR_D2 = "pe2_car_d2";
    private static final String K_CAR_HAND = "pe2_care_hand";
    private static final String K_NOB_D1 = "pe2_nob_d1";
    private static final String K_NOB_D2 = "pe2_nob_d2";
    private static final String K_NOB_BAD = "pe2_nob_bad";
    private static final String K_NOB_GIFT = "pe2_nob_gift";
    private static final String K_YAN_D1 = "pe2_yan_d1";
    private static final String K_YAN_D2 = "pe2_yan_d2";
    private static final String K_HORROR = "pe2_yan_horror";
    private static final String K_COW_D1 = "pe2_cow_d1";
    private static final String K_COW_D2 = "pe2_cow_d2";
    private static final String K_COW_RESCUE = "pe2_cow_rescue";
    private static final String K_COW_BAD = "pe2_cow_bad";
    private static final String K_LVB_D1 = "pe2_lvb_d1";
    private static final String K_LVB_D2 = "pe2_lvb_d2";
    private static final String K_LVB_BAD = "pe2_lvb_bad";
    private static final String K_MA_HIT = "pe2_ma_hit";
    private static final String K_MA_D1 = "pe2_ma_d1";
    private static final String K_MA_D2 = "pe2_ma_d2";
    private static final String K_CR_KILL = "pe2_cr_lastkill";
    private static final String K_CR_D1 = "pe2_cr_d1";
    private static final String K_CR_D2 = "pe2_cr_d2";
    private static final String K_CR_BAD = "pe2_cr_bad";
    private static final String K_CR_RARE_DAY = "pe2_cr_rare_day";
    private static final String K_CR_RARE_CNT = "pe2_cr_rare_cnt";

    private FullPersonalityEvents() {
    }

    /* ---------------- Tick dispatch ---------------- */

    public static void onMaidTick(LivingEntity maid, MaidStats s, ServerLevel level, long gt) {
        // Reads this maid's persistent NBT once, and every per-maid helper reads and writes
        // through d. The stats object s comes from the caller and chg changes it in place, while
        // the event handlers go through MaidStatsStore instead. day is the in-game day number,
        // dayTime / 24000.
        CompoundTag d = maid.getPersistentData();
        long day = level.getDayTime() / 24000L;
        // rollover runs on every call, not only on throttled ticks, so a change of day is noticed
        // on the first tick of the new day.
        rollover(maid, s, d, level, day);

        // Runs once per 20 game ticks, one second at the standard rate. Accumulators in these
        // helpers add 20 per run so their thresholds read as ticks: 2400 is two minutes, 6000
        // five, 12000 ten, 18000 fifteen and 30000 twenty-five minutes.
        if (gt % 20L == 0L) {
            ownerUuidWatch(maid, s, level, d, day, gt);
            lonelyEvents(maid, s, level, d, day, gt);
            vigilantEvents(maid, s, level, d, day, gt);
            focusedEvents(maid, s, level, d, day, gt);
            discriminatingEvents(maid, s, level, d, day, gt);
            clumsyEvents(maid, s, level, d, day, gt);
            arrogantEvents(maid, s, level, d, day, gt);
            solitaryEvents(maid, s, level, d, day, gt);
            loveAtFirstSightTick(maid, s, level, d, day, gt);
            luckyStarTick(maid, s, level, d, day, gt);
            socialTick(maid, s, level, d, day, gt);
            caringTick(maid, s, level, d, day, gt);
            nobleTick(maid, s, level, d, day, gt);
            yandereTick(maid, s, level, d, day, gt);
            cowardTick(maid, s, level, d, day, gt);
            lovestruckTick(maid, s, level, d, day, gt);
            masochistTick(maid, s, level, d, day, gt);
            cruelTick(maid, s, level, d, day, gt);
        }
        // Runs every 40 ticks. The battle-fanatic check and the furnace prank, which scans a 17 ×
        // 9 × 17 block box, run at half the rate of the group above.
        if (gt % 40L == 0L) {
            battleFanaticTick(maid, s, level, d, day, gt);
            clumsyFurnaces(maid, s, level, d, day);
        }
        // Runs every 200 ticks (ten seconds). It covers the noble inventory check and the yandere
        // guard, which walks the entities of the whole level to count the owner's maids.
        if (gt % 200L == 0L) {
            nobleBagCheck(maid, s, d, day);
            yandereSoleMaidGuard(maid, level);
        }
    }

    private static void rollover(LivingEntity maid, MaidStats s, CompoundTag d, ServerLevel level, long day) {
        // K_DAY holds the last processed day, so the rest of this method runs once per change of
        // day. A stored 0 counts as no previous day, so the gloomy check below needs an earlier
        // recorded day.
        long last = TlmpTags.getLong(d, K_DAY);
        if (last == day) return;

        // Gloomy penalty for a battle fanatic that scored no kills. It needs a recorded previous
        // day, a kill counter that belongs to that day, and a count still at 0, and the K_BF_D2
        // stamp is taken for the new day. Example: last = 7, K_BF_DAY = 7 and K_BF_KILLS = 0 on
        // reaching day 8 give mood −4, resentment +2 and obsession +3.
        if (last != 0L && has(maid, P_BATTLE_FANATIC)
                && TlmpTags.getLong(d, K_BF_DAY) == last && TlmpTags.getInt(d, K_BF_KILLS) == 0
                && tryUseEventDay(d, day, K_BF_D2)) {
            chg(s, 0, -4, 2, 0, 3);
            notifyOwnerKey(maid, level, LANG_PREFIX + "maid_no_fight_gloomy", false);
        }

        // Starts a fresh kill count for the new day after the check above has read the old one.
        // countMaidKill does the same reset if a kill arrives first.
        if (has(maid, P_BATTLE_FANATIC) && TlmpTags.getLong(d, K_BF_DAY) != day) {
            TlmpTags.putLong(d, K_BF_DAY, day);
            TlmpTags.putInt(d, K_BF_KILLS, 0);
        }

        TlmpTags.putLong(d, K_DAY, day);
    }

    /* ---------------- Morning reward hooks ---------------- */

    public static void morningReward(LivingEntity maid, MaidStats s, ServerPlayer owner) {
        // Hands out morning gifts from this maid to the owner, returning early when the owner is
        // not in a server level. Each gift needs the personality, stat thresholds and
        // MaidGoodTriggers.ready, and then calls MaidGoodTriggers.start before handing items over.
        // The branches are therefore tried in a fixed order within one call. Most gifts are
        // limited by a daily maid key, while the vigilant and solitary gifts use K_VIG_OWNER_NEXT
        // on the owner.
        if (!(owner.level() instanceof ServerLevel level)) return;

        CompoundTag d = maid.getPersistentData();
        long day = level.getDayTime() / 24000L;

        // Lonely gift at closeness 55 or more: a note block plus one random disc from RECORDS.
        if (has(maid, P_LONELY) && s.closeness >= 55 && MaidGoodTriggers.ready(maid, level)
                && tryUseEventDay(d, day, K_LON_GIFT)) {
            MaidGoodTriggers.start(maid, level);
            give(owner, new ItemStack(Items.NOTE_BLOCK, 1));
            give(owner, new ItemStack(RECORDS[level.getRandom().nextInt(RECORDS.length)], 1));
            owner.sendSystemMessage(Component.translatable(LANG_PREFIX + "maid_gives_jukebox_disc"));
        }

        // Vigilant gift, limited by the owner's shared next-day stamp rather than a daily key.
        // This allows one gift per 10 to 15 days across all of that owner's vigilant and solitary
        // maids.
        if (has(maid, P_VIGILANT) && s.loyalty >= 75 && s.closeness > 50
                && MaidGoodTriggers.ready(maid, level)
                && day >= TlmpTags.getLong(owner.getPersistentData(), K_VIG_OWNER_NEXT)) {
            MaidGoodTriggers.start(maid, level);
            // Picks a treasure or woodland explorer map at random and tries the other tag when no
            // map is produced. The torches and arrows are given even if both searches come back
            // empty.
            TagKey<Structure> prefer = level.getRandom().nextBoolean()
                    ? StructureTags.ON_TREASURE_MAPS
                    : StructureTags.ON_WOODLAND_EXPLORER_MAPS;
            ItemStack map = explorerMap(level, maid.blockPosition(), prefer);
            if (map.isEmpty()) {
                TagKey<Structure> fallback = prefer == StructureTags.ON_TREASURE_MAPS
                        ? StructureTags.ON_WOODLAND_EXPLORER_MAPS
                        : StructureTags.ON_TREASURE_MAPS;
                map = explorerMap(level, maid.blockPosition(), fallback);
            }
            if (!map.isEmpty()) {
                give(owner, map);
            }
            give(owner, new ItemStack(Items.TORCH, 16));
            give(owner, new ItemStack(Items.ARROW, 16));
            // Next allowed day is day + 10 + nextInt(6), so on day 40 it lands on 50 to 55.
            TlmpTags.putLong(owner.getPersistentData(), K_VIG_OWNER_NEXT,
                    day + VIG_GIFT_CD_MIN + level.getRandom().nextInt(VIG_GIFT_CD_JITTER + 1));
            owner.sendSystemMessage(Component.translatable(LANG_PREFIX + "maid_gives_recon_supplies"));
        }

        // Focused gift: ten bottles o' enchanting and a book holding one random non-curse
        // enchantment at its maximum level.
        if (has(maid, P_FOCUSED) && s.mood >= 70 && s.loyalty >= 70 && s.closeness > 40
                && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(d, day, K_FOC_GIFT)) {
            MaidGoodTriggers.start(maid, level);
            give(owner, new ItemStack(Items.EXPERIENCE_BOTTLE, 10));
            give(owner, maxEnchantedBook(level));
        }

        if (has(maid, P_DISCRIMINATING) && s.mood >= 65 && s.loyalty > 60
                && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(d, day, K_DIS_GIFT)) {
            MaidGoodTriggers.start(maid, level);
            give(owner, new ItemStack(Items.EMERALD, 16));
            give(owner, new ItemStack(Items.IRON_INGOT, 8));
            owner.sendSystemMessage(Component.translatable(LANG_PREFIX + "haughty_maid_gift"));
        }

        // Clumsy gift at mood 65 or more and loyalty above 40: sixteen pumpkin pies, sent without
        // a chat message.
        if (has(maid, P_CLUMSY) && s.mood >= 65 && s.loyalty > 40 && MaidGoodTriggers.ready(maid, level)
                && tryUseEventDay(d, day, K_CLU_GIFT)) {
            MaidGoodTriggers.start(maid, level);
            give(owner, new ItemStack(Items.PUMPKIN_PIE, 16));
        }

        if (has(maid, P_ARROGANT) && s.mood >= 65 && s.closeness >= 70 && s.loyalty > 60
                && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(d, day, K_ARO_GIFT)) {
            MaidGoodTriggers.start(maid, level);
            give(owner, new ItemStack(Items.DIAMOND, 2));
            give(owner, new ItemStack(Items.GOLD_INGOT, 5));
            owner.sendSystemMessage(Component.translatable(LANG_PREFIX + "haughty_maid_pocket_money"));
        }

        // The solitary gift reuses K_VIG_OWNER_NEXT, so it shares one cooldown with the vigilant
        // gift. The vigilant branch runs first; when it fires, the later day it writes stops this
        // branch in the same call.
        if (has(maid, P_SOLITARY) && s.closeness >= 75 && s.loyalty > 50
                && MaidGoodTriggers.ready(maid, level)
                && day >= TlmpTags.getLong(owner.getPersistentData(), K_VIG_OWNER_NEXT)) {
            MaidGoodTriggers.start(maid, level);
            give(owner, new ItemStack(Items.AMETHYST_SHARD, 8));
            give(owner, new ItemStack(Items.BLUE_ORCHID, 4));
            ItemStack map = explorerMap(level, maid.blockPosition(), StructureTags.ON_TREASURE_MAPS);
            if (!map.isEmpty()) give(owner, map);
            TlmpTags.putLong(owner.getPersistentData(), K_VIG_OWNER_NEXT,
                    day + VIG_GIFT_CD_MIN + level.getRandom().nextInt(VIG_GIFT_CD_JITTER + 1));
        }

        // Calm gift: three potions built by potionItem for fire resistance, night vision and slow
        // falling.
        if (has(maid, P_CALM) && s.loyalty >= 75 && s.closeness > 50
                && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(d, day, K_CAL_GIFT)) {
            MaidGoodTriggers.start(maid, level);
            give(owner, potionItem("fire_resistance"));
            give(owner, potionItem("night_vision"));
            give(owner, potionItem("slow_falling"));
        }

        if (has(maid, P_NOBLE) && s.mood >= 75 && s.closeness > 60
                && MaidGoodTriggers.ready(maid, level) && tryUseEventDay(d, day, K_NOB_GIFT)) {
            MaidGoodTriggers.start(maid, level);
            give(owner, new ItemStack(Items.EMERALD, 2));
            give(owner, new ItemStack(Items.GOLD_INGOT, 8));
            owner.sendSystemMessage(Component.translatable(LANG_PREFIX + "daily_allowance_reminder"));
        }
    }

    /* ---------------- Player tick ---------------- */

    public static void onPlayerTick(ServerPlayer player, ServerLevel level, long gt) {
        // Carries out the clumsy curse. While K_CLU_SHUFFLE is later than the game time, the main
        // inventory list is shuffled at most once per 60 ticks (three seconds), tracked by
        // K_CLU_LASTSHUF. The Random seed mixes game time and entity id, so two players shuffled
        // in the same tick use different seeds.
        CompoundTag pt = player.getPersistentData();
        long shuffleUntil = TlmpTags.getLong(pt, K_CLU_SHUFFLE);
        if (shuffleUntil > gt && gt - TlmpTags.getLong(pt, K_CLU_LASTSHUF) >= 60L) {
            TlmpTags.putLong(pt, K_CLU_LASTSHUF, gt);
            java.util.Collections.shuffle(player.getInventory().items, new Random(gt * 31L + player.getId()));
            // Sends the reordered slots to the client so the player's screen matches the new
            // layout.
            player.inventoryMenu.broadcastChanges();
        }
    }

    /* ---------------- Living incoming damage ---------------- */

    @SubscribeEvent
    public static void maidAttacked(LivingIncomingDamageEvent event) {
        // Reacts to incoming damage on a maid before armour and other reductions apply. Hits from
        // the inflatable hammer and the miss feature are ignored, so they do not count as real
        // attacks.
        if (!(event.getEntity() instanceof LivingEntity maid)) return;
        if (maid.level().isClientSide() || !(maid.level() instanceof ServerLevel level)) return;
        if (!MaidCompat.isMaid(maid)) return;
        if (InflatableHammerFeature.isHammerMaidHit(maid, event.getSource())) return;
        if (MaidMissFeature.isMaidMissHit(maid, event.getSource())) return;

        CompoundTag d = maid.getPersistentData();
        long gt = level.getGameTime();
        long day = level.getDayTime() / 24000L;
        Entity attacker = event.getSource().getEntity();

        // A vigilant maid struck by a monster gets a once-a-day stat change. It goes through
        // MaidStatsStore because event handlers receive no stats object.
        if (attacker instanceof Monster && has(maid, P_VIGILANT) && tryUseEventDay(d, day, K_VIG_D2)) {
            MaidStatsStore.change(maid, 0, -3, 2, 0, 2);
        }

        if (attacker instanceof Player player) {
            // Any player hit, owner or not, restarts the clumsy maid's no-hit timer, which
            // clumsyEvents rewards after 24000 ticks.
            if (has(maid, P_CLUMSY)) {
                TlmpTags.putLong(d, K_CLU_HIT, gt);
            }
            // Every player hit restarts the masochist timer. A light hit of 2 or less from the
            // owner also gives a once-a-day boost.
            if (has(maid, P_MASOCHIST)) {
                TlmpTags.putLong(d, K_MA_HIT, gt);
                if (MaidCompat.isOwner(maid, player) && event.getAmount() <= 2F
                        && tryUseEventDay(d, day, K_MA_D1)) {
                    MaidStatsStore.change(maid, 5, 5, -5, 5, 2);
                }
            }
            // Applies when a lovestruck maid with obsession 70 or more and resentment above 60 is
            // struck by her owner. Once a day the owner gets 36000 ticks (30 minutes) of mining
            // fatigue at amplifier 9, nausea, darkness at amplifier 2 and slowness at amplifier 4.
            if (has(maid, P_LOVESTRUCK) && MaidCompat.isOwner(maid, player) && player instanceof ServerPlayer sp) {
                MaidStats s = MaidStatsStore.get(maid);
                if (s.obsession >= 70 && s.resentment > 60 && tryUseEventDay(d, day, K_LVB_BAD)) {
                    int duration = 36000;
                    sp.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, duration, 9, true, true));
                    sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, duration, 0, true, true));
                    sp.addEffect(new MobEffectInstance(MobEffects.DARKNESS, duration, 2, true, true));
                    sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, 4, true, true));
                    sendKey(sp, LANG_PREFIX + "maid_hit_dark_world", true);
                }
            }

            // Yandere maids that the attacking player owns within 16 blocks react to that player
            // hitting any maid, including one the player does not own. The struck maid is skipped,
            // and each yandere uses her own K_YAN_D1 stamp.
            for (LivingEntity yan : ownedMaidsWith(player, level, 16.0, P_YANDERE)) {
                if (yan == maid || !tryUseEventDay(yan.getPersistentData(), day, K_YAN_D1)) continue;
                MaidStatsStore.change(yan, 5, 5, -5, 5, 5);
                notifyOwnerKey(yan, level, LANG_PREFIX + "yandere_maid_chilling_smile", false);
            }
        }
    }

    /* ---------------- Player hurt / attack ---------------- */

    @SubscribeEvent
    public static void ownerHurt(LivingDamageEvent.Pre event) {
        // Fires for any server player taking positive damage, whether or not they own maids. Calm
        // maids they own within 8 blocks gain once a day.
        if (event.getEntity().level().isClientSide() || !(event.getEntity().level() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getNewDamage() <= 0F) return;
        long day = level.getDayTime() / 24000L;
        for (LivingEntity maid : ownedMaidsWith(player, level, 8.0, P_CALM)) {
            if (tryUseEventDay(maid.getPersistentData(), day, K_CAL_D1)) {
                MaidStatsStore.change(maid, 3, 3, 0, 2, 0);
            }
        }
    }

    /**
     * Guard against the cleave repeating itself. It is set while the queued task hurts nearby
     * entities, so the LivingDamageEvent.Pre those hurts raise cannot schedule more cleaves.
     */
    private static boolean cleaveActive = false;
    @SubscribeEvent
    public static void playerAttackCleave(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide() || !(event.getEntity().level() instanceof ServerLevel level)) return;
        // Triggers when a server player deals positive damage to another living entity.
        // Projectiles they shot count too, because getEntity on the source is the shooter.
        if (!(event.getContainer().getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        if (victim == player) return;
        if (event.getNewDamage() <= 0F) return;

        // One battle-fanatic maid owned by the player within 16 blocks, with loyalty 90 or more
        // and closeness above 80, is enough.
        List<LivingEntity> fanatics = ownedMaidsWith(player, level, 16.0, P_BATTLE_FANATIC);
        boolean strong = false;
        for (LivingEntity m : fanatics) {
            MaidStats s = MaidStatsStore.get(m);
            if (s.loyalty >= 90 && s.closeness > 80) {
                strong = true;
                break;
            }
        }
        if (!strong) return;

        scheduleCleave(level, victim, event.getContainer().getSource(), event.getNewDamage());
    }

    private static void scheduleCleave(ServerLevel level, LivingEntity victim,
                                       net.minecraft.world.damagesource.DamageSource src, float amount) {
        // Splashes the same damage onto living non-player entities near the victim, in the
        // victim's block grown by one block each way (3 × 3 × 3 blocks). The box and attacker are
        // captured now, and the hurting runs later through server.execute, outside the current
        // damage event.
        if (cleaveActive) return;
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(victim.blockPosition()).inflate(1.0);
        Entity attacker = src.getEntity();
        level.getServer().execute(() -> {
            // Checked again inside the task, because another cleave could have been queued before
            // this one ran.
            if (cleaveActive) return;
            cleaveActive = true;
            try {
                List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, box,
                        e -> e != victim && !(e instanceof Player) && e.isAlive());
                for (LivingEntity e : near) {
                    if (attacker instanceof LivingEntity a && e == a) continue;
                    // Each hurt raises its own damage event, and scheduleCleave returns early
                    // while cleaveActive is set. One swing therefore cleaves one ring only.
                    e.hurt(src, amount);
                }
            } finally {
                // Cleared in finally so an exception from hurt cannot leave cleaves switched off.
                cleaveActive = false;
            }
        });
    }

    /* ---------------- Death ---------------- */

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Handles deaths of maids and of everything else. For a maid victim, personality rules may
        // cancel the death and return early; otherwise a killing maid is still credited. For other
        // victims it updates calm and cruel maids, and for a dying player it saves the held items
        // for the drops handler, which runs after this event.
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel level)) return;

        DamageSource src = event.getSource();
        Entity killer = src.getEntity();
        long gt = level.getGameTime();
        long day = level.getDayTime() / 24000L;

        if (MaidCompat.isMaid(victim)) {
            CompoundTag d = victim.getPersistentData();

            if (has(victim, P_YANDERE)) {
                boolean ownerHit = killer instanceof Player p && MaidCompat.isOwner(victim, p);
                // /kill and falling out of the world count as well, so the yandere cannot be
                // removed by those routes either.
                boolean cmdKill = src.is(DamageTypes.GENERIC_KILL) || src.is(DamageTypes.FELL_OUT_OF_WORLD);
                // While horror is active any death is refused, without restarting the timer.
                boolean summoned = TlmpTags.getLong(d, K_HORROR) > gt;
                if (ownerHit || cmdKill || summoned) {
                    event.setCanceled(true);
                    // Restores full health and clears fire so the cancelled death is not repeated
                    // at once by remaining burn damage.
                    victim.setHealth(victim.getMaxHealth());
                    victim.clearFire();
                    if (!summoned) {
                        startHorror(victim, level, describeKiller(killer));
                    }
                    return;
                }
            }
            // Coward betrayal, once a day, when the owner kills her at mood ≤30, resentment ≥70,
            // closeness <50 and loyalty <50. The death is cancelled at 1 health, the owner's whole
            // inventory is emptied, and the owner bond is removed.
            if (has(victim, P_COWARD) && killer instanceof ServerPlayer owner && MaidCompat.isOwner(victim, owner)) {
                MaidStats s = MaidStatsStore.get(victim);
                if (s.mood <= 30 && s.resentment >= 70 && s.closeness < 50 && s.loyalty < 50
                        && tryUseEventDay(d, day, K_COW_BAD)) {
                    event.setCanceled(true);
                    victim.setHealth(1F);
                    owner.getInventory().clearContent();
                    owner.inventoryMenu.broadcastChanges();
                    unbindOwner(victim);
                    // Clearing K_OWNER stops ownerUuidWatch from treating the unbinding as an
                    // owner change: with no record it only adopts the current value, which is now
                    // none.
                    TlmpTags.putUuidString(d, K_OWNER, null);
                    sendKey(owner, LANG_PREFIX + "maid_takes_inventory_erases_master", true);
                    return;
                }
            }
            // A clumsy maid killed by her owner at mood ≤30 and resentment >60 starts the
            // five-minute inventory-shuffle curse. The death itself still goes ahead.
            if (has(victim, P_CLUMSY) && killer instanceof ServerPlayer owner && MaidCompat.isOwner(victim, owner)) {
                MaidStats s = MaidStatsStore.get(victim);
                if (s.mood <= 30 && s.resentment > 60 && tryUseEventDay(d, day, K_CLU_BAD)) {
                    clumsyCurse(owner, level);
                }
            }

            // A maid killed by another maid still counts for the killer.
            countMaidKill(killer, gt, day);
            return;
        }

        countMaidKill(killer, gt, day);

        if (victim instanceof ServerPlayer owner) {
            // Calm maids within 32 blocks of a dying owner add this death to K_CAL_DEATHS, which
            // itemPickup checks for 3 or more. The counter rises on every death, but the stat
            // change is once a day.
            for (LivingEntity m : ownedMaidsWith(owner, level, 32.0, P_CALM)) {
                CompoundTag d = m.getPersistentData();
                TlmpTags.putInt(d, K_CAL_DEATHS, TlmpTags.getInt(d, K_CAL_DEATHS) + 1);
                if (tryUseEventDay(d, day, K_CAL_D2)) {
                    MaidStatsStore.change(m, 0, -3, 2, 2, 0);
                }
            }
            // Saves copies of both hand items as NBT under K_CAR_HAND for the drops handler to
            // match against. A failure is logged and swallowed so a serialization problem cannot
            // interrupt the death.
            try {
                CompoundTag hands = new CompoundTag();
                if (!owner.getMainHandItem().isEmpty()) {
                    hands.put("Main", owner.getMainHandItem().copy().save(level.registryAccess()));
                }
                if (!owner.getOffhandItem().isEmpty()) {
                    hands.put("Off", owner.getOffhandItem().copy().save(level.registryAccess()));
                }
                TlmpTags.putCompound(owner.getPersistentData(), K_CAR_HAND, hands);
            } catch (RuntimeException e) {
                LOGGER.warn("记录主人临终手持物品失败（不影响死亡/复活流程）：{}", e.toString());
            }
        }
        // The owner killing a non-player entity gives cruel maids within 10 blocks a once-a-day
        // mood gain.
        if (killer instanceof ServerPlayer owner && !(victim instanceof Player)) {
            for (LivingEntity m : ownedMaidsWith(owner, level, 10.0, P_CRUEL)) {
                if (tryUseEventDay(m.getPersistentData(), day, K_CR_D1)) {
                    MaidStatsStore.change(m, 0, 5, -1, 0, 2);
                }
            }
        }
    }

    /**
     * Credits a kill to a maid killer. A battle fanatic counts kills per day, and the 10th kill of
     * a day grants a once-a-day reward. Example: kills 1 to 9 only raise the counter, kill 10
     * passes k >= 10, and later kills are stopped by the K_BF_D1 stamp. A cruel maid records the
     * game time, which restarts cruelTick's 24000-tick no-kill timer.
     */
    private static void countMaidKill(Entity killer, long gt, long day) {
        if (!(killer instanceof LivingEntity killerMaid) || !MaidCompat.isMaid(killerMaid)) return;
        CompoundTag kd = killerMaid.getPersistentData();

        if (has(killerMaid, P_BATTLE_FANATIC)) {
            // Resets the counter when the stored day is stale, in case rollover has not yet run
            // for this day.
            if (TlmpTags.getLong(kd, K_BF_DAY) != day) {
                TlmpTags.putLong(kd, K_BF_DAY, day);
                TlmpTags.putInt(kd, K_BF_KILLS, 0);
            }
            int k = TlmpTags.getInt(kd, K_BF_KILLS) + 1;
            TlmpTags.putInt(kd, K_BF_KILLS, k);
            if (k >= 10 && tryUseEventDay(kd, day, K_BF_D1)) {
                MaidStatsStore.change(killerMaid, 0, 3, -1, 2, 0);
            }
        }
        if (has(killerMaid, P_CRUEL)) {
            TlmpTags.putLong(kd, K_CR_KILL, gt);
        }
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        // Covers two unrelated cases. When a player dies, a caring maid with low mood and high
        // obsession grabs drops matching the items the player held, using the record saved in
        // death. When a player kills a non-player, bad luck may wipe the drops, or a devoted cruel
        // maid multiplies them.
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel level)) return;
        long day = level.getDayTime() / 24000L;

        if (victim instanceof ServerPlayer owner) {
            CompoundTag pd = owner.getPersistentData();
            CompoundTag hands = TlmpTags.getCompound(pd, K_CAR_HAND);
            // Returns when there is no saved record, or when the record is empty because both
            // hands were empty.
            if (hands.isEmpty()) return;
            // getCompound returns an empty tag for a missing hand, and parseOptional turns that
            // into an empty stack, so an unused hand never matches.
            ItemStack main = ItemStack.parseOptional(level.registryAccess(), hands.getCompound("Main"));
            ItemStack off = ItemStack.parseOptional(level.registryAccess(), hands.getCompound("Off"));

            LivingEntity taker = null;
            for (LivingEntity m : ownedMaidsWith(owner, level, 32.0, P_CARING)) {
                MaidStats s = MaidStatsStore.get(m);
                // Only the first qualifying caring maid within 32 blocks takes anything.
                if (s.mood <= 30 && s.obsession >= 50) { taker = m; break; }
            }
            if (taker == null) return;

            int taken = 0;
            // The quotas cap the take at the counts the player held. Example: holding 10 arrows
            // with 64 dropped, the stack shrinks to 54 and the maid receives 10. Holding 64
            // torches with one dropped stack of 64, the whole entity is removed.
            int quotaMain = main.getCount(), quotaOff = off.getCount();
            // Loops over a copy because matching entities are removed from the live drop list
            // inside the loop.
            List<ItemEntity> list = new ArrayList<>(event.getDrops());
            for (ItemEntity ie : list) {
                ItemStack si = ie.getItem();
                int quota;
                // The main hand is tested first, so when both hands hold the same item the
                // main-hand quota is the one consumed.
                if (!main.isEmpty() && ItemStack.isSameItemSameComponents(si, main)) {
                    quota = quotaMain;
                } else if (!off.isEmpty() && ItemStack.isSameItemSameComponents(si, off)) {
                    quota = quotaOff;
                } else continue;
                if (quota <= 0) continue;
                int n = Math.min(quota, si.getCount());
                if (n >= si.getCount()) {
                    event.getDrops().remove(ie);
                    ie.discard();
                } else {
                    si.shrink(n);
                    ie.setItem(si);
                }
                // si still describes the matched item after shrinking, so this test picks the same
                // quota that was chosen above.
                if (ItemStack.isSameItemSameComponents(si, main)) quotaMain -= n; else quotaOff -= n;
                ItemStack part = si.copy();
                part.setCount(n);
                // Goes into the maid's inventory when possible; otherwise it is dropped at the
                // maid.
                if (!PersonalityLogic.insertIntoMaidInventory(taker, part)) {
                    taker.spawnAtLocation(part);
                }
                taken++;
            }
            // Cleared after use so a later death cannot reuse it. When no maid qualified the
            // method returned earlier, and the next death overwrites the record.
            TlmpTags.remove(pd, K_CAR_HAND);
            if (taken > 0) {
                sendKey(owner, LANG_PREFIX + "maid_collects_drops_before_respawn", true);
            }
            return;
        }

        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;

        // Bad luck from a lucky-star maid wipes all drops from half of the player's kills. The
        // flag stays until wakeUp clears it.
        if (TlmpTags.getInt(player.getPersistentData(), K_LS_BADLUCK) == 1
                && level.getRandom().nextFloat() < 0.5F) {
            event.getDrops().clear();
            return;
        }

        for (LivingEntity m : ownedMaidsWith(player, level, 32.0, P_CRUEL)) {
            MaidStats s = MaidStatsStore.get(m);
            // Only the first cruel maid within 32 blocks with loyalty ≥90, obsession ≥40 and
            // closeness ≥90 applies, and the method returns after her.
            if (s.loyalty >= 90 && s.obsession >= 40 && s.closeness >= 90) {
                List<ItemEntity> extra = new ArrayList<>();
                boolean hasRare = false;
                for (ItemEntity ie : event.getDrops()) {
                    // Each drop gets 0, 1 or 2 extra copies at its own position. They are
                    // collected first and added after the loop so the list is not changed while it
                    // is being read.
                    int extraCount = level.getRandom().nextInt(3);
                    for (int i = 0; i < extraCount; i++) {
                        extra.add(new ItemEntity(level, ie.getX(), ie.getY(), ie.getZ(), ie.getItem().copy()));
                    }
                    if (isRareLoot(ie.getItem())) hasRare = true;
                }
                event.getDrops().addAll(extra);

                // When none of the drops counts as rare loot, one random RARE_TABLE item is added
                // at the victim. This happens up to three times per player per day, tracked by
                // K_CR_RARE_DAY and K_CR_RARE_CNT.
                if (!hasRare) {
                    CompoundTag pd = player.getPersistentData();
                    if (TlmpTags.getLong(pd, K_CR_RARE_DAY) != day) {
                        TlmpTags.putLong(pd, K_CR_RARE_DAY, day);
                        TlmpTags.putInt(pd, K_CR_RARE_CNT, 0);
                    }
                    if (TlmpTags.getInt(pd, K_CR_RARE_CNT) < 3) {
                        TlmpTags.putInt(pd, K_CR_RARE_CNT, TlmpTags.getInt(pd, K_CR_RARE_CNT) + 1);
                        ItemStack item = new ItemStack(RARE_TABLE[level.getRandom().nextInt(RARE_TABLE.length)]);
                        event.getDrops().add(new ItemEntity(level, victim.getX(), victim.getY(), victim.getZ(), item));
                    }
                }
                return;
            }
        }
    }

    /* ---------------- Block events ---------------- */

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // Block half of the bad-luck drop loss. On 20% of a bad-luck player's breaks it records a
        // mark holding the block position, an expiry 40 ticks ahead and the item ids the block
        // would drop. entityJoin then removes matching items and any experience orbs that spawn
        // near the mark.
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (TlmpTags.getInt(player.getPersistentData(), K_LS_BADLUCK) != 1) return;
        if (level.getRandom().nextFloat() >= 0.2F) return;

        BlockPos pos = event.getPos();
        ListTag drops = new ListTag();
        // Only item ids are stored, so any spawned entity of a listed item near the mark is
        // removed, whatever its count.
        List<ItemStack> preview = Block.getDrops(event.getState(), level, pos, level.getBlockEntity(pos));
        for (ItemStack s : preview) {
            if (!s.isEmpty()) drops.add(StringTag.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString()));
        }
        // A block with no previewed drops leaves no mark.
        if (drops.isEmpty()) return;

        CompoundTag mark = new CompoundTag();
        mark.putLong("P", pos.asLong());
        mark.putLong("E", level.getGameTime() + 40L);
        mark.put("D", drops);

        CompoundTag pd = player.getPersistentData();
        // Rebuilds the list from the unexpired marks plus the new one, so the list does not keep
        // growing over many breaks.
        ListTag list = TlmpTags.getList(pd, K_LS_MARKS, Tag.TAG_COMPOUND);
        ListTag keep = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            if (t.getLong("E") > level.getGameTime()) keep.add(t);
        }
        keep.add(mark);
        TlmpTags.putList(pd, K_LS_MARKS, keep);
    }

    @SubscribeEvent
    public static void entityJoin(EntityJoinLevelEvent event) {
        // Runs for every entity joining a server level but acts only on item entities and
        // experience orbs. For each bad-luck player in that level it checks their unexpired marks.
        // An orb within 3 blocks of a mark's block centre (distance squared 9) is removed, and so
        // is an item whose registry id is in that mark's list. Cancelling the event and discarding
        // the entity keeps it out of the world.
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        boolean isItem = entity instanceof ItemEntity;
        boolean isXp = entity instanceof ExperienceOrb;
        if (!isItem && !isXp) return;
        ItemStack stack = isItem ? ((ItemEntity) entity).getItem() : ItemStack.EMPTY;

        for (ServerPlayer player : level.players()) {
            CompoundTag pd = player.getPersistentData();
            if (TlmpTags.getInt(pd, K_LS_BADLUCK) != 1) continue;
            ListTag list = TlmpTags.getList(pd, K_LS_MARKS, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                // Skips expired marks; breakBlock prunes them on the next break and wakeUp deletes
                // the whole list.
                if (t.getLong("E") < level.getGameTime()) continue;
                BlockPos pos = BlockPos.of(t.getLong("P"));
                if (entity.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 9.0) continue;
                if (isXp) {
                    event.setCanceled(true);
                    entity.discard();
                    return;
                }
                ListTag dl = t.getList("D", Tag.TAG_STRING);
                ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
                for (int j = 0; j < dl.size(); j++) {
                    if (dl.getString(j).equals(key.toString())) {
                        event.setCanceled(true);
                        entity.discard();
                        return;
                    }
                }
            }
        }
    }

    /* ---------------- Fishing ---------------- */

    @SubscribeEvent
    public static void fishCaught(ItemFishedEvent event) {
        // A catch clears both cast-tracking counters kept by rodCast and gives nearby lucky-star
        // maids their daily gain.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        CompoundTag pt = player.getPersistentData();
        TlmpTags.putInt(pt, K_LS_CAST, 0);
        TlmpTags.putInt(pt, K_LS_MISS, 0);
        long day = level.getDayTime() / 24000L;
        for (LivingEntity m : ownedMaidsWith(player, level, 8.0, P_LUCKY_STAR)) {
            if (tryUseEventDay(m.getPersistentData(), day, K_LS_D1)) {
                MaidStatsStore.change(m, 3, 3, 0, 2, 0);
            }
        }
    }

    @SubscribeEvent
    public static void advancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        // Shares the K_LS_D1 stamp with fishCaught, so on one day a lucky-star maid gains from a
        // catch or an advancement, not both.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        long day = level.getDayTime() / 24000L;
        for (LivingEntity m : ownedMaidsWith(player, level, 8.0, P_LUCKY_STAR)) {
            if (tryUseEventDay(m.getPersistentData(), day, K_LS_D1)) {
                MaidStatsStore.change(m, 3, 3, 0, 2, 0);
                player.sendSystemMessage(Component.translatable(LANG_PREFIX + "maid_celebrates_advancement"));
            }
        }
    }

    @SubscribeEvent
    public static void rodCast(PlayerInteractEvent.RightClickItem event) {
        // Counts fishing rod uses that were not followed by a catch. Every use sets K_LS_CAST to 1
        // and fishCaught clears it, so finding 1 means no catch came since the previous use.
        // Example: after a catch the first use only sets the flag, and the next three raise miss
        // to 1, 2 and 3. At 3 the counter resets and lucky-star maids within 32 blocks lose mood
        // once a day.
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!event.getItemStack().is(Items.FISHING_ROD) || !(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag pt = player.getPersistentData();

        if (TlmpTags.getInt(pt, K_LS_CAST) == 1) {
            int miss = TlmpTags.getInt(pt, K_LS_MISS) + 1;
            TlmpTags.putInt(pt, K_LS_MISS, miss);
            if (miss >= 3) {
                TlmpTags.putInt(pt, K_LS_MISS, 0);
                long day = level.getDayTime() / 24000L;
                for (LivingEntity m : ownedMaidsWith(player, level, 32.0, P_LUCKY_STAR)) {
                    if (tryUseEventDay(m.getPersistentData(), day, K_LS_D2)) {
                        MaidStatsStore.change(m, 0, -3, 1, 0, 5);
                        sendKey(player, LANG_PREFIX + "maid_darkens_after_empty_casts", false);
                    }
                }
            }
        }
        TlmpTags.putInt(pt, K_LS_CAST, 1);
    }

    /* ---------------- Block right click ---------------- */

    @SubscribeEvent
    public static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Handles main-hand clicks only, so the off-hand pass of the same click does nothing. A
        // crafting table is refused while a focused maid guards it. A container still holding an
        // unrolled loot table, seen by the LootTable key in its saved NBT, gives a 1% chance per
        // click of a bonus RARE_TABLE item above it. This needs a lucky-star maid within 16 blocks
        // with mood ≥75, loyalty >80 and closeness >80.
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        BlockPos pos = event.getHitVec().getBlockPos();
        BlockState state = level.getBlockState(pos);

        if (state.getBlock() instanceof CraftingTableBlock
                && focusedBlocking(player, pos)) {
            event.setCanceled(true);
            return;
        }

        if (!(level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity rc)) return;
        if (!rc.saveWithoutMetadata(rc.getLevel().registryAccess()).contains("LootTable")) return;

        for (LivingEntity m : ownedMaidsWith(player, level, 16.0, P_LUCKY_STAR)) {
            MaidStats s = MaidStatsStore.get(m);
            if (s.mood >= 75 && s.loyalty > 80 && s.closeness > 80) {
                if (level.getRandom().nextFloat() < 0.01F) {
                    ItemStack item = new ItemStack(RARE_TABLE[level.getRandom().nextInt(RARE_TABLE.length)]);
                    ItemEntity ie = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, item);
                    ie.setPickUpDelay(20);
                    level.addFreshEntity(ie);
                    sendKey(player, LANG_PREFIX + "box_clinks_extra_item", false);
                }
                // Stops at the first maid meeting the thresholds whether the roll succeeded or
                // not, so several such maids do not raise the chance.
                break;
            }
        }
    }

    /* ---------------- Trade blocking ---------------- */

    @SubscribeEvent
    public static void entityInteract(PlayerInteractEvent.EntityInteract event) {
        // Handles main-hand clicks on villagers and maids. Villagers are refused while a trade
        // lock runs, or a new one-hour lock starts when an obsessive, resentful loyal maid is
        // within 32 blocks. Clicking another maid is refused while locked unless she set the lock,
        // and a jealous loyal maid can start a lock too. Otherwise the interaction counters and
        // personality reactions run.
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        long gt = level.getGameTime();
        long day = level.getDayTime() / 24000L;

        if (target instanceof Villager || target instanceof ZombieVillager) {
            if (tradeBlocked(player, gt)) {
                event.setCanceled(true);
                return;
            }
            for (LivingEntity m : ownedMaidsWith(player, level, 32.0, P_LOYAL)) {
                MaidStats s = MaidStatsStore.get(m);
                if (s.obsession >= 70 && s.resentment >= 55) {
                    // The lock lasts REAL_HOUR of game time and records the maid that set it, whom
                    // maidBlocked exempts.
                    TlmpTags.putLong(player.getPersistentData(), K_LOY_TRADE_UNTIL, gt + REAL_HOUR);
                    TlmpTags.putUuid(player.getPersistentData(), K_LOY_LOCK, m.getUUID());
                    event.setCanceled(true);
                    sendKey(player, LANG_PREFIX + "maid_holds_sleeve_villager_trade", true);
                    return;
                }
            }
            return;
        }

        if (!(target instanceof LivingEntity other) || !MaidCompat.isMaid(other)) return;

        if (maidBlocked(player, other, gt)) {
            event.setCanceled(true);
            return;
        }

        LivingEntity jealous = loyalJealousyOf(player, level, other);
        if (jealous != null) {
            TlmpTags.putLong(player.getPersistentData(), K_LOY_TRADE_UNTIL, gt + REAL_HOUR);
            TlmpTags.putUuid(player.getPersistentData(), K_LOY_LOCK, jealous.getUUID());
            event.setCanceled(true);
            sendKey(player, LANG_PREFIX + "maid_yanked_you_from_other_maid", true);
            return;
        }

        // Counting runs before the owner check inside onMaidInteracted, so clicks by any player
        // count toward a loyal maid's five-per-day threshold.
        loyalRightClickCount(other, day);
        onMaidInteracted(player, other, event.getItemStack(), level, gt, day);
    }

    /**
     * Counts clicks on a loyal maid per day, resetting the counter when K_LOY_IDAY is stale. The
     * fifth click of a day grants the once-a-day gain, and later clicks are stopped by K_LOY_D1.
     */
    private static void loyalRightClickCount(LivingEntity target, long day) {
        if (!has(target, P_LOYAL)) return;
        CompoundTag td = target.getPersistentData();
        if (TlmpTags.getLong(td, K_LOY_IDAY) != day) {
            TlmpTags.putLong(td, K_LOY_IDAY, day);
            TlmpTags.putInt(td, K_LOY_ICNT, 0);
        }
        int cnt = TlmpTags.getInt(td, K_LOY_ICNT) + 1;
        TlmpTags.putInt(td, K_LOY_ICNT, cnt);
        if (cnt >= 5 && tryUseEventDay(td, day, K_LOY_D1)) {
            MaidStatsStore.change(target, 5, 5, 0, 0, 2);
        }
    }

    /**
     * Returns the first loyal maid the player owns within 32 blocks, other than the clicked one,
     * with obsession ≥70 and resentment ≥55. Returns null when there is none.
     */
    private static LivingEntity loyalJealousyOf(ServerPlayer player, ServerLevel level, LivingEntity target) {
        for (LivingEntity m : ownedMaidsWith(player, level, 32.0, P_LOYAL)) {
            if (m == target) continue;
            MaidStats s = MaidStatsStore.get(m);
            if (s.obsession >= 70 && s.resentment >= 55) return m;
        }
        return null;
    }

    /**
     * True while the player's trade lock runs and the target is not the maid that set it. The
     * warning is sent at most once per 200 ticks (ten seconds) through K_LOY_TRADE_MSG, a stamp
     * shared with tradeBlocked.
     */
    private static boolean maidBlocked(ServerPlayer player, LivingEntity target, long gt) {
        CompoundTag pt = player.getPersistentData();
        if (TlmpTags.getLong(pt, K_LOY_TRADE_UNTIL) <= gt) return false;
        java.util.UUID locked = TlmpTags.getUuid(pt, K_LOY_LOCK);
        if (locked != null && locked.equals(target.getUUID())) return false;
        long lastMsg = TlmpTags.getLong(pt, K_LOY_TRADE_MSG);
        if (gt - lastMsg >= 200L) {
            TlmpTags.putLong(pt, K_LOY_TRADE_MSG, gt);
            sendKey(player, LANG_PREFIX + "maid_blocks_you_from_other", true);
        }
        return true;
    }

    @SubscribeEvent
    public static void entityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Also cancels the entity-specific interaction with villagers, so a lock stops both
        // interaction paths. This handler only checks an existing lock and never starts one.
        if (event.getLevel().isClientSide()) return;
        if ((event.getTarget() instanceof Villager || event.getTarget() instanceof ZombieVillager)
                && event.getEntity() instanceof ServerPlayer player
                && tradeBlocked(player, event.getLevel().getGameTime())) {
            event.setCanceled(true);
        }
    }

    /* ---------------- Tame / pickup / wake ---------------- */

    @SubscribeEvent
    public static void animalTamed(AnimalTameEvent event) {
        // Taming any animal other than a maid costs lovestruck maids within 16 blocks once a day.
        if (event.getAnimal().level().isClientSide() || !(event.getAnimal().level() instanceof ServerLevel level)) return;
        if (!(event.getTamer() instanceof ServerPlayer player)) return;
        if (MaidCompat.isMaid(event.getAnimal())) return;
        long day = level.getDayTime() / 24000L;
        for (LivingEntity m : ownedMaidsWith(player, level, 16.0, P_LOVESTRUCK)) {
            if (tryUseEventDay(m.getPersistentData(), day, K_LVB_D2)) {
                MaidStatsStore.change(m, 0, -3, 3, 0, 3);
                sendKey(player, LANG_PREFIX + "maid_questions_tamed_creature", true);
            }
        }
    }

    @SubscribeEvent
    public static void itemPickup(ItemEntityPickupEvent.Post event) {
        // After the player picks up a sword, the first calm maid within 16 blocks with mood ≤25,
        // obsession >60 and three or more recorded owner deaths acts, once a day. She gives 4800
        // ticks (four minutes) of slowness at amplifier 2. The loop stops at her even when her
        // daily stamp is already used, so another maid cannot apply it instead.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!(event.getItemEntity().getItem().getItem() instanceof SwordItem)) return;
        long day = level.getDayTime() / 24000L;
        for (LivingEntity m : ownedMaidsWith(player, level, 16.0, P_CALM)) {
            MaidStats s = MaidStatsStore.get(m);
            CompoundTag d = m.getPersistentData();
            if (s.mood <= 25 && s.obsession > 60 && TlmpTags.getInt(d, K_CAL_DEATHS) >= 3) {
                if (tryUseEventDay(d, day, K_CAL_BAD)) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 4800, 2, true, true));
                    sendKey(player, LANG_PREFIX + "maid_glances_at_weapon", true);
                }
                break;
            }
        }
    }

    @SubscribeEvent
    public static void wakeUp(PlayerWakeUpEvent event) {
        // Waking from a bed ends the lucky-star bad luck and drops all break marks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        TlmpTags.remove(player.getPersistentData(), K_LS_BADLUCK);
        TlmpTags.remove(player.getPersistentData(), K_LS_MARKS);
    }

    /* ---------------- Interaction ---------------- */

    private static void onMaidInteracted(ServerPlayer player, LivingEntity target,
                                         ItemStack held, ServerLevel level, long gt, long day) {
        // These reactions need the clicking player to be the maid's owner.
        if (!MaidCompat.isOwner(target, player)) return;
        CompoundTag d = target.getPersistentData();

        // Solitary counts owner clicks inside a 6000-tick (five-minute) window that starts at the
        // first click, and solitaryEvents penalises five or more in one window. Example: a click
        // at gt 1000 opens the window, clicks up to gt 6999 add to the count, and the next one
        // restarts it at 1.
        if (has(target, P_SOLITARY)) {
            long win = TlmpTags.getLong(d, K_SOL_WIN);
            if (win == 0L || gt - win >= 6000L) {
                TlmpTags.putLong(d, K_SOL_WIN, gt);
                TlmpTags.putInt(d, K_SOL_CNT, 1);
            } else {
                TlmpTags.putInt(d, K_SOL_CNT, TlmpTags.getInt(d, K_SOL_CNT) + 1);
            }
        }

        // Records the time of the latest owner click, which loveAtFirstSightTick measures against
        // 24000 ticks.
        if (has(target, P_LOYAL)) {
            TlmpTags.putLong(d, K_LOY_LAST, gt);
        }

        // Any non-empty held stack counts as a gift for a lovestruck maid.
        if (has(target, P_LOVESTRUCK) && !held.isEmpty() && tryUseEventDay(d, day, K_LVB_D1)) {
            MaidStatsStore.change(target, 4, 4, -2, 0, 3);
            sendKey(player, LANG_PREFIX + "maid_spins_with_gift", false);
        }

        // The coward reacts only to a potion that isHealingPotion accepts.
        if (has(target, P_COWARD) && !held.isEmpty()
                && isHealingPotion(held) && tryUseEventDay(d, day, K_COW_D1)) {
            MaidStatsStore.change(target, 5, 5, -5, 5, -2);
            sendKey(player, LANG_PREFIX + "maid_clutches_healing_potion", false);
        }

        // An empty-handed click while the focused maid guards a crafting table opens a 600-tick
        // (30-second) window in which she steps aside. A click while a window is still open does
        // nothing.
        if (has(target, P_FOCUSED) && held.isEmpty()) {
            long until = TlmpTags.getLong(d, K_FOC_UNTIL);
            if (until > gt && TlmpTags.getLong(d, K_FOC_CLEAR) <= gt) {
                TlmpTags.putLong(d, K_FOC_CLEAR, gt + 600L);
                sendKey(player, LANG_PREFIX + "maid_reluctantly_steps_aside", false);
            }
        }
    }

    /**
     * True while K_LOY_TRADE_UNTIL lies in the future. The reminder shares the 200-tick throttle
     * with maidBlocked.
     */
    private static boolean tradeBlocked(ServerPlayer player, long gt) {
        long until = TlmpTags.getLong(player.getPersistentData(), K_LOY_TRADE_UNTIL);
        if (until <= gt) return false;
        long lastMsg = TlmpTags.getLong(player.getPersistentData(), K_LOY_TRADE_MSG);
        if (gt - lastMsg >= 200L) {
            TlmpTags.putLong(player.getPersistentData(), K_LOY_TRADE_MSG, gt);
            sendKey(player, LANG_PREFIX + "maid_pulls_hand_from_trade", true);
        }
        return true;
    }

    /**
     * Decides whether a crafting-table click is refused. The first focused maid within 32 blocks
     * with mood ≤30 that is not in a step-aside window blocks it. She starts a one-hour guard if
     * none is running, stores the table position for focusedEvents, and walks to it when standing.
     * Returning true makes rightClickBlock cancel the click.
     */
    private static boolean focusedBlocking(ServerPlayer player, BlockPos table) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        long gt = level.getGameTime();
        for (LivingEntity m : ownedMaidsWith(player, level, 32.0, P_FOCUSED)) {
            MaidStats s = MaidStatsStore.get(m);
            if (s.mood > 30) continue;
            CompoundTag d = m.getPersistentData();
            long until = TlmpTags.getLong(d, K_FOC_UNTIL);
            // A running guard keeps its end time. A maid in a step-aside window lets the click
            // through unless another maid blocks it.
            if (until > gt) {
                if (TlmpTags.getLong(d, K_FOC_CLEAR) > gt) continue;
            } else {
                TlmpTags.putLong(d, K_FOC_UNTIL, gt + REAL_HOUR);
            }
            TlmpTags.putLong(d, K_FOC_POS, table.asLong());
            if (m instanceof Mob mob && !isSitting(m)) {
                mob.getNavigation().moveTo(table.getX() + 0.5, table.getY(), table.getZ() + 0.5, 1.0);
            }
            sendKey(player, LANG_PREFIX + "maid_blocks_crafting_table", true);
            return true;
        }
        return false;
    }

    /* ---------------- Personality events ---------------- */

    private static void lonelyEvents(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_LONELY)) return;

        // An owner within 3 blocks adds 20 ticks, and 2400 ticks (two minutes) of unbroken
        // closeness gives a once-a-day gain and restarts the count. Moving away clears it.
        if (!ownerWithin(maid, level, 3.0).isEmpty()) {
            int acc = TlmpTags.getInt(d, K_LON_ACC) + 20;
            if (acc >= 2400 && tryUseEventDay(d, day, K_LON_D1)) {
                chg(s, 2, 4, -1, 0, 0);
                acc = 0;
            }
            TlmpTags.putInt(d, K_LON_ACC, acc);
        } else {
            TlmpTags.putInt(d, K_LON_ACC, 0);
        }

        // K_LON_AWAY holds the last time the owner was within 12 blocks, and the first run only
        // seeds it. After 12000 ticks (ten minutes) without the owner nearby, the penalty fires
        // once a day and the timer restarts.
        long away = TlmpTags.getLong(d, K_LON_AWAY);
        if (away == 0L) {
            TlmpTags.putLong(d, K_LON_AWAY, gt);
        } else if (!ownerWithin(maid, level, 12.0).isEmpty()) {
            TlmpTags.putLong(d, K_LON_AWAY, gt);
        } else if (gt - away >= 12000L && tryUseEventDay(d, day, K_LON_D2)) {
            chg(s, 0, -4, 2, 0, 2);
            TlmpTags.putLong(d, K_LON_AWAY, gt);
            notifyOwnerKey(maid, level, LANG_PREFIX + "maid_waited_ten_minutes", false);
        }

        // Below mood 20, an owner 3 to 24 blocks away gets 600 ticks of nausea on every run. Only
        // the message is limited to once a day.
        if (s.mood < 20) {
            List<ServerPlayer> owners = ownerWithin(maid, level, 24.0);
            if (!owners.isEmpty() && owners.get(0).distanceToSqr(maid) > 9.0) {
                owners.get(0).addEffect(new MobEffectInstance(MobEffects.CONFUSION, 600, 0, true, true));
                if (tryUseEventDay(d, day, K_LON_BAD)) {
                    notifyOwnerKey(maid, level, LANG_PREFIX + "maid_low_mood_distance_dizziness", false);
                }
            }
        }
    }

    private static void vigilantEvents(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_VIGILANT)) return;

        // Any monster within 10 blocks of the maid's box gives a once-a-day gain.
        if (!level.getEntitiesOfClass(Monster.class, maid.getBoundingBox().inflate(10.0)).isEmpty()) {
            if (tryUseEventDay(d, day, K_VIG_D1)) {
                chg(s, 0, 4, -1, 2, 0);
            }
        }

        // When this maid is unhappy, an owner within 16 blocks holding a sword, axe, bow, crossbow
        // or trident gets nausea on every run. The message is once a day.
        if (s.mood <= 40 && s.resentment > 70) {
            List<ServerPlayer> owners = ownerWithin(maid, level, 16.0);
            if (!owners.isEmpty() && isWeapon(owners.get(0).getMainHandItem())) {
                owners.get(0).addEffect(new MobEffectInstance(MobEffects.CONFUSION, 600, 0, true, true));
                if (tryUseEventDay(d, day, K_VIG_BAD)) {
                    notifyOwnerKey(maid, level, LANG_PREFIX + "maid_disgusted_by_weapon", false);
                }
            }
        }
    }

    private static void focusedEvents(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_FOCUSED)) return;

        // Tracks the maid's current task by name, using unknown when PersonalityLogic gives no
        // task object. K_FOC_SINCE is when the current task began and K_FOC_TASK is its name.
        Object task = PersonalityLogic.getTaskObject(maid);
        String kind = task == null ? "unknown" : PersonalityLogic.taskName(task);
        long since = TlmpTags.getLong(d, K_FOC_SINCE);

        if (since == 0L) {
            TlmpTags.putLong(d, K_FOC_SINCE, gt);
            TlmpTags.putString(d, K_FOC_TASK, kind);
        } else if (!kind.equals(TlmpTags.getString(d, K_FOC_TASK))) {
            TlmpTags.putString(d, K_FOC_TASK, kind);
            TlmpTags.putLong(d, K_FOC_SINCE, gt);
            long win = TlmpTags.getLong(d, K_FOC_WIN);
            ListTag kinds = TlmpTags.getList(d, K_FOC_KINDS, Tag.TAG_STRING);
            if (gt - win > 40 * 60L) {
                win = gt;
                kinds = new ListTag();
            }
            boolean present = false;
            for (int i = 0; i < kinds.size(); i++) {
                if (kind.equals(kinds.getString(i))) { present = true; break; }
            }
            if (!present) kinds.add(StringTag.valueOf(kind));
            TlmpTags.putLong(d, K_FOC_WIN, win);
            TlmpTags.putList(d, K_FOC_KINDS, kinds);
            TlmpTags.remove(d, K_FOC_CNT_LEGACY);
            if (kinds.size() >= 4 && tryUseEventDay(d, day, K_FOC_D2)) {
                chg(s, 0, -3, 1, -2, 0);
                TlmpTags.putList(d, K_FOC_KINDS, new ListTag());
                notifyOwnerKey(maid, level, LANG_PREFIX + "maid_distracted_by_mode_changes", false);
            }
        } else if (gt - since >= 36000L && tryUseEventDay(d, day, K_FOC_D1)) {
            chg(s, 4, 3, -1, 0, 0);
            TlmpTags.putLong(d, K_FOC_SINCE, gt);
        }

        // Applies while a crafting-table guard is active and the maid is a standing Mob. Outside a
        // step-aside window she walks back when more than 2 blocks from the table and its chunk is
        // loaded. Inside a window she only looks at it from within 8 blocks.
        long until = TlmpTags.getLong(d, K_FOC_UNTIL);
        if (until > gt && TlmpTags.contains(d, K_FOC_POS) && maid instanceof Mob mob && !isSitting(maid)) {
            BlockPos pos = BlockPos.of(TlmpTags.getLong(d, K_FOC_POS));
            double dist = maid.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            boolean clearing = TlmpTags.getLong(d, K_FOC_CLEAR) <= gt;
            if (clearing && dist > 4.0 && level.hasChunkAt(pos)) {
                mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 1.0);
            } else if (!clearing && dist <= 64.0) {
                mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
            }
        }
    }

    private static void discriminatingEvents(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_DISCRIMINATING)) return;

        // Villagers, zombie villagers and piglins within 12 blocks count as company she dislikes.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                maid.getBoundingBox().inflate(12.0),
                e -> e != maid && e.isAlive() && (e instanceof Villager || e instanceof ZombieVillager || e instanceof Piglin));

        // With none in range she adds 20 ticks, and 18000 ticks (fifteen minutes) gives a
        // once-a-day gain. Three or more villagers or piglins nearby cost a once-a-day penalty.
        // Zombie villagers reset the timer but do not count toward the three.
        if (near.isEmpty()) {
            int acc = TlmpTags.getInt(d, K_DIS_ACC) + 20;
            if (acc >= 18000 && tryUseEventDay(d, day, K_DIS_D1)) {
                chg(s, 5, 3, -2, 0, 0);
                acc = 0;
            }
            TlmpTags.putInt(d, K_DIS_ACC, acc);
        } else {
            TlmpTags.putInt(d, K_DIS_ACC, 0);
            int crowd = 0;
            for (LivingEntity e : near) {
                if (e instanceof Villager || e instanceof Piglin) crowd++;
            }
            if (crowd >= 3 && tryUseEventDay(d, day, K_DIS_D2)) {
                chg(s, 0, -3, -2, 0, 2);
            }
        }

        // Bad outcome, once a day: each villager within 16 blocks gets +5 special price difference
        // on every offer, capped at MAX_VILLAGER_PRICE_DIFF. K_DIS_VILL on the villager stops a
        // second maid from raising the same villager again that day.
        if (s.mood <= 30 && s.loyalty < 30 && s.resentment > 50 && tryUseEventDay(d, day, K_DIS_BAD)) {
            int cursed = 0;
            for (Villager v : level.getEntitiesOfClass(Villager.class, maid.getBoundingBox().inflate(16.0))) {
                CompoundTag vd = v.getPersistentData();
                if (TlmpTags.getLong(vd, K_DIS_VILL) == day) continue;
                TlmpTags.putLong(vd, K_DIS_VILL, day);
                for (MerchantOffer offer : v.getOffers()) {
                    offer.setSpecialPriceDiff(Math.min(MAX_VILLAGER_PRICE_DIFF, offer.getSpecialPriceDiff() + 5));
                }
                level.sendParticles(ParticleTypes.ANGRY_VILLAGER, v.getX(), v.getY() + 2.0, v.getZ(), 3, 0.3, 0.3, 0.3, 0.0);
                cursed++;
            }
            if (cursed > 0) {
                notifyOwnerKey(maid, level, LANG_PREFIX + "maid_rolls_eyes_at_village", false);
            }
        }
    }

    private static void clumsyEvents(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_CLUMSY)) return;
        // K_CLU_HIT is seeded on the first run and refreshed by every player hit in maidAttacked.
        // 24000 ticks (one game day) without a hit gives a once-a-day gain.
        long hit = TlmpTags.getLong(d, K_CLU_HIT);
        if (hit == 0L) {
            TlmpTags.putLong(d, K_CLU_HIT, gt);
        } else if (gt - hit >= 24000L && tryUseEventDay(d, day, K_CLU_D1)) {
            chg(s, 3, 4, -1, 0, 0);
            TlmpTags.putLong(d, K_CLU_HIT, gt);
        }
    }

    private static void clumsyFurnaces(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day) {
        if (!has(maid, P_CLUMSY)) return;
        // The daily stamp is taken before the search, so a day with no furnace holding food output
        // still uses it up.
        if (!tryUseEventDay(d, day, K_CLU_D2)) return;
        BlockPos origin = maid.blockPosition();
        // Scans 17 × 9 × 17 positions around the maid, skipping unloaded chunks. It turns the
        // first furnace-type output slot (slot 2) holding food into the same count of charcoal,
        // then stops.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-8, -4, -8), origin.offset(8, 4, 8))) {
            if (!level.hasChunkAt(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace)) continue;
            ItemStack out = furnace.getItem(2);
            if (!out.isEmpty() && out.has(DataComponents.FOOD)) {
                furnace.setItem(2, new ItemStack(Items.CHARCOAL, out.getCount()));
                furnace.setChanged();
                chg(s, 0, -4, 1, 0, 2);
                notifyOwnerKey(maid, level, LANG_PREFIX + "maid_apologizes_for_charcoal", false);
                return;
            }
        }
    }

    static void clumsyCurse(ServerPlayer owner, ServerLevel level) {
        // Sets a shuffle deadline 6000 ticks (five minutes) ahead for onPlayerTick to act on, and
        // gives Unluck for the same time.
        TlmpTags.putLong(owner.getPersistentData(), K_CLU_SHUFFLE, level.getGameTime() + 5 * 60 * 20L);
        owner.addEffect(new MobEffectInstance(MobEffects.UNLUCK, 5 * 60 * 20, 0, true, true));
        sendKey(owner, LANG_PREFIX + "clumsy_maid_death_bad_luck", true);
    }

    private static void arrogantEvents(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_ARROGANT)) return;

        // An owner within 16 blocks holding a golden sword pleases her once a day.
        List<ServerPlayer> owners = ownerWithin(maid, level, 16.0);
        if (!owners.isEmpty() && owners.get(0).getMainHandItem().is(Items.GOLDEN_SWORD)) {
            if (tryUseEventDay(d, day, K_ARO_D1)) {
                chg(s, 0, 5, -2, 0, 1);
            }
        }
        // At or below half health she holds a grudge once a day.
        if (maid.getHealth() <= maid.getMaxHealth() * 0.5F) {
            if (tryUseEventDay(d, day, K_ARO_D2)) {
                chg(s, 0, -3, 2, -2, 0);
                notifyOwnerKey(maid, level, LANG_PREFIX + "arrogant_maid_injured_grudge", false);
            }
        }

        // Bad outcome, once a day: 50 magic damage to each villager and wandering trader within 16
        // blocks. The message is sent only if at least one hurt call succeeded.
        if (s.mood < 30 && s.resentment > 50 && tryUseEventDay(d, day, K_ARO_BAD)) {
            int hurt = 0;
            net.minecraft.world.damagesource.DamageSource mag = level.damageSources().magic();
            for (Villager v : level.getEntitiesOfClass(Villager.class, maid.getBoundingBox().inflate(16.0))) {
                if (v.hurt(mag, 50.0F)) hurt++;
            }
            for (WanderingTrader v : level.getEntitiesOfClass(WanderingTrader.class, maid.getBoundingBox().inflate(16.0))) {
                if (v.hurt(mag, 50.0F)) hurt++;
            }
            if (hurt > 0) {
                notifyOwnerKey(maid, level, LANG_PREFIX + "maid_cold_smile_villagers_fall", true);
            }
        }
    }

    private static void solitaryEvents(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_SOLITARY)) return;

        // With no other living maid within 8 blocks she adds 20 ticks, and 6000 ticks (five
        // minutes) alone gives a once-a-day gain. Company resets the count.
        boolean hasMaidNear = !level.getEntitiesOfClass(LivingEntity.class,
                maid.getBoundingBox().inflate(8.0),
                e -> e != maid && MaidCompat.isMaid(e) && e.isAlive()).isEmpty();
        if (!hasMaidNear) {
            int acc = TlmpTags.getInt(d, K_SOL_ACC) + 20;
            if (acc >= 6000 && tryUseEventDay(d, day, K_SOL_D1)) {
                chg(s, 0, 5, -3, 0, -1);
                acc = 0;
            }
            TlmpTags.putInt(d, K_SOL_ACC, acc);
        } else {
            TlmpTags.putInt(d, K_SOL_ACC, 0);
        }

        // Reads the click window kept by onMaidInteracted. Five or more owner clicks in the
        // current 6000-tick window cost a once-a-day penalty and clear the window.
        long win = TlmpTags.getLong(d, K_SOL_WIN);
        int cnt = TlmpTags.getInt(d, K_SOL_CNT);
        if (win > 0L && gt - win < 6000L && cnt >= 5 && tryUseEventDay(d, day, K_SOL_D2)) {
            chg(s, 0, -4, 2, -2, 0);
            TlmpTags.putInt(d, K_SOL_CNT, 0);
            TlmpTags.putLong(d, K_SOL_WIN, 0L);
            notifyOwnerKey(maid, level, LANG_PREFIX + "reclusive_maid_ignores_you", false);
        }

        // Bad outcome, once a day: she tries to dig herself into the ground.
        if (s.mood <= 30 && s.resentment > 40 && tryUseEventDay(d, day, K_SOL_BAD)) {
            digSelfHole(maid, level);
        }
    }

    /**
     * Needs three breakable, non-air blocks below her feet and a non-air block at the fourth for
     * her to land on. Example with feet at y 64: blocks at 63, 62 and 61 are destroyed without
     * drops and she is moved to y 61. The original block at 63 is then put back above her, leaving
     * her in a two-block pocket.
     */
    private static void digSelfHole(LivingEntity maid, ServerLevel level) {
        if (!(maid instanceof Mob mob)) return;
        BlockPos feet = maid.blockPosition();
        BlockState floor = level.getBlockState(feet.below(1));
        if (!diggable(floor)) return;
        for (int i = 2; i <= 3; i++) {
            if (!diggable(level.getBlockState(feet.below(i)))) return;
        }
        if (level.getBlockState(feet.below(4)).isAir()) return;

        // canMaidBreak is asked about each of the three blocks. A refusal aborts the dig after her
        // mode has changed, so she still stops and sends a different message.
        boolean conflict = false;
        for (int i = 1; i <= 3; i++) {
            if (!PersonalityLogic.canMaidBreak(level, feet.below(i))) { conflict = true; break; }
        }
        // Switches her to home mode, or to idle mode when that fails, and halts pathing before any
        // block is touched.
        if (!PersonalityLogic.forceHomeMode(maid)) {
            PersonalityLogic.forceIdleMode(maid);
        }
        mob.getNavigation().stop();
        if (conflict) {
            notifyOwnerKey(maid, level, LANG_PREFIX + "maid_wants_to_bury_self_outside_area", true);
            return;
        }
        for (int i = 1; i <= 3; i++) {
            level.destroyBlock(feet.below(i), false, maid);
        }
        maid.teleportTo(feet.getX() + 0.5, feet.getY() - 3.0, feet.getZ() + 0.5);
        // Restores the floor block state captured before digging, closing the shaft above her.
        level.setBlockAndUpdate(feet.below(1), floor);
        notifyOwnerKey(maid, level, LANG_PREFIX + "maid_enters_home_mode_digs_hole", true);
    }

    private static void loveAtFirstSightTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_LOYAL)) return;

        // K_LOY_LAST is refreshed by owner clicks and whenever the owner is beyond 16 blocks. With
        // the owner nearby but no click for 24000 ticks (one game day), the penalty fires once a
        // day.
        long last = TlmpTags.getLong(d, K_LOY_LAST);
        if (last == 0L) {
            TlmpTags.putLong(d, K_LOY_LAST, gt);
        } else if (!ownerWithin(maid, level, 16.0).isEmpty()) {
            if (gt - last >= 24000L && tryUseEventDay(d, day, K_LOY_D2)) {
                chg(s, 0, -3, 3, 0, 3);
                TlmpTags.putLong(d, K_LOY_LAST, gt);
                notifyOwnerKey(maid, level, LANG_PREFIX + "maid_waits_for_you_eyes_glaze", false);
            }
        } else {
            TlmpTags.putLong(d, K_LOY_LAST, gt);
        }

        // Assist strike at closeness ≥85 and loyalty ≥70 when the owner within 64 blocks is under
        // half health. She hits her current non-player target from 3 to 8 blocks away (distance
        // squared above 9 and at most 64) for her full attack damage. It fires once per run,
        // without closing the distance.
        if (s.closeness >= 85 && s.loyalty >= 70 && maid instanceof Mob mob && mob.getTarget() != null) {
            LivingEntity target = mob.getTarget();
            List<ServerPlayer> owners = ownerWithin(maid, level, 64.0);
            if (target.isAlive() && !(target instanceof Player)
                    && !owners.isEmpty() && owners.get(0).getHealth() < owners.get(0).getMaxHealth() * 0.5F
                    && maid.distanceToSqr(target) > 9.0 && maid.distanceToSqr(target) <= 64.0) {
                // Skipped when she has no attack damage attribute or its value is zero.
                if (maid.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
                    double dmg = maid.getAttributeValue(Attributes.ATTACK_DAMAGE);
                    if (dmg > 0.0) {
                        mob.getLookControl().setLookAt(target);
                        mob.swing(InteractionHand.MAIN_HAND);
                        target.hurt(level.damageSources().mobAttack(maid), (float) dmg);
                    }
                }
            }
        }
    }

    private static void battleFanaticTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_BATTLE_FANATIC)) return;
        // Bad outcome, once a day, at mood ≤30 and resentment >75. The owner is looked up across
        // the whole server, not just nearby. A creative owner has health set to 0, since creative
        // players ignore normal damage; others take 20 magic damage.
        if (s.mood <= 30 && s.resentment > 75 && tryUseEventDay(d, day, K_BF_BAD)) {
            ServerPlayer owner = ownerPlayer(maid, level);
            if (owner != null) {
                if (owner.isCreative()) {
                    sendKey(owner, LANG_PREFIX + "maid_backstabs_you", true);
                    owner.setHealth(0f);
                } else {
                    owner.hurt(level.damageSources().magic(), 20f);
                    sendKey(owner, LANG_PREFIX + "maid_backstab_magic_damage", true);
                }
            }
        }
    }

    private static void luckyStarTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_LUCKY_STAR)) return;
        // Bad outcome, once a day: sets the owner's bad-luck flag. drops, breakBlock and
        // entityJoin read it, and wakeUp clears it.
        if (s.mood <= 30 && s.resentment > 60 && s.closeness < 20 && tryUseEventDay(d, day, K_LS_BAD)) {
            ServerPlayer owner = ownerPlayer(maid, level);
            if (owner != null) {
                TlmpTags.putInt(owner.getPersistentData(), K_LS_BADLUCK, 1);
                sendKey(owner, LANG_PREFIX + "maid_dejected_bad_luck", true);
            }
        }
    }

    private static void socialTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_SOCIAL)) return;

        // Once-a-day gain when another living maid with the same owner is within 48 blocks. It
        // checks the K_SOC_D1 stamp directly in the day + 1 form that tryUseEventDay uses, before
        // running the entity search.
        if (TlmpTags.getLong(d, K_SOC_D1) != day + 1 && !level.getEntitiesOfClass(LivingEntity.class,
                maid.getBoundingBox().inflate(48.0),
                e -> e != maid && MaidCompat.isMaid(e) && e.isAlive() && sameOwner(maid, e)).isEmpty()) {
            TlmpTags.putLong(d, K_SOC_D1, day + 1);
            chg(s, 5, 3, 0, 2, 0);
        }

        // Villagers or maids within 8 blocks count as company. 30000 ticks (25 minutes) without
        // any costs a once-a-day penalty.
        boolean crowd = !level.getEntitiesOfClass(LivingEntity.class,
                maid.getBoundingBox().inflate(8.0),
                e -> e != maid && e.isAlive() && (e instanceof Villager || MaidCompat.isMaid(e))).isEmpty();
        if (!crowd) {
            int acc = TlmpTags.getInt(d, K_SOC_ACC) + 20;
            if (acc >= 30000 && tryUseEventDay(d, day, K_SOC_D2)) {
                chg(s, 0, -3, 2, 0, 3);
                acc = 0;
            }
            TlmpTags.putInt(d, K_SOC_ACC, acc);
        } else {
            TlmpTags.putInt(d, K_SOC_ACC, 0);
        }

        // When she is happy and devoted, owners within 32 blocks get Hero of the Village at
        // amplifier 2. Every living maid within 32 blocks, this one included and whatever her
        // owner, gets Speed. Lengths of 220 and 40 ticks outlast the 20-tick run interval, so the
        // effects stay on while the conditions hold.
        if (s.loyalty >= 70 && s.closeness >= 70 && s.mood > 50) {
            for (ServerPlayer owner : ownerWithin(maid, level, 32.0)) {
                owner.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 220, 2, true, false));
            }
            for (LivingEntity m : level.getEntitiesOfClass(LivingEntity.class, maid.getBoundingBox().inflate(32.0),
                    e -> MaidCompat.isMaid(e) && e.isAlive())) {
                m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false));
            }
        }
    }

    private static void caringTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_CARING)) return;

        // Uses the first owner entry within 16 blocks; with none, the full-health timer resets.
        List<ServerPlayer> owners = ownerWithin(maid, level, 16.0);
        if (owners.isEmpty()) {
            TlmpTags.putInt(d, K_CAR_ACC, 0);
            return;
        }
        ServerPlayer owner = owners.get(0);
        // An owner at full health adds 20 ticks, and 12000 ticks (ten minutes) gives a once-a-day
        // gain. Any missing health resets the count.
        if (owner.getHealth() >= owner.getMaxHealth()) {
            int acc = TlmpTags.getInt(d, K_CAR_ACC) + 20;
            if (acc >= 12000 && tryUseEventDay(d, day, K_CAR_D1)) {
                chg(s, 0, 5, -2, 2, 0);
                acc = 0;
            }
            TlmpTags.putInt(d, K_CAR_ACC, acc);
        } else {
            TlmpTags.putInt(d, K_CAR_ACC, 0);
        }
        // At food level 6 or below she gives one bread, once a day.
        if (owner.getFoodData().getFoodLevel() <= 6 && tryUseEventDay(d, day, K_CAR_D2)) {
            chg(s, 0, -2, 2, 0, 5);
            give(owner, new ItemStack(Items.BREAD, 1));
            sendKey(owner, LANG_PREFIX + "maid_gives_bread", false);
        }
        if (s.closeness >= 80 && s.loyalty >= 70) {
            // Looks up this mod's item by id and asks LootTrinketMaidBauble whether the maid wears
            // it.
            net.minecraft.world.item.Item forestWreathItem = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                            "touhou_little_maid_personality", "child_of_the_forest"));
            boolean hasWreath = LootTrinketMaidBauble.hasBauble(maid, forestWreathItem);
            if (hasWreath) {
                // caringTick runs only when gt is a multiple of 20, so gt % 100 == 0 holds on
                // every fifth run. Every five seconds, Instant Health at amplifier 2 reaches
                // players, maids and undead within 7 blocks, and it hurts the undead because
                // healing is inverted for them. The non-undead among them get Regeneration.
                boolean pulse = (gt % 100L) == 0L;
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        maid.getBoundingBox().inflate(7.0),
                        e -> e instanceof Player || MaidCompat.isMaid(e)
                                || e.isInvertedHealAndHarm())) {
                    if (pulse) {
                        e.addEffect(new MobEffectInstance(MobEffects.HEAL, 1, 2, true, false));
                    }
                    if (!e.isInvertedHealAndHarm()) {
                        e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 2, true, false));
                    }
                }
            } else {
                // Without the wreath, players within 8 blocks get Regeneration at amplifier 2.
                for (Player p : level.getEntitiesOfClass(Player.class, maid.getBoundingBox().inflate(8.0))) {
                    p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 2, true, false));
                }
            }
        }
    }

    private static void nobleTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_NOBLE)) return;

        // When this maid is unhappy, the first owner entry within 16 blocks whose worn armour
        // poorArmor rejects gets nausea on each run. The message is once a day.
        if (s.mood <= 35 && s.resentment > 50) {
            for (ServerPlayer owner : ownerWithin(maid, level, 16.0)) {
                if (poorArmor(owner)) {
                    owner.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 600, 0, true, true));
                    if (tryUseEventDay(d, day, K_NOB_BAD)) {
                        sendKey(owner, LANG_PREFIX + "maid_disgusted_by_outfit", false);
                    }
                    break;
                }
            }
        }
    }

    private static void nobleBagCheck(LivingEntity maid, MaidStats s, CompoundTag d, long day) {
        // Runs every 200 ticks. One or more cultured items in her inventory gives a once-a-day
        // gain, and none gives a once-a-day penalty. The two outcomes use separate stamps, so she
        // can get both on one day if her inventory changes.
        if (!has(maid, P_NOBLE)) return;
        boolean cultured = PersonalityLogic.countInventoryItems(maid, FullPersonalityEvents::isCultured) > 0;
        if (cultured) {
            if (tryUseEventDay(d, day, K_NOB_D1)) {
                chg(s, 0, 4, -1, 2, 0);
            }
        } else if (tryUseEventDay(d, day, K_NOB_D2)) {
            chg(s, 0, -3, 2, -2, 0);
        }
    }

    private static void yandereTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_YANDERE)) return;
        // During horror, horrorTick replaces the normal checks.
        if (TlmpTags.getLong(d, K_HORROR) > gt) {
            horrorTick(maid, level, gt);
            return;
        }
        // Once a day, when the owner is within 8 blocks and another living maid stands within 3
        // blocks of the owner, she loses mood, gains obsession and warns the owner.
        List<ServerPlayer> owners = ownerWithin(maid, level, 8.0);
        if (!owners.isEmpty()) {
            ServerPlayer owner = owners.get(0);
            boolean rival = !level.getEntitiesOfClass(LivingEntity.class,
                    owner.getBoundingBox().inflate(3.0),
                    e -> e != maid && MaidCompat.isMaid(e) && e.isAlive()).isEmpty();
            if (rival && tryUseEventDay(d, day, K_YAN_D2)) {
                chg(s, 0, -4, 0, 2, 5);
                sendKey(owner, LANG_PREFIX + "maid_warns_intruder", true);
            }
        }
    }

    /**
     * Translation keys for the whispers. horrorTick and sendText pick one at random and pass it as
     * a nested translatable argument.
     */
    private static final String[] HORROR_LINES = {
            LANG_PREFIX + "yandere_never_leave",
            LANG_PREFIX + "horror_whisper_escape_denied",
            LANG_PREFIX + "horror_whisper_forever_watching",
            LANG_PREFIX + "horror_whisper_only_us_left",
            LANG_PREFIX + "horror_whisper_mine_from_start",
            LANG_PREFIX + "horror_whisper_forgive_if_still",
            LANG_PREFIX + "horror_whisper_love_repetition",
            LANG_PREFIX + "horror_whisper_erase_her"
    };

    private static void horrorTick(LivingEntity maid, ServerLevel level, long gt) {
        ServerPlayer owner = ownerPlayer(maid, level);
        // Whispers to the owner when gt modulo 600 equals a phase taken from the maid's entity id.
        // Soul particles are emitted on every call.
        int phase = Math.floorMod(maid.getId(), 600);
        if (owner != null && gt % 600L == phase) {
            String line = HORROR_LINES[level.getRandom().nextInt(HORROR_LINES.length)];
            sendKey(owner, LANG_PREFIX + "yandere_maid_whisper", true, owner.getGameProfile().getName(), Component.translatable(line));
        }
        level.sendParticles(ParticleTypes.SOUL, maid.getX(), maid.getY() + 1.6, maid.getZ(), 6, 0.4, 0.4, 0.4, 0.05);

        // Every 40 game ticks, each living entity other than the maid whose box meets the kill
        // area takes Float.MAX_VALUE generic-kill damage. Item entities and experience orbs there
        // are discarded. PersonalityLogic.allEntities supplies the entities.
        if (gt % 40L == 0L) {
            net.minecraft.world.phys.AABB area = horrorKillArea(maid, level);
            net.minecraft.world.damagesource.DamageSource src = level.damageSources().genericKill();
            for (Entity e : PersonalityLogic.allEntities(level)) {
                if (e == maid || !area.intersects(e.getBoundingBox())) continue;
                if (e instanceof LivingEntity living) {
                    if (living.isAlive()) living.hurt(src, Float.MAX_VALUE);
                } else if (e instanceof ItemEntity || e instanceof ExperienceOrb) {
                    e.discard();
                }
            }
        }
    }

    private static net.minecraft.world.phys.AABB horrorKillArea(LivingEntity maid, ServerLevel level) {
        // Covers a 7 × 7 chunk square centred on the maid's chunk, over the full build height plus
        // one block each way. Example: chunk x 2 gives min x (2 − 3) × 16 = −16 and max x (2 + 4)
        // × 16 = 96, which is 112 blocks across.
        net.minecraft.world.level.ChunkPos cp = maid.chunkPosition();
        double minX = (cp.x - 3) << 4, minZ = (cp.z - 3) << 4;
        double maxX = (cp.x + 4) << 4, maxZ = (cp.z + 4) << 4;
        return new net.minecraft.world.phys.AABB(minX, level.getMinBuildHeight() - 1.0, minZ,
                maxX, level.getMaxBuildHeight() + 1.0, maxZ);
    }

    private static void startHorror(LivingEntity maid, ServerLevel level, String killerDesc) {
        // Sets the horror end time REAL_HOUR ahead and sends the owner a dark red notice. It also
        // sends a whisper naming the cause through the PlayerList overload of sendText.
        CompoundTag d = maid.getPersistentData();
        TlmpTags.putLong(d, K_HORROR, level.getGameTime() + REAL_HOUR);
        net.minecraft.network.chat.Component warning = Component.translatable(LANG_PREFIX + "horror_event_no_loss").withStyle(ChatFormatting.DARK_RED);
        ServerPlayer ownerPlayer = ownerPlayer(maid, level);
        if (ownerPlayer != null) ownerPlayer.sendSystemMessage(warning);
        sendText(level.getServer().getPlayerList(), maid, killerDesc);
    }

    private static void sendText(net.minecraft.server.players.PlayerList list, LivingEntity maid, String killerDesc) {
        // Looks up the owner across the server and sends the reason whisper with a random line.
        // Nothing is sent while the owner is offline.
        java.util.UUID owner = PersonalityLogic.ownerUuid(maid);
        ServerPlayer p = owner == null ? null : list.getPlayer(owner);
        if (p != null) {
            sendKey(p, LANG_PREFIX + "horror_reason_whisper", true, killerDesc, Component.translatable(HORROR_LINES[p.getRandom().nextInt(HORROR_LINES.length)]));
        }
    }

    // Regenerates the owner while this yandere is the only maid they own in this level.
    private static void yandereSoleMaidGuard(LivingEntity maid, ServerLevel level) {
        if (!has(maid, P_YANDERE)) return;
        java.util.UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
        if (p == null) return;
        if (p.level() != level) return;
        // Counting stops as soon as a second owned maid is found, since tamed > 1 already decides
        // the answer. The 220-tick effect outlasts the 200-tick call interval, so it stays on
        // continuously while the condition holds.
        int tamed = 0;
        for (Entity e : level.getAllEntities()) {
            if (e instanceof LivingEntity other && MaidCompat.isMaid(other)
                    && owner.equals(PersonalityLogic.ownerUuid(other)) && ++tamed > 1) {
                break;
            }
        }
        if (tamed <= 1) {
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 220, 2, true, false));
        }
    }

    private static void cowardTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_COWARD)) return;
        // A monster within 3 blocks frightens her once a day.
        if (!level.getEntitiesOfClass(Monster.class, maid.getBoundingBox().inflate(3.0)).isEmpty()) {
            if (tryUseEventDay(d, day, K_COW_D2)) {
                chg(s, 0, -2, 2, -1, 0);
            }
        }

        // Rescue, once a day and only when MaidGoodTriggers allows it. When she is devoted and the
        // owner within 24 blocks is at or below 20% health, she teleports the owner the way a
        // chorus fruit does.
        if (s.loyalty >= 80 && s.closeness >= 70) {
            List<ServerPlayer> owners = ownerWithin(maid, level, 24.0);
            if (!owners.isEmpty()) {
                ServerPlayer owner = owners.get(0);
                if (owner.getHealth() <= owner.getMaxHealth() * 0.2F
                        && MaidGoodTriggers.ready(maid, level)
                        && tryUseEventDay(d, day, K_COW_RESCUE)) {
                    MaidGoodTriggers.start(maid, level);
                    chorusTeleport(owner);
                    sendKey(owner, LANG_PREFIX + "maid_feeds_chorus_fruit", false);
                }
            }
        }
    }

    private static void chorusTeleport(ServerPlayer player) {
        // Tries up to eight random spots within 12 blocks horizontally and 4 vertically.
        // randomTeleport returns false when it cannot place the player, and the first success
        // plays the chorus sound at the new position. If all eight tries fail, nothing happens.
        net.minecraft.util.RandomSource random = player.getRandom();
        for (int i = 0; i < 8; i++) {
            double nx = player.getX() + (random.nextDouble() * 24.0 - 12.0);
            double ny = player.getY() + (random.nextDouble() * 8.0 - 4.0);
            double nz = player.getZ() + (random.nextDouble() * 24.0 - 12.0);
            if (player.randomTeleport(nx, ny, nz, true)) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
        }
    }

    private static void lovestruckTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_LOVESTRUCK)) return;
        // Gives owners within 16 blocks Strength II and Haste II. The 220-tick length keeps them
        // running between the 20-tick checks.
        if (s.closeness >= 85 && s.mood >= 70) {
            for (ServerPlayer owner : ownerWithin(maid, level, 16.0)) {
                owner.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 220, 1, true, false));
                owner.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 220, 1, true, false));
            }
        }
    }

    private static void masochistTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_MASOCHIST)) return;
        // Every player hit in maidAttacked resets K_MA_HIT. 18000 ticks (fifteen minutes) without
        // one gives a once-a-day change.
        long hit = TlmpTags.getLong(d, K_MA_HIT);
        if (hit == 0L) {
            TlmpTags.putLong(d, K_MA_HIT, gt);
        } else if (gt - hit >= 18000L && tryUseEventDay(d, day, K_MA_D2)) {
            chg(s, 0, 2, 0, -1, 2);
            TlmpTags.putLong(d, K_MA_HIT, gt);
        }
        // When devoted, she gives owners within 16 blocks Resistance II.
        if (s.closeness >= 80 && s.obsession >= 50 && s.loyalty >= 80) {
            for (ServerPlayer owner : ownerWithin(maid, level, 16.0)) {
                owner.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 220, 1, true, false));
            }
        }
        // When miserable, she puts Wither at amplifier 2 on herself for 40 ticks, renewed each run
        // while the condition holds.
        if (s.mood <= 25 && s.resentment > 80 && s.closeness < 70 && s.loyalty < 70) {
            maid.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 2, true, true));
        }
    }

    private static void cruelTick(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        if (!has(maid, P_CRUEL)) return;
        // countMaidKill sets K_CR_KILL on each of her kills. 24000 ticks without one costs mood
        // once a day.
        long lastKill = TlmpTags.getLong(d, K_CR_KILL);
        if (lastKill == 0L) {
            TlmpTags.putLong(d, K_CR_KILL, gt);
        } else if (gt - lastKill >= 24000L && tryUseEventDay(d, day, K_CR_D2)) {
            chg(s, 0, -4, 3, 0, 2);
            TlmpTags.putLong(d, K_CR_KILL, gt);
        }

        // Bad outcome, once a day: animals other than maids, villagers and wandering traders
        // within 32 blocks take Float.MAX_VALUE generic-kill damage.
        if (s.obsession >= 90 && s.resentment > 70) {
            if (tryUseEventDay(d, day, K_CR_BAD)) {
                int killed = 0;
                net.minecraft.world.phys.AABB box = maid.getBoundingBox().inflate(32.0);
                net.minecraft.world.damagesource.DamageSource src = level.damageSources().genericKill();
                for (Animal a : level.getEntitiesOfClass(Animal.class, box, e -> !MaidCompat.isMaid(e))) {
                    if (a.hurt(src, Float.MAX_VALUE)) killed++;
                }
                for (Villager v : level.getEntitiesOfClass(Villager.class, box)) {
                    if (v.hurt(src, Float.MAX_VALUE)) killed++;
                }
                for (WanderingTrader v : level.getEntitiesOfClass(WanderingTrader.class, box)) {
                    if (v.hurt(src, Float.MAX_VALUE)) killed++;
                }
                if (killed > 0) {
                    notifyOwnerKey(maid, level, LANG_PREFIX + "maid_kills_nearby_mobs_villagers", true);
                }
            }
        }
    }

    /* ---------------- owner uuid change ---------------- */

    private static void ownerUuidWatch(LivingEntity maid, MaidStats s, ServerLevel level, CompoundTag d, long day, long gt) {
        // Only yandere and social maids track owner changes. K_OWNER remembers the first owner
        // seen, and while no record exists the current owner is simply adopted.
        boolean yandere = has(maid, P_YANDERE);
        boolean social = has(maid, P_SOCIAL);
        if (!yandere && !social) return;

        java.util.UUID current = PersonalityLogic.ownerUuid(maid);
        java.util.UUID last = TlmpTags.getUuidString(d, K_OWNER);
        if (last == null) {
            if (current != null) TlmpTags.putUuidString(d, K_OWNER, current);
            return;
        }
        // A current owner of null also counts as a change from the recorded one.
        if (current != null && current.equals(last)) return;

        // A yandere refuses the change by restoring the recorded owner, and starts horror unless
        // it is already running.
        if (yandere) {
            if (TlmpTags.getLong(d, K_HORROR) <= gt) {
                startHorror(maid, level, Component.translatable(LANG_PREFIX + "yandere_taming_bond_rewritten").getString());
            }
            setMaidOwner(maid, last, level);
            TlmpTags.putUuidString(d, K_OWNER, last);
            return;
        }

        // A social maid accepts the new owner, or none. With resentment ≥50 she then, once a day,
        // removes up to five maids of the former owner.
        TlmpTags.putUuidString(d, K_OWNER, current);

        if (social && s.resentment >= 50 && tryUseEventDay(d, day, K_SOC_BAD)) {
            purgeMaidsOf(maid, level, last);
        }
    }

    private static void purgeMaidsOf(LivingEntity socialMaid, ServerLevel level, java.util.UUID formerOwner) {
        // Finds living maids within 48 blocks of the social maid whose owner is the former owner,
        // then unbinds and discards at most five in list order. It tells the former owner if
        // online, and this maid's current owner. Nothing is sent when no maid was removed.
        List<LivingEntity> maids = level.getEntitiesOfClass(LivingEntity.class,
                socialMaid.getBoundingBox().inflate(48.0),
                e -> e != socialMaid && MaidCompat.isMaid(e) && e.isAlive()
                        && formerOwner.equals(PersonalityLogic.ownerUuid(e)));
        // Example: seven matching maids give max = 5, so two remain.
        int max = Math.min(5, maids.size());
        for (int i = 0; i < max; i++) {
            LivingEntity m = maids.get(i);
            unbindOwner(m);
            m.discard();
        }
        if (max <= 0) return;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.getUUID().equals(formerOwner)) {
                sendKey(p, LANG_PREFIX + "maids_dissipate_distant", true);
                break;
            }
        }
        notifyOwnerKey(socialMaid, level, LANG_PREFIX + "socialite_maid_mark_changed", true);
    }

    /* ---------------- Loot / record tables ---------------- */

    private static final Item[] RARE_TABLE = {
            Items.DIAMOND, Items.EMERALD, Items.ENDER_PEARL, Items.IRON_INGOT,
            Items.GOLD_INGOT, Items.LAPIS_LAZULI
    };

    /**
     * Pool from which the lonely maid's morning gift draws one disc.
     */
    private static final Item[] RECORDS = {
            Items.MUSIC_DISC_13, Items.MUSIC_DISC_CAT, Items.MUSIC_DISC_BLOCKS,
            Items.MUSIC_DISC_CHIRP, Items.MUSIC_DISC_FAR, Items.MUSIC_DISC_MALL,
            Items.MUSIC_DISC_MELLOHI, Items.MUSIC_DISC_STAL, Items.MUSIC_DISC_STRAD,
            Items.MUSIC_DISC_WARD, Items.MUSIC_DISC_11, Items.MUSIC_DISC_WAIT,
            Items.MUSIC_DISC_OTHERSIDE, Items.MUSIC_DISC_5, Items.MUSIC_DISC_PIGSTEP
    };

    private static boolean isRareLoot(ItemStack stack) {
        // RARE_TABLE entries, ancient debris and netherite scrap count as rare. A drop list
        // holding any of them makes the cruel bonus skip its extra rare item.
        for (Item it : RARE_TABLE) if (stack.is(it)) return true;
        return stack.is(Items.ANCIENT_DEBRIS) || stack.is(Items.NETHERITE_SCRAP);
    }

    /* ---------------- Utility common ---------------- */

    private static boolean has(LivingEntity maid, int personality) {
        // The single place where personality ids are checked; it delegates to PersonalityLogic.
        return PersonalityLogic.hasPersonality(maid, personality);
    }

    private static boolean tryUseEventDay(CompoundTag d, long day, String key) {
        // Once-a-day gate keyed by name. It returns false when the key already holds day + 1,
        // otherwise stores day + 1 and returns true. Storing day + 1 means a stored 0 never counts
        // as used, even on day 0. Example: on day 5 the first call stores 6 and returns true, and
        // a second call that day sees 6 and returns false. On day 6 the check compares 6 with 7,
        // so it passes again.
        if (TlmpTags.getLong(d, key) == day + 1) return false;
        TlmpTags.putLong(d, key, day + 1);
        return true;
    }

    private static void chg(MaidStats s, int closeness, int mood, int resentment, int loyalty, int obsession) {
        // Applies five deltas to the stats object by index: 0 closeness, 1 mood, 2 resentment, 3
        // loyalty, 4 obsession. Any clamping is left to MaidStats.add.
        s.add(0, closeness);
        s.add(1, mood);
        s.add(2, resentment);
        s.add(3, loyalty);
        s.add(4, obsession);
    }

    private static List<ServerPlayer> ownerWithin(LivingEntity maid, ServerLevel level, double radius) {
        // Players within the radius of the maid's box whose UUID is the owner's, excluding
        // spectators. The list is empty when the maid has no owner. Player UUIDs are unique, so at
        // most one entry matches and callers read get(0).
        java.util.UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) return List.of();
        return level.getEntitiesOfClass(ServerPlayer.class, maid.getBoundingBox().inflate(radius),
                p -> p.getUUID().equals(owner) && !p.isSpectator());
    }

    private static ServerPlayer ownerPlayer(LivingEntity maid, ServerLevel level) {
        // Finds the owner anywhere on the server, possibly in another level. Returns null when the
        // owner is offline or the maid is unowned.
        java.util.UUID owner = PersonalityLogic.ownerUuid(maid);
        return owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
    }

    private static List<LivingEntity> ownedMaidsWith(Entity owner, ServerLevel level, double radius, int personality) {
        // Living maids within the radius of the given entity that have the personality and are
        // owned by that entity. Event handlers use it when the player is known and the maids must
        // be found.
        return level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(radius),
                e -> e != owner && MaidCompat.isMaid(e) && e.isAlive()
                        && PersonalityLogic.hasPersonality(e, personality)
                        && MaidCompat.isOwner(e, owner));
    }

    private static boolean sameOwner(LivingEntity a, LivingEntity b) {
        // False when a has no owner, so two unowned maids never match.
        java.util.UUID oa = PersonalityLogic.ownerUuid(a);
        return oa != null && oa.equals(PersonalityLogic.ownerUuid(b));
    }

    private static void give(Player player, ItemStack stack) {
        // Inventory.add shrinks the copy by what fitted, and any remainder is dropped at the
        // player. The caller's stack is left as it was.
        if (stack.isEmpty()) return;
        ItemStack copy = stack.copy();
        player.getInventory().add(copy);
        if (!copy.isEmpty()) player.drop(copy, false);
    }

    private static void sendText(Player player, String text, boolean alarm) {
        Component message = alarm
                ? Component.literal(text).withStyle(ChatFormatting.RED)
                : Component.literal(text);
        player.sendSystemMessage(message);
    }

    private static void sendKey(Player player, String key, boolean alarm, Object... args) {
        // Builds a translatable message with optional arguments, coloured red when alarm is true.
        MutableComponent message = Component.translatable(key, args);
        if (alarm) message = message.withStyle(ChatFormatting.RED);
        player.sendSystemMessage(message);
    }

    private static void notifyOwner(LivingEntity maid, ServerLevel level, String text, boolean alarm) {
        java.util.UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
        if (p != null && !p.isSpectator()) sendText(p, text, alarm);
    }

    private static void notifyOwnerKey(LivingEntity maid, ServerLevel level, String key, boolean alarm, Object... args) {
        // Sends to the owner wherever they are on the server, skipping spectators and offline
        // owners.
        java.util.UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
        if (p != null && !p.isSpectator()) sendKey(p, key, alarm, args);
    }

    private static boolean isSitting(Entity entity) {
        // Checks the maid sitting pose first, then any tamable animal's sitting pose; otherwise
        // the sleeping pose counts as sitting.
        if (entity instanceof EntityMaid em) return em.isMaidInSittingPose();
        if (entity instanceof net.minecraft.world.entity.TamableAnimal t) return t.isInSittingPose();
        return entity.getPose() == Pose.SLEEPING;
    }

    private static boolean isWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        return item instanceof SwordItem || item instanceof AxeItem || item instanceof BowItem
                || item instanceof CrossbowItem || item instanceof TridentItem;
    }

    private static boolean isHealingPotion(ItemStack stack) {
        // Accepts drinkable, splash and lingering potions and reads the custom tag from
        // TouhouLittleMaidPersonality.tagOf. A Potion string containing healing, regeneration or
        // instant_health matches. So does any CustomPotionEffects entry whose Id equals the
        // registry id of Instant Health or Regeneration. With no tag the result is false.
        if (!(stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION))) return false;
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null) return false;
        String potion = tag.getString("Potion");
        if (potion.contains("healing") || potion.contains("regeneration") || potion.contains("instant_health")) return true;
        int healId = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getId(MobEffects.HEAL.value());
        int regenId = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getId(MobEffects.REGENERATION.value());
        ListTag list = tag.getList("CustomPotionEffects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            int id = list.getCompound(i).getInt("Id");
            if (id == healId || id == regenId) return true;
        }
        return false;
    }

    private static boolean poorArmor(Player player) {
        // True when every worn armour piece has a registry path starting with leather_. Empty
        // slots are skipped, so a player wearing nothing also counts.
        for (ItemStack s : player.getInventory().armor) {
            if (s.isEmpty()) continue;
            String path = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
            if (!path.startsWith("leather_")) return false;
        }
        return true;
    }

    private static boolean isCultured(ItemStack stack) {
        // Paintings, books, writable books and enchanted books count, and so do block items whose
        // default state is in the flowers block tag.
        if (stack.isEmpty()) return false;
        if (stack.is(Items.PAINTING) || stack.is(Items.BOOK) || stack.is(Items.WRITABLE_BOOK) || stack.is(Items.ENCHANTED_BOOK)) return true;
        if (stack.getItem() instanceof BlockItem bi) return bi.getBlock().defaultBlockState().is(BlockTags.FLOWERS);
        return false;
    }

    private static String describeKiller(Entity killer) {
        // Returns the player's name for a player killer; otherwise a translated fallback text
        // resolved on the server.
        if (killer instanceof Player p) return p.getGameProfile().getName();
        return Component.translatable(LANG_PREFIX + "horror_killer_fallback_cold_command").getString();
    }

    private static void setMaidOwner(LivingEntity maid, java.util.UUID uuid, ServerLevel level) {
        // For tamable maids, sets the tame flag exactly when a UUID is given, and sets that UUID
        // as owner.
        if (maid instanceof net.minecraft.world.entity.TamableAnimal t) {
            t.setTame(uuid != null, true);
            t.setOwnerUUID(uuid);
        }
        writeOwnerField(maid, uuid);
    }

    private static void unbindOwner(LivingEntity maid) {
        // Clears the owner and the tame flag so the maid is bound to no one.
        if (maid instanceof net.minecraft.world.entity.TamableAnimal t) {
            t.setOwnerUUID(null);
            t.setTame(false, true);
        }
        writeOwnerField(maid, null);
    }

    private static boolean diggable(BlockState state) {
        // Non-air blocks with a destroy time of 0 or more; unbreakable blocks report a negative
        // destroy time.
        return !state.isAir() && state.getBlock().defaultDestroyTime() >= 0.0F;
    }

    private static void writeOwnerField(LivingEntity maid, java.util.UUID uuid) {
        if (maid instanceof net.minecraft.world.entity.TamableAnimal t) t.setOwnerUUID(uuid);
    }

    private static ItemStack explorerMap(ServerLevel level, BlockPos from, TagKey<Structure> tag) {
        // Finds the nearest structure in the tag within a search radius of 100 from the start
        // position, skipping ones already found. It builds a map at scale 2 centred on the
        // structure, with a red target marker under a random #number id and a translated name. It
        // returns an empty stack when nothing is found or any runtime exception occurs, so callers
        // test isEmpty.
        try {
            BlockPos found = level.findNearestMapStructure(tag, from, 100, true);
            if (found == null) return ItemStack.EMPTY;
            ItemStack map = net.minecraft.world.item.MapItem.create(level, found.getX(), found.getZ(), (byte) 2, true, false);
            net.minecraft.world.level.saveddata.maps.MapItemSavedData data = net.minecraft.world.item.MapItem.getSavedData(map, level);
            if (data != null) {
                net.minecraft.world.level.saveddata.maps.MapItemSavedData.addTargetDecoration(map, found, "#" + Math.abs(level.getRandom().nextInt(100000)), net.minecraft.world.level.saveddata.maps.MapDecorationTypes.RED_MARKER);
            }
            map.set(DataComponents.CUSTOM_NAME,
                    Component.translatable(tag == StructureTags.ON_WOODLAND_EXPLORER_MAPS
                            ? LANG_PREFIX + "woodland_mansion_map"
                            : LANG_PREFIX + "treasure_map"));
            return map;
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    private static ItemStack maxEnchantedBook(ServerLevel level) {
        // Draws one enchantment from those that are not curses and have a maximum level above 1,
        // falling back to all non-curses. It applies the enchantment at its maximum level, and
        // when both pools are empty it returns a plain enchanted book.
        List<net.minecraft.core.Holder<Enchantment>> pool = new ArrayList<>();
        level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .holders()
                .filter(h -> !h.is(EnchantmentTags.CURSE) && h.value().getMaxLevel() > 1)
                .forEach(pool::add);
        if (pool.isEmpty()) {
            level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .holders().filter(h -> !h.is(EnchantmentTags.CURSE))
                    .forEach(pool::add);
        }
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        if (!pool.isEmpty()) {
            net.minecraft.core.Holder<Enchantment> pick = pool.get(level.getRandom().nextInt(pool.size()));
            book.enchant(pick, pick.value().getMaxLevel());
        }
        return book;
    }

    private static ItemStack potionItem(String name) {
        // Writes a minecraft:name Potion string into the custom tag, which isHealingPotion also
        // reads. It also sets the standard potion contents component when the potion id exists in
        // the registry.
        ItemStack stack = new ItemStack(Items.POTION);
        TouhouLittleMaidPersonality.editTag(stack, tag -> tag.putString("Potion", "minecraft:" + name));
        net.minecraft.core.registries.BuiltInRegistries.POTION
                .getHolder(ResourceLocation.fromNamespaceAndPath("minecraft", name))
                .ifPresent(p -> stack.set(DataComponents.POTION_CONTENTS,
                        new net.minecraft.world.item.alchemy.PotionContents(p)));
        return stack;
    }
}
