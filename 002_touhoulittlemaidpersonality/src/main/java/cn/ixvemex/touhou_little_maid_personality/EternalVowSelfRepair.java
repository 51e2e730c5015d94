/*
 * Watches bound maids for repeated death judgements and, when a threshold is reached, reloads the
 * maid's NBT once from her dossier's fallback snapshot, then holds her in a short freeze. Two
 * LivingDeathEvent listeners share a JudgementWindow per dossier: the HIGHEST one counts
 * zero-health judgements and flags a pending settle, and the LOWEST one sees whether the event
 * ended cancelled, chooses path A or B and calls repair. repair registers a Freeze in FREEZES
 * keyed by UUID. The tick listener diffs serialized NBT against the reference, rolls back, and
 * either thaws early or sets deathInvalidation. The attack, hurt and settle listeners read
 * deathInvalidation to block death until tick 20 of the freeze. All state sits in two static maps
 * with no synchronization.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 誓约女仆 NBT 安全自修复。
 * <p>短时间内反复出现死亡判定（假死，路径 A）或累计多次未被取消的死亡判定（实际死亡，路径 B）时，
 * 用该女仆档案的保底快照覆盖一次 NBT，并进入冻结期：冻结期内观测到的 NBT 写入会被回滚，
 * 且在写入出现后的剩余冻结期内死亡流程无效化。</p>
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EternalVowSelfRepair {
    private static final Logger LOGGER = LoggerFactory.getLogger(EternalVowSelfRepair.class);

    /** 死亡判定计数窗口长度（tick）。*/
    private static final long JUDGEMENT_WINDOW_TICKS = 40L;
    /** 窗口内死亡判定累计到几次时，等待本次结算判断是否假死。*/
    private static final int JUDGEMENTS_REQUIRED = 3;
    /** 窗口内**未被取消**的死亡判定累计到几次时，按实际死亡路径覆盖。*/
    private static final int REAL_DEATHS_REQUIRED = 5;
    /** 冻结期上限（tick）。*/
    private static final int FREEZE_MAX_TICKS = 20;
    /** 冻结开始后第几 tick 起：无写入则提前解冻，有写入则死亡流程无效化。*/
    private static final int FREEZE_EARLY_CHECK_TICKS = 5;
    /**
     * 每次冻结的回滚次数上限。
     * <p>封顶后改为只记录、不再逐次回滚（冻结照旧到期结束）。</p>
     */
    private static final int MAX_ROLLBACKS_PER_FREEZE = 6;

    /** 覆盖或放弃之后的冷却（tick）。*/
    private static final long REPAIR_COOLDOWN_TICKS = 600L;
    /** 表过于拥挤时，超过这么久未更新的记录会被清理（tick）。*/
    private static final long WINDOW_MEMO_TICKS = 12000L;
    /** 记录表超过该大小时才清理。*/
    private static final int MAX_TRACKED_MAIDS = 256;

    /** 覆盖时从参考数据里去掉的运行时键（沿用实体现值）。*/
    private static final String[] RUNTIME_KEYS = {"UUID", "Passengers", "Motion", "Air"};
    /** 覆盖时从参考数据里去掉的易变状态键。*/
    private static final String[] VOLATILE_STATE_KEYS = {"DeathTime", "HurtTime", "HurtByTimestamp", "Brain"};

    /** 比对时跳过的键：以实体现值为准。*/
    private static final Set<String> LIVE_AUTHORITATIVE_KEYS =
            Set.of("UUID", "Passengers", "Pos", "Motion", "Rotation", "FallDistance",
                    "Fire", "Air", "OnGround", "PortalCooldown", "FrozenTime",
                    "DeathTime", "HurtTime", "HurtByTimestamp", "Brain"
            );
    /**
     * Name of the top-level compound holding persistent data; contentDiff skips it at top level
     * and compares it key by key through compareLayer.
     */
    private static final String TAG_PERSISTENT = "ForgeData";

    /**
     * Keyed by windowKey, so counting follows the dossier id when one exists rather than the
     * entity. Entries leave only through pruneIfCrowded.
     */
    private static final Map<String, JudgementWindow> WINDOWS = new HashMap<>();
    /**
     * Keyed by entity UUID, one freeze per maid: repair replaces any earlier entry, and endFreeze
     * or pruning removes it.
     */
    private static final Map<UUID, Freeze> FREEZES = new HashMap<>();

    /**
     * Static-only holder, never instantiated.
     */
    private EternalVowSelfRepair() {
    }

    /** 优先按档案 ID 记账，没有档案时按 UUID。*/
    private static String windowKey(LivingEntity victim) {
        String dossierId = EternalVowDossier.peekDossierId(victim);
        // The "uuid:" prefix keeps UUID-based keys in the same map apart from dossier ids.
        return dossierId.isEmpty() ? "uuid:" + victim.m_20148_() : dossierId;
    }

    /** 取出窗口；窗口未开始、时间倒退或已超出窗口长度时重新计数。*/
    private static JudgementWindow openWindow(String key, long now) {
        JudgementWindow window = WINDOWS.computeIfAbsent(key, k -> new JudgementWindow());
        // firstTick 0 means never started. Example: firstTick 100 and now 140 still counts (age
        // 40), but now 141 gives 41 > 40 and restarts the count. lastRepairTick and lastSeenTick
        // survive a reset, so a cooldown outlives the window.
        if (window.firstTick == 0L || now < window.firstTick || now - window.firstTick > JUDGEMENT_WINDOW_TICKS) {
            window.firstTick = now;
            window.count = 0;
            window.realCount = 0;
            window.awaitingSettle = false;
        }
        return window;
    }

    private static boolean onCooldown(JudgementWindow window, long now) {
        // lastRepairTick 0 means nothing has been repaired or abandoned yet. With a repair at tick
        // 1000, the cooldown covers ticks 1000–1599 and ends at 1600.
        return window.lastRepairTick != 0L && now - window.lastRepairTick < REPAIR_COOLDOWN_TICKS;
    }

    // ==================== 死亡判定计数 ====================

    /**
     * 死亡判定计数（HIGHEST）：只统计血量为 0 的判定。
     * 累计达到 {@link #JUDGEMENTS_REQUIRED} 次且不在冷却中时，标记等待结算，由 LOWEST 监听器判断是否假死。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDeathJudgement(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        if (!TouhouLittleMaidPersonality.isMaid(victim) || !EternalVow.isBound(victim)) return;
        // Events posted while health is still above zero are not counted here, but the LOWEST
        // listener, which has no health check, still sees them.
        if (victim.m_21223_() > 0f) return;

        long now = victim.m_9236_().m_46467_();
        JudgementWindow window = openWindow(windowKey(victim), now);
        // The count rises before the cooldown check, so judgements during cooldown still
        // accumulate and can trigger once the cooldown ends inside the same window.
        window.count++;
        window.lastSeenTick = now;
        // Pruning runs after lastSeenTick is refreshed, so the current window is never the stale
        // entry removed.
        pruneIfCrowded(now);

        if (onCooldown(window, now)) return;
        if (window.count < JUDGEMENTS_REQUIRED) return;

        // Example: the third zero-health judgement within 40 ticks sets this flag. The LOWEST
        // listener consumes and clears it for the same event.
        window.awaitingSettle = true;
        LOGGER.info(
                "[TLMP] 誓约女仆 NBT 安全自修复：女仆 {}（档案 {}）在 {} tick 内触发了 {} 次死亡判定、"
                        + "且当前血量为 0 ⇒ 等本次死亡结算（确认是否只是假死）",
                victim.m_20148_(),
                EternalVowDossier.peekDossierId(victim),
                now - window.firstTick,
                window.count);
    }

    /**
     * 死亡结算（LOWEST）：看本次判定最终是否被取消。
     * <ul>
     *     <li>冻结期内死亡流程已无效化 ⇒ 取消本次判定并补满血。</li>
     *     <li>路径 A：等待结算中且判定被取消 ⇒ 假死，覆盖 NBT。</li>
     *     <li>路径 B：未被取消的判定达到 {@link #REAL_DEATHS_REQUIRED} 次 ⇒ 覆盖 NBT 并取消本次判定。</li>
     * </ul>
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeathJudgementSettled(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        if (!TouhouLittleMaidPersonality.isMaid(victim) || !EternalVow.isBound(victim)) return;

        long now = victim.m_9236_().m_46467_();
        // openWindow runs again here, so a settle arriving after the 40-tick window has expired
        // starts from zero and discards a stale awaitingSettle.
        JudgementWindow window = openWindow(windowKey(victim), now);

        // Both listeners use receiveCanceled=true, and this one runs at LOWEST, so cancelled
        // reflects every other listener's final decision on the event.
        boolean cancelled = event.isCanceled();
        // 兜底层：这一击绕过了伤害事件层才走到 die()
        if (!cancelled && isDeathInvalidated(victim)) {
            event.setCanceled(true);
            cancelled = true;
            // Health is refilled only when it sits at or below zero; a positive value is left
            // alone.
            if (victim.m_21223_() <= 0f) {
                victim.m_21153_(victim.m_21233_());
            }
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 在冻结期内的死亡判定已无效化（兜底层：这一击绕过了伤害事件层才走到 die()）⇒ 取消这次死亡判定并补满血",
                    victim.m_20148_());
        }
        // realCount counts only uncancelled judgements, including ones where health was still
        // positive.
        if (!cancelled) window.realCount++;
        window.lastSeenTick = now;

        // Path A needs the event cancelled and path B needs it uncancelled, so at most one is
        // true. Example: three judgements flagged and another listener cancelled gives A; five
        // uncancelled in the window gives B.
        boolean bySettle = window.awaitingSettle && cancelled && window.count >= JUDGEMENTS_REQUIRED;
        boolean byRealDeaths = !cancelled && window.realCount >= REAL_DEATHS_REQUIRED;
        // Cleared unconditionally, so each HIGHEST flag pairs with exactly one settle.
        window.awaitingSettle = false;
        // Clamped so a backward time jump never logs a negative age.
        long windowAge = now >= window.firstTick ? now - window.firstTick : 0L;
        if (!bySettle && !byRealDeaths) {
            if (!cancelled) {
                LOGGER.info(
                        "[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 第 {} 次**实际死亡**判定（未被取消），{}/{} 次 ⇒ 暂不覆盖",
                        victim.m_20148_(),
                        window.realCount,
                        window.realCount,
                        REAL_DEATHS_REQUIRED);
            }
            return;
        }
        // The cooldown is checked after the path is chosen and does not reset the counts, which
        // keep climbing until the window expires.
        if (onCooldown(window, now)) {
            LOGGER.info(
                    "[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 触发了 {} 路径，但她还在 {} tick 冷却里（上次覆盖/放弃于第 {} tick）⇒ 本次什么都不做",
                    victim.m_20148_(),
                    byRealDeaths ? "实际死亡" : "假死",
                    REPAIR_COOLDOWN_TICKS,
                    window.lastRepairTick);
            return;
        }
        // 假死路径下她已被移出世界 ⇒ 不覆盖
        if (bySettle && victim.m_213877_()) {
            // The counts reset here but lastRepairTick is not set, so unlike abandon this branch
            // starts no cooldown.
            window.count = 0;
            window.realCount = 0;
            LOGGER.info(
                    "[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的死亡已被取消，但她已被别的机制移出世界（她的 NBT 此刻已被那一侧取走）⇒ 放弃覆盖 NBT",
                    victim.m_20148_());
            return;
        }
        String path = bySettle
                ? ("假死（路径 A）：" + windowAge + " tick 内 " + window.count + " 次死亡判定、且这次判定被取消、她仍在世界里")
                : ("实际死亡（路径 B）：" + windowAge + " tick 内 " + window.realCount + " 次**未被取消**的死亡判定（>" + (REAL_DEATHS_REQUIRED - 1) + "）");
        // On failure repair has already called abandon, which resets the counts and starts the
        // cooldown; the event is left as other listeners set it.
        if (!repair(victim, window, path, window.count, window.realCount)) return;
        // 实际死亡路径：覆盖完成后连本次判定一并取消
        if (byRealDeaths) {
            // Possible only because this listener runs last. applyReference already refills zero
            // health, and this repeats the guard after the cancel.
            event.setCanceled(true);
            if (victim.m_21223_() <= 0f) {
                victim.m_21153_(victim.m_21233_());
            }
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的实际死亡次数已达阈值，覆盖完成后已**取消这一次死亡判定**并补满血（血量 {}）—— 绝不让她停在 dead=true 的坏形态上",
                    victim.m_20148_(), victim.m_21223_());
        }
    }

    /** 用保底快照覆盖一次 NBT 并进入冻结期；任何一步失败 ⇒ 记录并放弃。返回值=本次是否覆盖成功。*/
    private static boolean repair(LivingEntity victim, JudgementWindow window, String path, int count,
                                  int realCount) {
        // A missing server means the snapshot table is unreachable; abandon starts the 600-tick
        // cooldown.
        MinecraftServer server = victim.m_9236_().m_7654_();
        if (server == null) {
            abandon(victim, window, "服务端不可用（拿不到快照表）");
            return false;
        }
        String dossierId = EternalVowDossier.peekDossierId(victim);
        if (dossierId.isEmpty()) {
            abandon(victim, window, "她身上读不出誓约档案 ID");
            return false;
        }
        CompoundTag snapshot = EternalVowSnapshot.copyData(server, dossierId);
        // A null snapshot and an empty compound are both rejected, so an empty reference never
        // replaces the maid's data.
        if (snapshot == null || snapshot.m_128456_()) {
            abandon(victim, window, "档案 " + dossierId + " 没有可用的保底快照（或快照数据为空）");
            return false;
        }
        // The Freeze is built before the reload so applyReference can record unresolvable keys
        // into it. If the reload fails, it is discarded without ever entering FREEZES.
        Freeze freeze = new Freeze(dossierId, snapshot);
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {}（档案 {}，身份对齐=仅按档案 ID——本工程快照不记令牌）触发（{}）—— "
                        + "窗口内 {} 次死亡判定 / {} 次实际死亡 ⇒ 用【保底快照】覆盖一次 NBT（参考数据为唯一权威），并进入冻结期（最多 {} tick）",
                victim.m_20148_(), dossierId, path, count, realCount, FREEZE_MAX_TICKS);
        if (!applyReference(victim, freeze, "覆盖")) {
            abandon(victim, window, "覆盖时 NBT 无法恢复到实体上（已放弃）");
            return false;
        }
        // The tick is read again after the reload, and both the freeze start and the cooldown
        // count from it.
        long now = victim.m_9236_().m_46467_();
        window.count = 0;
        window.realCount = 0;
        window.awaitingSettle = false;
        window.lastSeenTick = now;
        window.lastRepairTick = now;
        freeze.startTick = now;
        // A replaced freeze loses its rollback count and deathInvalidation state; the new freeze
        // starts clean.
        Freeze prev = FREEZES.put(victim.m_20148_(), freeze);
        if (prev != null) {
            LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 上一轮冻结（起点第 {} tick）被这次新覆盖取代",
                    victim.m_20148_(), prev.startTick);
        }
        // This acts only when more than 256 freezes are held.
        pruneFreezes(now);
        return true;
    }

    /**
     * 按 reference 重新加载女仆 NBT。
     * <ul>
     *   <li>运行时键与易变状态键不从参考数据加载；位置、朝向、动量、呼吸、坠落距离、着火刻保留现值。</li>
     *   <li>Forge 持久数据层按参考数据重写，但保留参考里没有的运行时/系统键。</li>
     * </ul>
     * 加载后再比对一次，仍不一致的键记入 unresolvable，冻结期不再比对它们。
     */
    private static boolean applyReference(LivingEntity victim, Freeze freeze, String stage) {
        CompoundTag reference = freeze.reference;
        // All stripping happens on target, derived from reference, so reference keeps every key
        // for later diffs and rollbacks.
        CompoundTag target = reference.m_6426_();
        for (String key : RUNTIME_KEYS) {
            target.m_128473_(key);
        }
        for (String key : VOLATILE_STATE_KEYS) {
            target.m_128473_(key);
        }
        // Collected before the load, because the load rewrites the persistent data these keys are
        // read from.
        CompoundTag preserved = collectPreservedPersistentData(victim, reference);

        // 覆盖前状态，仅用于日志
        CompoundTag before = serializeQuietly(victim);
        Set<String> changedKeys = Set.of();
        if (before != null) {
            changedKeys = contentDiff(reference, before, freeze.unresolvable);
        }

        float preAttempt = victim.m_21223_();
        float maxHealthBefore = victim.m_21233_();
        int favorBefore = PersonalityLogic.favorabilityOrUnknown(victim);
        int persistentBefore = victim.getPersistentData().m_128431_().size();
        // With before null this counts 0.
        int vaultOnly = countLayerKeysNotIn(before, reference, TAG_PERSISTENT);
        // 加载后要还原的现值
        double nowX = victim.m_20185_();
        double nowY = victim.m_20186_();
        double nowZ = victim.m_20189_();
        float yaw = victim.m_146908_();
        float pitch = victim.m_146909_();
        Vec3 motion = victim.m_20184_();
        int air = victim.m_20146_();
        float fall = victim.f_19789_;
        int fire = victim.m_20094_();
        boolean onGround = victim.m_20096_();

        try {
            // On an exception nothing below runs. repair turns false into abandon, while
            // rollbackToReference continues without checking it.
            victim.m_20258_(target);
        } catch (RuntimeException e) {
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的{}过程抛出异常（已放弃这一步）",
                    victim.m_20148_(), stage, e);
            return false;
        }

        victim.m_7678_(nowX, nowY, nowZ, yaw, pitch);
        victim.m_20256_(motion);
        victim.m_20301_(air);
        victim.f_19789_ = fall;
        victim.m_7311_(fire);
        victim.m_6853_(onGround);
        // A snapshot saved at zero health would otherwise reload her dead, so health is refilled
        // to the maximum.
        if (victim.m_21223_() <= 0f) victim.m_21153_(victim.m_21233_());
        if (victim.m_21223_() > 0f && victim.f_20919_ != 0) victim.f_20919_ = 0;

        // Runs after the load, because the load already rewrote the persistent layer; this step
        // enforces exactly reference keys plus preserved keys.
        int removed = applyPersistentLayer(victim, reference, preserved);

        CompoundTag readBack = serializeQuietly(victim);
        if (readBack != null) {
            // Keys already in unresolvable are skipped, so this yields only newly stuck keys. The
            // set only grows during a freeze, and every later diff ignores those keys.
            Set<String> unresolvedAfter = contentDiff(reference, readBack, freeze.unresolvable);
            if (!unresolvedAfter.isEmpty()) {
                freeze.unresolvable.addAll(unresolvedAfter);
                LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：{} 之后仍有 {} 个键与参考数据不一致（原版只在键存在时才读的字段，load 无法把它们复位）⇒ 冻结期不再比对它们：{}",
                        stage, unresolvedAfter.size(), describeKeys(unresolvedAfter));
            }
        }

        LOGGER.warn(
                "[TLMP] 誓约女仆 NBT 安全自修复：{} 完成 —— 女仆 {}（档案 {}）：血量 {} → {}（上限 {}）、"
                        + "好感度 {} → {}、持久数据键 {} → {} 个（覆盖前多出来的持久键 {} 个；"
                        + "本次剔除持久键 {} 个；覆盖前与参考不一致的内容键 {} 个：{}）；"
                        + "恢复来源=保底快照（只创建不修改）；位置/朝向/动量/呼吸/坠落距离/着火刻一律保留现值（{} @ {} {} {}）",
                stage,
                victim.m_20148_(),
                freeze.dossierId,
                preAttempt,
                victim.m_21223_(),
                maxHealthBefore,
                favorBefore,
                PersonalityLogic.favorabilityOrUnknown(victim),
                persistentBefore,
                victim.getPersistentData().m_128431_().size(),
                vaultOnly,
                removed,
                changedKeys.size(),
                describeKeys(changedKeys),
                victim.m_9236_().m_46472_().m_135782_(),
                nowX,
                nowY,
                nowZ);
        return true;
    }

    /** 放弃：记录原因，重置窗口并进入冷却。*/
    private static void abandon(LivingEntity victim, JudgementWindow window, String reason) {
        // Failure is handled like a repair for bookkeeping: the counts are cleared and
        // lastRepairTick starts the same 600-tick cooldown.
        long now = victim.m_9236_().m_46467_();
        window.count = 0;
        window.realCount = 0;
        window.awaitingSettle = false;
        window.lastSeenTick = now;
        window.lastRepairTick = now;
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 满足触发条件，但{} ⇒ **本次什么都不做**",
                victim.m_20148_(), reason);
    }

    // ==================== 持久数据层 ====================

    /** 复制当前持久数据里参考中没有、但需要保留的键。 */
    private static CompoundTag collectPreservedPersistentData(LivingEntity victim, CompoundTag reference) {
        CompoundTag kept = new CompoundTag();
        CompoundTag live = victim.getPersistentData();
        // In NBT, type id 10 is the compound type; a missing or non-compound ForgeData counts as
        // empty.
        CompoundTag vault = reference.m_128425_(TAG_PERSISTENT, 10)
                ? reference.m_128469_(TAG_PERSISTENT) : new CompoundTag();
        for (String key : live.m_128431_()) {
            // Keys the reference already has are skipped, so for those the reference value always
            // wins over the live one.
            if (vault.m_128441_(key)) continue;
            if (!isPreservedPersistentKey(key)) continue;
            Tag tag = live.m_128423_(key);
            if (tag != null) kept.m_128365_(key, tag.m_6426_());
        }
        return kept;
    }

    /** 覆盖时保留现值、比对时跳过的持久数据键（休眠状态、最后一次玩家伤害、档案 ID）。 */
    private static boolean isPreservedPersistentKey(String key) {
        // Example: "TLPM:EternalVowDormantX" reduces to "EternalVowDormantX" and is kept.
        // "TLMP_TlpmDossierId" is matched against the raw key, not the stripped one.
        String plain = key.startsWith("TLPM:")
                ? key.substring("TLPM:".length()) : key;
        if (plain.startsWith("EternalVowDormant")) return true;
        if (plain.equals("EternalVowLastPlayerDamage")) return true;
        return plain.equals("TlpmDossierId") || plain.equals("DossierId") || key.equals("TLMP_TlpmDossierId");
    }

    /**
     * 按参考重写持久数据层：
     *  <ul>
     *    <li>参考和保留集里都没有的键 ⇒ 剔除；</li>
     *    <li>参考里的键 ⇒ 按参考回写；</li>
     *    <li>保留集里的键 ⇒ 缺失时补回。</li>
     *  </ul>
     *
     *  @return 剔除的键数
     */
    private static int applyPersistentLayer(LivingEntity victim, CompoundTag reference, CompoundTag preserved) {
        CompoundTag live = victim.getPersistentData();
        CompoundTag vault = reference.m_128425_(TAG_PERSISTENT, 10)
                ? reference.m_128469_(TAG_PERSISTENT) : new CompoundTag();
        List<String> removed = new ArrayList<>();
        // Iterates over a copy because keys are removed inside the loop.
        for (String key : new ArrayList<>(live.m_128431_())) {
            if (vault.m_128441_(key) || preserved.m_128441_(key)) continue;
            removed.add(key);
            live.m_128473_(key);
        }
        int restored = 0;
        for (String key : vault.m_128431_()) {
            Tag tag = vault.m_128423_(key);
            if (tag == null) continue;
            // restored counts only values that actually change, but every reference key is written
            // back as a copy.
            if (!tag.equals(live.m_128423_(key))) restored++;
            live.m_128365_(key, tag.m_6426_());
        }
        for (String key : preserved.m_128431_()) {
            // Preserved keys are added back only when missing, so a value the load placed there is
            // left as it is.
            if (live.m_128441_(key)) continue;
            Tag tag = preserved.m_128423_(key);
            if (tag != null) live.m_128365_(key, tag.m_6426_());
        }
        if (!removed.isEmpty() || restored > 0) {
            LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：持久数据层（{}）按参考数据重写 —— 剔除参考里没有的键 {} 个{}、按参考回写 {} 个键值；剔除清单：{}",
                    TAG_PERSISTENT, removed.size(),
                    preserved.m_128456_() ? "" : "（保留运行时/系统键 " + preserved.m_128431_().size() + " 个）",
                    restored, describeKeys(removed));
        }
        return removed.size();
    }

    // ==================== 冻结期 ====================

    /**
     * 冻结期每 tick 检查：
     * <ul>
     *   <li>序列化 NBT 与参考比对，有差异 ⇒ 记为写入尝试并回滚（不超过回滚上限）。</li>
     *   <li>第 {@link #FREEZE_EARLY_CHECK_TICKS} tick 起：没有写入尝试 ⇒ 提前解冻；有 ⇒ 死亡流程无效化直到冻结结束。</li>
     *   <li>到 {@link #FREEZE_MAX_TICKS} tick ⇒ 最后检查一次后解冻。</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onFrozenTick(LivingEvent.LivingTickEvent event) {
        LivingEntity victim = event.getEntity();
        // Fast exit for every ticking entity while no freeze is active.
        if (FREEZES.isEmpty()) return;
        if (victim.m_9236_().m_5776_()) return;
        Freeze freeze = FREEZES.get(victim.m_20148_());
        if (freeze == null) return;
        // The freeze ends as soon as she stops being a bound maid, without any final rollback.
        if (!TouhouLittleMaidPersonality.isMaid(victim) || !EternalVow.isBound(victim)) {
            endFreeze(victim, freeze, "她已不再是誓约女仆（isBound=false）");
            return;
        }
        long now = victim.m_9236_().m_46467_();
        // 世界时间倒退时从当前 tick 重新计时
        long elapsed = now - freeze.startTick;
        // If world time moves backwards, the freeze restarts its 20 ticks from the current tick.
        if (elapsed < 0L) {
            freeze.startTick = now;
            elapsed = 0L;
        }
        // Final check: roll back once more if under the cap, then end regardless. A write seen
        // here sets wrote but no longer enables invalidation.
        if (elapsed >= FREEZE_MAX_TICKS) {
            Set<String> diff = observeWrite(victim, freeze);
            if (!diff.isEmpty() && freeze.rollbacks < MAX_ROLLBACKS_PER_FREEZE) {
                freeze.wrote = true;
                rollbackToReference(victim, freeze, diff);
            }
            endFreeze(victim, freeze, "已到第 " + FREEZE_MAX_TICKS + " tick");
            return;
        }
        Set<String> diff = observeWrite(victim, freeze);
        // Example with startTick 1000: a write at 1002 is rolled back and invalidation begins at
        // 1005. Without any write, the freeze thaws at 1005.
        if (!diff.isEmpty()) {
            freeze.wrote = true;
            // After 6 rollbacks, writes are only logged once, but wrote stays true, so
            // invalidation still holds until the freeze expires.
            if (freeze.rollbacks < MAX_ROLLBACKS_PER_FREEZE) {
                rollbackToReference(victim, freeze, diff);
            } else if (!freeze.rollbackCapLogged) {
                freeze.rollbackCapLogged = true;
                LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：本次冻结的回滚次数已达上限 {} ⇒ 之后只记录、不再逐次回滚（冻结照旧到期结束）；当前差异：{}",
                        MAX_ROLLBACKS_PER_FREEZE, describeKeys(diff));
            }
        }
        // Invalidation starts only once 5 ticks have elapsed, even when the write appeared
        // earlier.
        if (freeze.wrote && elapsed >= FREEZE_EARLY_CHECK_TICKS && !freeze.deathInvalidation) {
            freeze.deathInvalidation = true;
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的冻结期内出现 NBT 写入尝试 ⇒ 从现在到第 {} tick 之前**死亡流程无效化**：致死伤害在伤害事件层被拦下，死亡判定**从一开始不会发生**",
                    victim.m_20148_(),
                    FREEZE_MAX_TICKS);
        }
        if (!freeze.wrote && elapsed >= FREEZE_EARLY_CHECK_TICKS) {
            endFreeze(victim, freeze, "前 5 tick 内没有任何写入尝试（提前解冻）");
        }
    }

    /** 序列化当前 NBT 并与参考比对，返回不一致的键。 */
    private static Set<String> observeWrite(LivingEntity victim, Freeze freeze) {
        CompoundTag now = serializeQuietly(victim);
        // A serialization failure yields no diff and so counts as no write attempt for this tick.
        if (now == null) return Set.of();
        return contentDiff(freeze.reference, now, freeze.unresolvable);
    }

    /** 把整份 NBT 回滚到参考数据。 */
    private static void rollbackToReference(LivingEntity victim, Freeze freeze, Set<String> diff) {
        // Incremented before the reload, so a failed applyReference still counts toward the cap of
        // 6.
        freeze.rollbacks++;
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：冻结期内检测到 NBT 写入尝试（女仆 {}，第 {}/{} 次回滚）⇒ 把整份 NBT 回滚到参考数据；本次差异 {} 个键：{}",
                victim.m_20148_(), freeze.rollbacks, MAX_ROLLBACKS_PER_FREEZE, diff.size(), describeKeys(diff));
        applyReference(victim, freeze, "冻结期回滚（第 " + freeze.rollbacks + " 次）");
    }

    /** 解冻：从冻结表移除。 */
    private static void endFreeze(LivingEntity victim, Freeze freeze, String reason) {
        // Removal is by UUID, so it clears whatever freeze is currently registered for her; the
        // freeze argument only feeds the log.
        FREEZES.remove(victim.m_20148_());
        LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的 NBT 冻结已解除（{}）：写入尝试={}、回滚 {} 次、死亡流程无效化={}",
                victim.m_20148_(), reason, freeze.wrote, freeze.rollbacks, freeze.deathInvalidation);
    }

    // ==================== 死亡流程无效化 ====================

    /** 冻结期内已出现写入尝试、尚未到期且她仍是誓约女仆。 */
    private static boolean isDeathInvalidated(LivingEntity victim) {
        Freeze freeze = FREEZES.get(victim.m_20148_());
        if (freeze == null || !freeze.deathInvalidation) return false;
        // Example with startTick 1000: invalidation holds through tick 1019 and ends at 1020, even
        // if the tick listener has not yet removed the entry.
        if (victim.m_9236_().m_46467_() - freeze.startTick >= FREEZE_MAX_TICKS) return false;
        // Only the bond is rechecked here; the maid check is left to the tick listener.
        return EternalVow.isBound(victim);
    }

    /** 死亡流程无效化期间取消所有攻击。 */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onFrozenIncomingAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        if (!isDeathInvalidated(victim)) return;
        // Runs at LOWEST with receiveCanceled, so an attack already cancelled elsewhere is left
        // alone and not logged twice.
        if (event.isCanceled()) return;
        // Every attack is cancelled, lethal or not; onFrozenHurt covers damage that reaches the
        // hurt stage anyway.
        event.setCanceled(true);
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：冻结期内**死亡流程无效化** —— 已把 {} 对女仆 {} 的这一击（伤害 {}）挡在 hurt() 的伤害结算之外（死亡判定从一开始不会发生）",
                event.getSource().m_19385_(), victim.m_20148_(), event.getAmount());
    }

    /** 死亡流程无效化期间，把足以致死的伤害清零。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFrozenHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        if (!isDeathInvalidated(victim)) return;
        float amount = event.getAmount();
        if (amount <= 0f) return;
        // Lethal means amount ≥ health + absorption. Example: health 4 and absorption 2 zero a hit
        // of 6, while 5.9 passes unchanged.
        if (amount < victim.m_21223_() + victim.m_6103_()) return;
        event.setAmount(0f);
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：冻结期内**死亡流程无效化** —— 致死伤害 {} 已清零（女仆 {} 当前血量 {}+吸收 {}），这一击不会走到死亡判定",
                amount, victim.m_20148_(), victim.m_21223_(), victim.m_6103_());
    }

    // ==================== 比对 ====================

    /** 按内容比对顶层键（跳过的键除外），再单独比对持久数据层；返回不一致的键。 */
    private static Set<String> contentDiff(CompoundTag vault, CompoundTag live, Set<String> unresolvable) {
        // Insertion order is kept so logged key lists follow the comparison order.
        Set<String> differing = new LinkedHashSet<>();
        if (vault == null || live == null) return differing;
        for (String key : vault.m_128431_()) {
            if (isSkippedKey(key, unresolvable) || TAG_PERSISTENT.equals(key)) continue;
            // Objects.equals on tags compares full content, so nested changes under a key mark
            // that top-level key.
            if (!live.m_128441_(key) || !Objects.equals(vault.m_128423_(key), live.m_128423_(key))) {
                differing.add(key);
            }
        }
        // A second pass catches keys present only in live, such as ones added since the snapshot.
        for (String key : live.m_128431_()) {
            if (isSkippedKey(key, unresolvable) || TAG_PERSISTENT.equals(key)) continue;
            if (!vault.m_128441_(key)) differing.add(key);
        }
        compareLayer(differing, vault, live, TAG_PERSISTENT, unresolvable);
        return differing;
    }

    /** 比对一层子标签，差异键记为 "层名/键名"；保留的持久键不比对。 */
    private static void compareLayer(Set<String> differing, CompoundTag vault, CompoundTag live,
                                     String layerKey, Set<String> unresolvable) {
        // A missing layer on either side counts as empty, so every key on the other side is
        // reported.
        CompoundTag vaultLayer = vault.m_128425_(layerKey, 10) ? vault.m_128469_(layerKey) : new CompoundTag();
        CompoundTag liveLayer = live.m_128425_(layerKey, 10) ? live.m_128469_(layerKey) : new CompoundTag();
        for (String key : vaultLayer.m_128431_()) {
            // Preserved keys are never compared, so dormancy, last player damage and dossier id
            // changes never count as writes.
            if (isPreservedPersistentKey(key)) continue;
            String path = layerKey + "/" + key;
            if (unresolvable.contains(path)) continue;
            if (!liveLayer.m_128441_(key) || !Objects.equals(vaultLayer.m_128423_(key), liveLayer.m_128423_(key))) {
                differing.add(path);
            }
        }
        for (String key : liveLayer.m_128431_()) {
            if (isPreservedPersistentKey(key)) continue;
            String path = layerKey + "/" + key;
            if (unresolvable.contains(path)) continue;
            if (!vaultLayer.m_128441_(key)) differing.add(path);
        }
    }

    /** 活体权威键、已知无法复位的键，以及它们的子路径和保留的持久键，比对时跳过。 */
    private static boolean isSkippedKey(String key, Set<String> unresolvable) {
        if (LIVE_AUTHORITATIVE_KEYS.contains(key)) return true;
        if (unresolvable.contains(key)) return true;
        int slash = key.indexOf('/');
        // slash <= 0 means a plain top-level key or a leading slash; neither has a parent to
        // check.
        if (slash <= 0) return false;
        String parent = key.substring(0, slash);
        if (LIVE_AUTHORITATIVE_KEYS.contains(parent)) return true;
        // Covers "ForgeData/x" paths in unresolvable sets and skips preserved persistent keys
        // under that parent.
        return TAG_PERSISTENT.equals(parent) && isPreservedPersistentKey(key.substring(slash + 1));
    }

    /** live 的 layerKey 层中有、reference 同层中没有的键数。 */
    private static int countLayerKeysNotIn(CompoundTag live, CompoundTag reference, String layerKey) {
        // A null live tag, which happens when serialization failed, counts 0.
        if (live == null || !live.m_128425_(layerKey, 10)) return 0;
        CompoundTag liveLayer = live.m_128469_(layerKey);
        CompoundTag refLayer =
                reference.m_128425_(layerKey, 10) ? reference.m_128469_(layerKey) : new CompoundTag();
        int count = 0;
        for (String key : liveLayer.m_128431_()) {
            if (!refLayer.m_128441_(key)) count++;
        }
        return count;
    }

    private static CompoundTag serializeQuietly(LivingEntity victim) {
        try {
            // Any runtime exception is logged and returned as null; every caller treats null as no
            // comparison possible.
            return victim.m_20240_(new CompoundTag());
        } catch (RuntimeException e) {
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的 NBT 序列化失败，跳过本次比对",
                    victim.m_20148_(), e);
            return null;
        }
    }

    /** 日志用：最多列出 12 个键。*/
    private static String describeKeys(Set<String> keys) {
        // Example: 15 keys list the first 12 followed by " 等 15 个键", giving the total count, not
        // the remainder.
        if (keys.isEmpty()) return "无";
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (String key : keys) {
            if (shown >= 12) {
                sb.append(" 等 ").append(keys.size()).append(" 个键");
                break;
            }
            if (shown > 0) sb.append(", ");
            sb.append(key);
            shown++;
        }
        return sb.toString();
    }

    private static String describeKeys(List<String> keys) {
        // Copied into an insertion-ordered set, so duplicate entries appear once, in first-seen
        // order.
        return describeKeys(new LinkedHashSet<>(keys));
    }

    // ==================== 记录表清理 ====================

    /** 任一表超过上限时，清理长时间未更新的窗口和冻结记录。 */
    private static void pruneIfCrowded(long now) {
        // Cleanup runs only when either table exceeds 256; until then stale entries stay. Windows
        // unseen for more than 12000 ticks are dropped.
        if (WINDOWS.size() <= MAX_TRACKED_MAIDS && FREEZES.size() <= MAX_TRACKED_MAIDS) return;
        WINDOWS.entrySet().removeIf(e -> now - e.getValue().lastSeenTick > WINDOW_MEMO_TICKS);
        pruneFreezes(now);
    }

    /** 冻结表超过上限时，清理起点过早的冻结记录。*/
    private static void pruneFreezes(long now) {
        if (FREEZES.size() <= MAX_TRACKED_MAIDS) return;
        // A freeze normally ends within 20 ticks through the tick listener, so only entries for
        // maids whose ticks stopped reaching it grow this old.
        FREEZES.entrySet().removeIf(e -> now - e.getValue().startTick > WINDOW_MEMO_TICKS);
    }

    /** 单个女仆的死亡判定计数窗口。 */
    private static final class JudgementWindow {
        /**
         * 0 means the window has not started; see openWindow.
         */
        long firstTick;
        /**
         * Zero-health judgements from the HIGHEST listener, including those later cancelled.
         */
        int count;
        /**
         * Uncancelled judgements seen by the LOWEST listener.
         */
        int realCount;
        /**
         * Used only for pruning.
         */
        long lastSeenTick;
        /**
         * Start of the 600-tick cooldown after a repair or abandon; 0 means none yet.
         */
        long lastRepairTick;
        /**
         * Set at HIGHEST when count reaches 3 and cleared at LOWEST on the same event.
         */
        boolean awaitingSettle;
    }

    /** 冻结期状态，存于 {@link #FREEZES}。 */
    private static final class Freeze {
        final String dossierId;
        final CompoundTag reference;
        /** 覆盖后仍与参考不一致的键，冻结期不再比对。 */
        final Set<String> unresolvable = new LinkedHashSet<>();
        /**
         * Reset to now if world time jumps backwards.
         */
        long startTick;
        /**
         * Once true it stays true for the rest of the freeze and blocks early thaw.
         */
        boolean wrote;
        /**
         * Counts rollback attempts, failed ones included; compared against the cap of 6.
         */
        int rollbacks;
        /**
         * Makes the cap warning log only once per freeze.
         */
        boolean rollbackCapLogged;
        /** 冻结期内已观测到写入尝试 ⇒ 剩余冻结期内死亡流程无效化。*/
        boolean deathInvalidation;

        /**
         * unresolvable starts empty and is filled by the first applyReference.
         */
        Freeze(String dossierId, CompoundTag reference) {
            this.dossierId = dossierId;
            this.reference = reference;
        }
    }

}
