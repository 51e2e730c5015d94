/*
 * Clears cooldown and daily-event bookkeeping from maids that carry the import marker, the first
 * time such a maid joins a server-side level. The join handler filters the entity, checks a
 * per-server ledger by UUID, and calls resetAbsoluteTicks to remove the listed keys from the
 * maid's persistent data. The ledger is written only after that call returns, so a failed attempt
 * is retried on a later join. Package code can also ask isDayIndexKey whether a key name belongs
 * to the day-index list, and normalizeGiftAt applies the same future-timestamp rule as the gift
 * key check.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 迁移女仆第一次入世时的计时键重置。
 * <p>
 * 旧存档里的「游戏 tick 绝对时刻」与「游戏日序号」键可能远大于新世界的当前值，
 * 导致冷却/每日事件永远结束不了。带迁移标记的女仆第一次进入世界时，把这两类键整体清掉，
 * 并在 {@link MigratedMaidResets} 里记账，之后不再重复处理。
 * 性格 / 五维（除窗口刻度外）/ 物品 / 誓约段原样保留。
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MigratedMaidTickReset {
    private static final Logger LOGGER = LoggerFactory.getLogger(MigratedMaidTickReset.class);

    /** 迁移女仆的标记键——只有带此标记的女仆才会被重置计时。 */
    public static final String MFM_IMPORT_MARKER = "maidfm_imported";

    /** 赠礼时刻戳；仅当它晚于当前刻时才清掉。 */
    private static final String GIFT_AT_KEY = "TulpGiftGivenAt";

    /** 五维的容器名 */
    private static final String STATS_KEY = "touhou_maid_emotion_stats";

    /** 容器内需要重置的窗口刻度，其余值保留 */
    private static final String[] STATS_TICK_SUBKEYS = {"LastTenMinute", "LastThirtyMinute"};

    /** 必须重置的游戏 tick 绝对键清单。 */
    private static final String[] ABSOLUTE_TICK_KEYS = {"maid_good_cd_until", "TulpFurBrushedUntil",
            "tlmp_pat_cooldown_until", "PersonalityFoodTick", "PersonalityLazyTick", "PersonalityMischiefTick",
            "PersonalityLoveTick", "PersonalityYandereEffectTick", "PersonalityTsundereRescueTick",
            "PersonalityMasochistFavorTick", "PersonalityGreedTick", "PersonalityClumsyTick",
            "PersonalityLonelyBedMessageTick", "MaidDialogueNextTick", "dial_next", "TlmpNextStepMaidUntil",
            "TlmpJohnnyNext", "TlmpDreamLastCombat", "TlmpDreamCombatEnd", "TlmpDreamNextMinute", "TlmpRubyFireMark",
            "TlmpTelescopeXp", "pe2_foc_since", "pe2_foc_until", "pe2_foc_clear", "pe2_foc_win", "pe2_yan_horror",
            "pe2_lon_away", "pe2_clu_hit", "pe2_ma_hit", "pe2_cr_lastkill", "pe2_loy_last", "pe2_sol_win",
            "pd_ev_inf_interact", "pd_ev_dark_stun_until", "ku_idle_since", "ku_obsess_since", "ku_noncombat_since",
            "EternalVowBreakFree", "PersonalityRevivalPendingSince", "ev_glare_until", "ev_tsund_turn_until",
            "ev_inf_next", "ev_lazy_since", "ev_lonely_since", "ev_yan_dead", "ev_veg_farm", "ev_carn_cook",
            "ev_sol_dead", "ev_sol_sit", "ev_calm_death", "ev_calm_done", "ev_tsund_tough_cd", "ev_tsund_say_cd",
            "ev_veg_cd", "ev_carn_cd", "ev_picky_drop_cd", "ev_coward_talk_cd", "ev_care_cd", "ev_cruel_prank_cd",
            "ev_mis_voice_cd", "ev_greed_cd", "ev_sol_cd", "ev_vig_cd", "ev_soc_cd", "ev_noble_cd", "ev_arr_cd",
            "ev_bigot_cd", "ev_focus_cd", "ev_clumsy_cd", "ev_maso_bush_cd", "ev_bug_cd", "ev_calm_cd"};

    /**
     * 必须重置的「游戏日序号」键清单——「当日已做过」的去重记点，
     * 旧档远未来日号会让该判定在新世界里长期恒真。
     */
    static final String[] DAY_INDEX_KEYS = {"pe2_day", "pd_ev_day", "ku_day", "pe2_bf_day", "pe2_loy_iday",
            "pd_ev_glutton_daily", "pd_ev_glutton_morning", "pd_ev_glutton_trouble", "pd_ev_picky_good",
            "pd_ev_picky_carrot", "pd_ev_picky_morning", "pd_ev_picky_spill", "pd_ev_veg_daily", "pd_ev_veg_kill",
            "pd_ev_veg_morning", "pd_ev_veg_bad", "pd_ev_carn_daily", "pd_ev_carn_plants", "pd_ev_carn_hungry",
            "pd_ev_carn_steal", "pd_ev_dark_bright", "pd_ev_dark_panic", "pd_ev_dark_torch", "pd_ev_bug_kill",
            "pd_ev_bug_gift", "pd_ev_bug_near", "pd_ev_bug_spider", "pd_ev_tsund_favor", "pd_ev_tsund_hurt",
            "pd_ev_tsund_cookie", "pd_ev_tsund_mode", "pd_ev_inf_flower", "pd_ev_inf_idle", "pd_ev_inf_noon",
            "pd_ev_inf_bad", "pd_ev_lazy_daily", "pd_ev_lazy_hit", "pd_ev_lazy_midnight", "pd_ev_lazy_swap",
            "pd_ev_misch_prank", "pd_ev_misch_proj", "pd_ev_misch_supply", "pd_ev_misch_doors", "pd_ev_greedy_full",
            "pd_ev_greedy_empty", "pd_ev_greedy_morning", "pd_ev_severance", "pe2_lon_d1", "pe2_lon_d2", "pe2_lon_bad",
            "pe2_lon_gift", "pe2_vig_d1", "pe2_vig_d2", "pe2_vig_bad", "pe2_foc_d1", "pe2_foc_d2", "pe2_foc_gift",
            "pe2_dis_d1", "pe2_dis_d2", "pe2_dis_bad", "pe2_dis_gift", "pe2_clu_d1", "pe2_clu_d2", "pe2_clu_bad",
            "pe2_clu_gift", "pe2_aro_d1", "pe2_aro_d2", "pe2_aro_bad", "pe2_aro_gift", "pe2_sol_d1", "pe2_sol_d2",
            "pe2_sol_bad", "pe2_cal_d1", "pe2_cal_d2", "pe2_cal_bad", "pe2_cal_gift", "pe2_loy_d1", "pe2_loy_d2",
            "pe2_bf_d1", "pe2_bf_d2", "pe2_bf_bad", "pe2_ls_d1", "pe2_ls_d2", "pe2_ls_bad", "pe2_soc_d1", "pe2_soc_d2",
            "pe2_soc_bad", "pe2_car_d1", "pe2_car_d2", "pe2_nob_d1", "pe2_nob_d2", "pe2_nob_bad", "pe2_nob_gift",
            "pe2_yan_d1", "pe2_yan_d2", "pe2_cow_d1", "pe2_cow_d2", "pe2_cow_bad", "pe2_cow_rescue", "pe2_lvb_d1",
            "pe2_lvb_d2", "pe2_lvb_bad", "pe2_ma_d1", "pe2_ma_d2", "pe2_cr_d1", "pe2_cr_d2", "pe2_cr_bad", "ku_daily_1",
            "ku_daily_2", "ku_good", "ku_bad", "PersonalityLoveWakeDay", "PersonalityInferiorDay",
            "PersonalityLonelyBedRollDay", "ev_glare_day", "TulpGiftHolidayDay"};

    /** 日序号键集（带/不带前缀各一份），供 {@link #isDayIndexKey} 判定 */
    private static final Set<String> DAY_INDEX_KEY_SET = buildDayIndexKeySet();

    /** 明确不重置的键及原因说明 */
    private static final String NOT_RESET_KEYS_NOTE = "\u73a9\u5bb6\u4fa7\uff1ape2_clu_shuffle_until / pe2_clu_last_shuffle / pe2_tradeblock_until / pe2_tradeblock_msg / pe2_vig_owner_next / MaidRideHintTick / DismissalLastTick / TlmpDreamSleepAt / TlmpDreamCooldownUntil / TlmpNextStepUntil / touhou_maid_emotion_room_*\uff08\u623f\u95f4\u671f\u9650\u3001\u9001\u56de\u5bb6\u671f\u9650\uff09/ tlmp_imprison_peace\uff1a\u5199\u5728\u8fd9\u4e9b\u952e\u4e0a\u7684\u5b9e\u4f53\u662f\u73a9\u5bb6\u6216\u4e16\u754c\uff0c\u4e0d\u968f\u5973\u4ec6\u8fc1\u79fb\uff1b\u73a9\u5bb6/\u6751\u6c11\u4fa7\u7684\u65e5\u5e8f\u53f7\uff1amaid_reward_day\uff08\u73a9\u5bb6\u6668\u8d77\u5956\u52b1\uff09/ pe2_cr_rare_day\uff08\u73a9\u5bb6\u7a00\u6709\u5fc5\u6389\u8ba1\u6570\uff09/ pe2_vig_owner_next\uff08\u73a9\u5bb6\u300c\u4e0b\u6b21\u53ef\u9001\u793c\u7684\u6700\u65e9\u65e5\u300d\uff09/ pe2_dis_vill_day\uff08\u6751\u6c11\u4ea4\u6613\u52a0\u4ef7\uff09\uff1a\u4e0d\u5199\u5728\u5973\u4ec6\u7684\u6301\u4e45\u6570\u636e\u5c42\u4e0a\uff0c\u672c\u7c7b\u78b0\u4e0d\u5230\u4e5f\u4e0d\u8be5\u78b0\uff1b\u8fde\u7eed\u672a\u8fdb\u98df\u300c\u5929\u6570\u300d\u8ba1\u6570\uff1apd_ev_starve_days\uff08\u53ea\u81ea\u589e/\u5f52\u96f6\uff0c\u4ece\u4e0d\u4e0e day \u6bd4\u8f83\uff09\uff1b\u4e94\u7ef4\u5bb9\u5668\u91cc\u7684\u590d\u5408\u503c\uff1atouhou_maid_emotion_stats \u7684 LastSpecialDay / LastRewardDay\uff08\u503c = \u65e5\u53f7 * 3 + \u5f53\u5929\u523b\uff0c\u4e14\u5d4c\u5728\u5bb9\u5668\u91cc\uff09\uff1b\u5951\u7ea6\u65e5\uff1aTulpGiftContractDay\uff08\u300c\u672c\u6a21\u7ec4\u89c1\u8bc1\u8fc7\u8fd9\u573a\u5951\u7ea6\u300d\u7684\u5386\u53f2\u8bb0\u5f55\uff0c\u56de\u8d60\u5224\u5b9a\u8fd8\u8981\u6c42\u8be5\u952e\u5b58\u5728 \u21d2 \u6e05\u6389\u65e2\u4fee\u4e0d\u597d\u56de\u8d60\u53c8\u62b9\u6389\u5386\u53f2\uff0c\u89c1\u7c7b\u6ce8\u91ca\u5f85\u6838\u70b9\uff09\uff1b\u7eaf\u8ba1\u6570\uff1aTLMP_VowGiftCount / VowOwnerHurtCount / LongingAwayTicks / VowNearOwnerTicks / TlmpNextStepMaidStacks / TlmpDreamPoints / EternalVowTamedOnlineMillis\uff1b\u5750\u6807\uff1ape2_foc_pos / ev_sol_goal / ev_yan_goal / PersonalityAssignedBed\uff1b\u73b0\u5b9e\u6beb\u79d2\uff1aEternalVowTamedOnlineLast / EternalVowLastPlayerDamage / TLMP_VowVaultStamp\uff1b\u670d\u52a1\u5668\u523b\uff1atouhou_maid_emotion_room_maid_until";

    /**
     * Builds the lookup set once at class load, adding both the bare name and the TlmpTags.key
     * form of each day-index key so callers can pass either spelling.
     */
    private static Set<String> buildDayIndexKeySet() {
        // Capacity is twice the list length because each key contributes up to two entries; if
        // both forms are equal the set simply keeps one.
        Set<String> set = new HashSet<>(DAY_INDEX_KEYS.length * 2);
        for (String key : DAY_INDEX_KEYS) {
            set.add(key);
            set.add(TlmpTags.key(key));
        }
        return set;
    }

    /**
     * {@code key} 是否为本重置表覆盖的「日序号」键（带/不带前缀都认）。
     */
    static boolean isDayIndexKey(String key) {
        // A null key gives false instead of reaching the set lookup.
        return key != null && DAY_INDEX_KEY_SET.contains(key);
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private MigratedMaidTickReset() {}

    /**
     * HIGH priority makes this run before normal-priority handlers of the same join event, so they
     * see the maid's data with the keys already removed.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMaidJoinLevel(EntityJoinLevelEvent event) {
        // 只在服务端处理，客户端跳过
        if (event.getLevel().isClientSide()) {
            return;
        }
        Entity entity = event.getEntity();
        // Entities that are not maids are ignored before any data is read.
        if (!TouhouLittleMaidPersonality.isMaid(entity)) {
            return;
        }
        // The pattern match binds the entity as a LivingEntity for the rest of the method; an
        // entity that fails it is skipped.
        if (!(entity instanceof LivingEntity maid)) {
            return;
        }
        CompoundTag data = maid.getPersistentData();
        // 只动带迁移标记的女仆
        if (!data.getBoolean(MFM_IMPORT_MARKER)) {
            return;
        }
        MinecraftServer server = maid.level().getServer();
        // Without a server there is no ledger to consult, so the maid is left unchanged and
        // unrecorded.
        if (server == null) {
            return;
        }
        MigratedMaidResets ledger = MigratedMaidResets.get(server);
        // The ledger is keyed by UUID, so chunk reloads or dimension changes that fire the join
        // event again do nothing once this maid has been recorded.
        if (ledger.hasReset(maid.getUUID())) {
            return;
        }
        // Game time is the level's running tick count; it is the reference for the gift timestamp
        // check and appears in the log.
        long now = maid.level().getGameTime();
        // 重置失败时不记账，下次入世再试
        int cleared;
        // Any runtime failure returns before markReset, so the next join tries again; removals
        // made before the failure stay in the data.
        try {
            cleared = resetAbsoluteTicks(data, now);
        } catch (RuntimeException exception) {
            LOGGER.warn("[TLMP] 迁移女仆计时键重置失败（本次不计入名单，下次入世再试）：女仆 {}",
                    maid.getUUID(), exception);
            return;
        }
        // Recording happens only after a successful reset, which keeps the reset to at most once
        // per maid per server.
        ledger.markReset(maid.getUUID());
        // The logged total is the number of entries actually removed, followed by the sizes of the
        // two key lists for comparison.
        LOGGER.info("[TLMP] 迁移女仆（{}={}）第一次入世：已重置 {} 个计时键【绝对游戏刻 {} 个 + 游戏日序号 {} 个】（当前刻 {}；旧存档的刻数与日号都比新档大 ⇒ 这些键的冷却/每日事件原本永远结束不了）。只清这些键，性格 / 五维 / 物品 / 誓约段原样保留。",
                MFM_IMPORT_MARKER, Boolean.TRUE, Integer.valueOf(cleared),
                Integer.valueOf(ABSOLUTE_TICK_KEYS.length), Integer.valueOf(DAY_INDEX_KEYS.length), Long.valueOf(now));
    }

    /**
     * 清掉全部跨档刻度键，返回实际删除的键数。
     */
    private static int resetAbsoluteTicks(CompoundTag data, long now) {
        // Each removal adds one label here; the list's size becomes the return value and its
        // contents are logged.
        List<String> cleared = new ArrayList<>();
        // 赠礼戳只在晚于当前刻时才清
        long giftAt = TlmpTags.getLong(data, GIFT_AT_KEY);
        if (giftAt > now) {
            TlmpTags.remove(data, GIFT_AT_KEY);
            // The label records both values so the log shows why this key was removed.
            cleared.add(TlmpTags.key(GIFT_AT_KEY) + "(未来戳 " + giftAt + " > 现在 " + now + ")");
        }
        // Absolute-tick keys are removed whatever their value; only keys present in the data are
        // counted, so if three of the names exist the count rises by three.
        for (String name : ABSOLUTE_TICK_KEYS) {
            if (TlmpTags.contains(data, name)) {
                TlmpTags.remove(data, name);
                cleared.add(TlmpTags.key(name));
            }
        }
        // Day-index keys are removed unconditionally as well, since a day number carried over from
        // a longer-running world can keep the daily check answering yes.
        for (String day_key : DAY_INDEX_KEYS) {
            if (TlmpTags.contains(data, day_key)) {
                TlmpTags.remove(data, day_key);
                cleared.add(TlmpTags.key(day_key));
            }
        }
        // 五维容器内只清窗口刻度，改动后写回
        CompoundTag stats = data.getCompound(STATS_KEY);
        boolean statsDirty = false;
        // Only the two window subkeys are removed; every other value in the stats container is
        // kept.
        for (String sub : STATS_TICK_SUBKEYS) {
            if (stats.contains(sub)) {
                stats.remove(sub);
                statsDirty = true;
                // The label joins the container key and the subkey with a slash so it can be told
                // apart from top-level keys.
                cleared.add(TlmpTags.key(STATS_KEY) + "/" + sub);
            }
        }
        if (statsDirty) {
            // Putting the container back under the same key writes the changed stats into the
            // persistent data.
            data.put(STATS_KEY, stats);
        }
        // Nothing is logged when no key was present, which happens for maids whose data never held
        // any of these keys.
        if (!cleared.isEmpty()) {
            LOGGER.info("[TLMP] 迁移女仆重置清单（{} 个）：{}", Integer.valueOf(cleared.size()), cleared);
        }
        // The count can exceed the two list lengths combined: the gift key and the two stats
        // subkeys add up to three more entries.
        return cleared.size();
    }

    /** 晚于当前刻的赠礼戳视为无效，归零。 */
    static long normalizeGiftAt(long value, long now) {
        // Same rule as the gift key check, but it zeroes instead of removing: with now at 12000, a
        // value of 500000 becomes 0 and 8000 is returned unchanged; a value equal to now is kept.
        return value > now ? 0L : value;
    }
}
