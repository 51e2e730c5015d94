/*
 * Repairs a bound maid's saved data from a backup snapshot when her death handling repeats
 * abnormally, then guards the repaired state for a short freeze. Two death listeners share
 * per-maid judgement windows: the HIGHEST pass counts deaths at zero health, and the LOWEST pass
 * checks whether the death was cancelled and decides between a fake-death trigger and a real-death
 * trigger. A successful repair loads the snapshot (keeping position, motion, items and other
 * live-owned values), stores a Freeze, and the post-tick handler compares the serialized entity
 * against the snapshot, rolling back differences. If writes keep appearing, the damage listeners
 * and the LOWEST death pass block lethal outcomes until the freeze expires. Windows and freezes
 * live in static maps that are pruned once either grows past the tracking limit.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class EternalVowSelfRepair {
    private static final Logger LOGGER = LoggerFactory.getLogger(EternalVowSelfRepair.class);
    /**
     * Timing is in game ticks. A window spans 40 ticks. The fake path needs 3 zero-health
     * judgements and the real path needs 5 uncancelled deaths. A freeze lasts at most 20 ticks and
     * ends after 5 if nothing was written. It allows 6 rollbacks. Repairs and abandons start a
     * 600-tick cooldown. Entries untouched for 12,000 ticks become prunable once a map holds more
     * than 256.
     */
    private static final long JUDGEMENT_WINDOW_TICKS = 40;
    private static final int JUDGEMENTS_REQUIRED = 3;
    private static final int REAL_DEATHS_REQUIRED = 5;
    private static final int FREEZE_MAX_TICKS = 20;
    private static final int FREEZE_EARLY_CHECK_TICKS = 5;
    private static final int MAX_ROLLBACKS_PER_FREEZE = 6;
    private static final long REPAIR_COOLDOWN_TICKS = 600;
    private static final long WINDOW_MEMO_TICKS = 12_000;
    private static final int MAX_TRACKED_MAIDS = 256;
    /**
     * Stripped from the load tag so that load leaves the entity's identity, riders, motion and air
     * alone. Air and motion are also restored explicitly after load.
     */
    private static final String[] RUNTIME_KEYS = {"UUID", "Passengers", "Motion", "Air"};
    /**
     * Death and hurt animation state and the brain are not copied from the snapshot, so a repaired
     * maid does not resume a dying pose or stale memories.
     */
    private static final String[] VOLATILE_STATE_KEYS = {"DeathTime", "HurtTime", "HurtByTimestamp", "Brain"};
    /**
     * Top-level keys that the comparison ignores, because they change every tick or are put back
     * from live values after each load. Pos and Rotation stay in the load tag; they are only
     * excluded here.
     */
    private static final Set<String> LIVE_AUTHORITATIVE_KEYS = Set.of("UUID", "Passengers", "Pos", "Motion", "Rotation",
            "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown", "TicksFrozen", "DeathTime", "HurtTime",
            "HurtByTimestamp", "Brain");
    /**
     * Inventory and equipment keys where the live value wins. They are removed from the load tag
     * and skipped when comparing, so a repair never rolls items back to the snapshot.
     */
    private static final Set<String> LIVE_AUTHORITATIVE_ITEM_KEYS = Set.of("MaidInventory", "MaidBaubleInventory",
            "MaidHideInventory", "MaidTaskInventory", "MaidBackpackData", "BackpackData", "HandItems", "ArmorItems",
            "HandDropChances", "ArmorDropChances");
    private static final String CURIOS_ATTACHMENT_KEY = "curios:inventory";
    private static final String GIFT_AT_KEY = "TulpGiftGivenAt";
    private static final String VOW_GIFT_COUNT_KEY = "VowGiftCount";
    /**
     * Cooldown and timer keys in the persistent layer whose live values are captured before load
     * and written back afterwards, in both their bare and TlmpTags.key forms.
     */
    private static final Set<String> LIVE_AUTHORITATIVE_TIMER_KEYS = Set.of("maid_good_cd_until",
            "TulpFurBrushedUntil", "tlmp_pat_cooldown_until", "pe2_foc_until", "pe2_yan_horror");
    /**
     * Names of the NeoForge persistent-data and attachment sub-compounds inside a serialized
     * entity; both are compared key by key instead of as a whole.
     */
    private static final String TAG_PERSISTENT = "NeoForgeData";
    private static final String TAG_ATTACHMENTS = "neoforge:attachments";

    /**
     * Decides whether a persistent-data key keeps its live value instead of the snapshot's. It
     * checks item keys, both spellings of the gift keys, day-index keys recognised by
     * MigratedMaidTickReset, and both spellings of each timer key. These keys are never deleted,
     * overwritten or compared against the reference.
     */
    private static boolean isLiveAuthoritativeKey(String key) {
        if (LIVE_AUTHORITATIVE_ITEM_KEYS.contains(key)) {
            return true;
        }
        if (GIFT_AT_KEY.equals(key) || TlmpTags.key(GIFT_AT_KEY).equals(key)
                || VOW_GIFT_COUNT_KEY.equals(key) || TlmpTags.key(VOW_GIFT_COUNT_KEY).equals(key)) {
            return true;
        }
        if (MigratedMaidTickReset.isDayIndexKey(key)) {
            return true;
        }
        for (String timerKey : LIVE_AUTHORITATIVE_TIMER_KEYS) {
            if (timerKey.equals(key) || TlmpTags.key(timerKey).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Judgement windows keyed by dossier id, or by UUID string when no dossier id is readable.
     * They are only touched from server-side event handlers.
     */
    private static final Map<String, JudgementWindow> WINDOWS = new HashMap<>();
    /**
     * Active freezes keyed by entity UUID. An entry leaves through endFreeze, through replacement
     * by a newer repair, or through pruning once it is older than 12,000 ticks.
     */
    private static final Map<UUID, Freeze> FREEZES = new HashMap<>();

    private EternalVowSelfRepair() {
    }

    /**
     * Per-maid counters. count is the number of zero-health judgements and realCount the number of
     * uncancelled deaths, both since firstTick. lastSeenTick drives pruning, lastRepairTick drives
     * the cooldown (0 means none yet), and awaitingSettle links the HIGHEST pass to the LOWEST
     * pass of the same death.
     */
    private static final class JudgementWindow {
        long firstTick;
        int count;
        int realCount;
        long lastSeenTick;
        long lastRepairTick;
        boolean awaitingSettle;
    }

    /**
     * State of one post-repair freeze. reference is the snapshot everything is compared against.
     * unresolvable collects keys that load could not restore, so they are not flagged again. wrote
     * records that a difference was seen, and deathInvalidation turns on the lethal-damage guards.
     */
    private static final class Freeze {
        final String dossierId;
        final CompoundTag reference;
        final Set<String> unresolvable = new LinkedHashSet<>();
        long startTick;
        boolean wrote;
        int rollbacks;
        boolean rollbackCapLogged;
        boolean deathInvalidation;

        Freeze(String dossierId, CompoundTag reference) {
            this.dossierId = dossierId;
            this.reference = reference;
        }
    }

    /**
     * Prefers the dossier id so the window follows the vow record; falls back to the UUID when
     * peekDossierId returns an empty string.
     */
    private static String windowKey(LivingEntity maid) {
        String dossierId = EternalVowDossier.peekDossierId(maid);
        return dossierId.isEmpty() ? maid.getUUID().toString() : dossierId;
    }

    /**
     * Returns the maid's window and starts it over when it is new (firstTick 0), when game time
     * went backwards, or when more than 40 ticks have passed. Example: firstTick 100, now 140
     * keeps the counts; now 141 resets them. Both death passes call this, so within one death the
     * second call never resets.
     */
    private static JudgementWindow openWindow(String id, long now) {
        JudgementWindow window = WINDOWS.computeIfAbsent(id, key -> new JudgementWindow());
        if (window.firstTick == 0 || now < window.firstTick || now - window.firstTick > JUDGEMENT_WINDOW_TICKS) {
            window.firstTick = now;
            window.count = 0;
            window.realCount = 0;
            window.awaitingSettle = false;
        }
        return window;
    }

    /**
     * True for 600 ticks after a repair or abandon. Example: lastRepairTick 5000 blocks at 5599
     * and allows at 5600. A lastRepairTick of 0 counts as never repaired.
     */
    private static boolean onCooldown(JudgementWindow window, long now) {
        return window.lastRepairTick != 0 && now - window.lastRepairTick < REPAIR_COOLDOWN_TICKS;
    }

    /**
     * HIGHEST-priority pass, which runs before other listeners can cancel. It counts only deaths
     * where health is really at or below zero, and arms awaitingSettle once 3 such judgements fall
     * inside one window. Counting continues during the cooldown, so the threshold can already be
     * met when the cooldown ends.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDeathJudgement(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity maid) || maid.level().isClientSide()
                || !TouhouLittleMaidPersonality.isMaid(maid) || !EternalVow.isBound(maid)) {
            return;
        }
        // A death event raised while health is still above zero is not counted as a judgement
        // here. The LOWEST pass still sees it.
        if (maid.getHealth() > 0.0F) {
            return;
        }
        long now = maid.level().getGameTime();
        JudgementWindow window = openWindow(windowKey(maid), now);
        window.count++;
        window.lastSeenTick = now;
        // Pruning runs here because this is the point where new windows are created.
        pruneIfCrowded(now);
        if (onCooldown(window, now)) {
            return;
        }
        if (window.count < JUDGEMENTS_REQUIRED) {
            return;
        }
        window.awaitingSettle = true;
        LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {}（档案 {}）在 {} tick 内触发了 {} 次死亡判定、且当前血量为 0 ⇒ "
                + "等本次死亡结算（确认是否只是假死）",
                maid.getUUID(), EternalVowDossier.peekDossierId(maid),
                now - window.firstTick, window.count);
    }

    /**
     * LOWEST-priority pass, seeing the final cancelled state after all other listeners. It also
     * records uncancelled deaths in realCount, enforces death invalidation as a fallback, and
     * starts the repair when either trigger fires and the cooldown allows it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeathJudgementSettled(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity maid) || maid.level().isClientSide()
                || !TouhouLittleMaidPersonality.isMaid(maid) || !EternalVow.isBound(maid)) {
            return;
        }
        long now = maid.level().getGameTime();
        JudgementWindow window = openWindow(windowKey(maid), now);
        boolean canceled = event.isCanceled();
        // Death invalidation normally stops lethal damage earlier; this catches a death that still
        // arrives while it is active, cancelling it and restoring full health so she is not left
        // at zero.
        if (!canceled && isDeathInvalidated(maid)) {
            event.setCanceled(true);
            canceled = true;
            if (maid.getHealth() <= 0.0F) {
                maid.setHealth(maid.getMaxHealth());
            }
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 在冻结期内的死亡判定已无效化（兜底层："
                    + "这一击绕过了伤害事件层才走到 die()）⇒ 取消这次死亡判定并补满血",
                    maid.getUUID());
        }
        if (!canceled) {
            window.realCount++;
        }
        window.lastSeenTick = now;
        // fakeDeathTrigger means the HIGHEST pass saw the threshold and some listener cancelled the
        // death (a fake death). realTrigger means five uncancelled deaths landed in one 40-tick
        // window. The cancel at the fallback above also counts as cancelled here.
        boolean fakeDeathTrigger = window.awaitingSettle && canceled && window.count >= JUDGEMENTS_REQUIRED;
        boolean realTrigger = !canceled && window.realCount >= REAL_DEATHS_REQUIRED;
        window.awaitingSettle = false;
        // Clamps the reported span at zero. openWindow has already reset the window if time went
        // backwards.
        long span = now >= window.firstTick ? now - window.firstTick : 0;
        if (!fakeDeathTrigger && !realTrigger) {
            if (!canceled) {
                LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {}（档案 {}）第 {} 次**实际死亡**判定"
                        + "（未被取消），{}/{} 次 ⇒ 暂不覆盖",
                        maid.getUUID(), EternalVowDossier.peekDossierId(maid),
                        window.realCount, window.realCount, REAL_DEATHS_REQUIRED);
            }
            return;
        }
        if (onCooldown(window, now)) {
            LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {}（档案 {}）触发了 {} 路径，"
                    + "但她还在 {} tick 冷却里（上次覆盖/放弃于第 {} tick）⇒ 本次什么都不做",
                    maid.getUUID(), EternalVowDossier.peekDossierId(maid),
                    realTrigger ? "实际死亡" : "假死", REPAIR_COOLDOWN_TICKS,
                    window.lastRepairTick);
            return;
        }
        // A cancelled death whose entity has already left the world is not repaired. Counts are
        // reset, but lastRepairTick is not stamped, so no cooldown starts.
        if (fakeDeathTrigger && maid.isRemoved()) {
            window.count = 0;
            window.realCount = 0;
            LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {}（档案 {}）的死亡已被取消，"
                    + "但她已被别的机制移出世界（她的 NBT 此刻已被那一侧取走）⇒ 放弃覆盖 NBT",
                    maid.getUUID(), EternalVowDossier.peekDossierId(maid));
            return;
        }
        String reason = fakeDeathTrigger
                ? "假死（旧路径）：" + span + " tick 内 " + window.count
                + " 次死亡判定、且这次判定被取消、她仍在世界里"
                : "实际死亡（新路径）：" + span + " tick 内 " + window.realCount
                + " 次**未被取消**的死亡判定（>4）";
        // Counts are captured before repair because a successful repair or an abandon resets them
        // to zero.
        int judged = window.count;
        int realJudged = window.realCount;
        boolean repaired = repair(maid, window, reason, judged, realJudged);
        // On the fake path some other listener has already cancelled the death. On a failed repair
        // the death is left to proceed, so only a successful real-path repair cancels and heals
        // here.
        if (!repaired || !realTrigger) {
            return;
        }
        event.setCanceled(true);
        if (maid.getHealth() <= 0.0F) {
            maid.setHealth(maid.getMaxHealth());
        }
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的实际死亡次数已达阈值，"
                + "覆盖完成后已**取消这一次死亡判定**并补满血（血量 {}）—— "
                + "绝不让她停在 dead=true 的坏形态上",
                maid.getUUID(), maid.getHealth());
    }

    /**
     * Runs the precondition chain: server, dossier id, snapshot info, binding token, snapshot
     * data. Each failure goes through abandon, which also starts the cooldown. If every check
     * passes, the snapshot is applied and a new freeze begins. Returns true only when
     * applyReference succeeded.
     */
    private static boolean repair(LivingEntity maid, JudgementWindow window,
                                  String reason, int judged, int realJudged) {
        MinecraftServer server = maid.level().getServer();
        if (server == null) {
            abandon(maid, window, "服务端不可用（拿不到档案表 / 快照表）");
            return false;
        }
        String dossierId = EternalVowDossier.peekDossierId(maid);
        if (dossierId.isEmpty()) {
            abandon(maid, window, "她身上读不出誓约档案 ID");
            return false;
        }
        EternalVowSnapshot.SnapshotInfo info = EternalVowSnapshot.infoOf(server, dossierId);
        if (info == null || !info.hasData()) {
            abandon(maid, window, "档案 " + dossierId + " 没有可用的保底快照");
            return false;
        }
        String snapshotToken = info.token() == null ? "" : info.token();
        String herToken = EternalVow.bindingTokenOf(maid.getPersistentData());
        // Tokens are compared only when both are non-empty. If either is missing, the match rests
        // on the dossier id alone, which the log reports.
        if (!snapshotToken.isEmpty() && !herToken.isEmpty() && !snapshotToken.equals(herToken)) {
            abandon(maid, window, "快照的绑定令牌（" + snapshotToken + "）与她当前的令牌（" + herToken + "）不一致");
            return false;
        }
        CompoundTag reference = EternalVowSnapshot.copyData(server, dossierId);
        if (reference == null || reference.isEmpty()) {
            abandon(maid, window, "档案 " + dossierId + " 的保底快照数据为空");
            return false;
        }
        // The Freeze owns the reference copy, and later rollbacks re-apply this same tag.
        Freeze freeze = new Freeze(dossierId, reference);
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {}（档案 {}，令牌对齐={}）触发（{}）—— "
                + "窗口内 {} 次死亡判定 / {} 次实际死亡 ⇒ 用【保底快照】覆盖一次 NBT（参考数据为唯一权威），"
                + "并进入冻结期（最多 {} tick）",
                maid.getUUID(), dossierId, snapshotToken.isEmpty() ? "仅按档案 ID" : "一致",
                reason, judged, realJudged, FREEZE_MAX_TICKS);
        if (!applyReference(maid, freeze, "覆盖")) {
            abandon(maid, window, "覆盖时 NBT 无法恢复到实体上（已放弃）");
            return false;
        }
        // After a successful apply, the counters reset and the cooldown starts at this tick, so a
        // burst of deaths right after the repair cannot start a second one.
        long now = maid.level().getGameTime();
        window.count = 0;
        window.realCount = 0;
        window.awaitingSettle = false;
        window.lastSeenTick = now;
        window.lastRepairTick = now;
        freeze.startTick = now;
        // A still-running freeze for the same UUID is replaced, and its rollback count and
        // unresolvable keys are discarded with it.
        Freeze previous = FREEZES.put(maid.getUUID(), freeze);
        if (previous != null) {
            LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 上一轮冻结（起点第 {} tick）被这次新覆盖取代",
                    maid.getUUID(), previous.startTick);
        }
        pruneFreezes(now);
        return true;
    }

    /**
     * Loads the reference onto the maid while keeping live-owned data. It builds a filtered load
     * tag, captures the persistent values to keep, records the live transform, calls load, then
     * restores the transform and rewrites the persistent and attachment layers. Afterwards, keys
     * that still differ are added to freeze.unresolvable. Returns false only when load throws.
     */
    private static boolean applyReference(LivingEntity maid, Freeze freeze, String phase) {
        CompoundTag reference = freeze.reference;
        CompoundTag loadTag = reference.copy();
        for (String runtimeKey : RUNTIME_KEYS) {
            loadTag.remove(runtimeKey);
        }
        for (String volatileKey : VOLATILE_STATE_KEYS) {
            loadTag.remove(volatileKey);
        }
        for (String itemKey : LIVE_AUTHORITATIVE_ITEM_KEYS) {
            loadTag.remove(itemKey);
        }
        removeAttachmentFrom(loadTag, CURIOS_ATTACHMENT_KEY);
        removePersistentFrom(loadTag, GIFT_AT_KEY);
        removePersistentFrom(loadTag, VOW_GIFT_COUNT_KEY);
        // Live persistent data is read before load because load rebuilds the entity from loadTag,
        // which carries the snapshot's NeoForgeData layer.
        CompoundTag keptPersistent = collectPreservedPersistentData(maid, reference);
        // Gift overrides come first, and the live timer values are merged in afterwards; the
        // collector skips gift keys, so the two never overlap.
        CompoundTag overrides = giftOverrides(maid, reference);
        overrides.merge(collectLiveAuthoritativePersistent(maid, loadTag));
        CompoundTag liveBefore = serializeQuietly(maid);
        Set<String> beforeDiff = Set.of();
        if (liveBefore != null) {
            beforeDiff = contentDiff(reference, liveBefore, freeze.unresolvable);
        }
        float healthBefore = maid.getHealth();
        float maxHealthBefore = maid.getMaxHealth();
        int favorabilityBefore = PersonalityLogic.favorabilityOrUnknown(maid);
        int persistentKeysBefore = maid.getPersistentData().getAllKeys().size();
        int extraPersistentBefore = countLayerKeysNotIn(liveBefore, reference, TAG_PERSISTENT);
        // Position, rotation, motion, air, fall distance, fire ticks and ground state are saved
        // here and reapplied after load, so a repair never moves her or changes her momentum.
        double x = maid.getX();
        double y = maid.getY();
        double z = maid.getZ();
        float yRot = maid.getYRot();
        float xRot = maid.getXRot();
        Vec3 motion = maid.getDeltaMovement();
        int airSupply = maid.getAirSupply();
        float fallDistance = maid.fallDistance;
        int remainingFireTicks = maid.getRemainingFireTicks();
        boolean onGround = maid.onGround();
        try {
            maid.load(loadTag);
        } catch (RuntimeException e) {
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的{}过程抛出异常（已放弃这一步）",
                    maid.getUUID(), phase, e);
            return false;
        }
        // This must come after load: Pos and Rotation remain in loadTag, so load places her at the
        // snapshot's position.
        maid.moveTo(x, y, z, yRot, xRot);
        maid.setDeltaMovement(motion);
        maid.setAirSupply(airSupply);
        maid.fallDistance = fallDistance;
        maid.setRemainingFireTicks(remainingFireTicks);
        maid.setOnGround(onGround);
        // The snapshot itself may hold zero health or a running death timer. Restoring health
        // first makes the deathTime check below see a living maid and clear the timer.
        if (maid.getHealth() <= 0.0F) {
            maid.setHealth(maid.getMaxHealth());
        }
        if (maid.getHealth() > 0.0F && maid.deathTime != 0) {
            maid.deathTime = 0;
        }
        // The persistent layer is rewritten after load so the snapshot's keys, the kept keys and
        // the overrides are layered in that order on top of whatever load left.
        int removedPersistent = applyPersistentLayer(maid, reference, keptPersistent, overrides);
        int removedAttachments = pruneExtraAttachments(maid, reference);
        CompoundTag liveAfter = serializeQuietly(maid);
        if (liveAfter != null) {
            // Differences that survive a fresh load cannot be fixed by reloading. Adding them to
            // unresolvable keeps the freeze from rolling back on them every tick.
            Set<String> residual = contentDiff(reference, liveAfter, freeze.unresolvable);
            if (!residual.isEmpty()) {
                freeze.unresolvable.addAll(residual);
                LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：{} 之后仍有 {} 个键与参考数据不一致"
                        + "（原版只在键存在时才读的字段，load 无法把它们复位）⇒ 冻结期不再比对它们：{}",
                        phase, residual.size(), describeKeys(residual));
            }
        }
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：{} 完成 —— 女仆 {}（档案 {}）："
                        + "血量 {} → {}（上限 {}）、好感度 {} → {}、持久数据键 {} → {} 个"
                        + "（覆盖前多出来的持久键 {} 个；本次剔除持久键 {} 个、可序列化附件 {} 个；"
                        + "覆盖前与参考不一致的内容键 {} 个：{}）；"
                        + "位置/朝向/动量/呼吸/坠落距离/着火刻一律保留现值（{} @ {} {} {}）",
                phase, maid.getUUID(), freeze.dossierId,
                healthBefore, maid.getHealth(), maxHealthBefore,
                favorabilityBefore, PersonalityLogic.favorabilityOrUnknown(maid),
                persistentKeysBefore, maid.getPersistentData().getAllKeys().size(),
                extraPersistentBefore, removedPersistent, removedAttachments,
                beforeDiff.size(), describeKeys(beforeDiff),
                maid.level().dimension().location(), x, y, z);
        return true;
    }

    /**
     * Clears the counters and stamps lastRepairTick, so an abandoned attempt also blocks new
     * attempts for the 600-tick cooldown.
     */
    private static void abandon(LivingEntity maid, JudgementWindow window, String reason) {
        long now = maid.level().getGameTime();
        window.count = 0;
        window.realCount = 0;
        window.awaitingSettle = false;
        window.lastSeenTick = now;
        window.lastRepairTick = now;
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 满足触发条件，但{} ⇒ **本次什么都不做**",
                maid.getUUID(), reason);
    }

    /**
     * Collects live persistent keys that the snapshot lacks but that must survive: transient vow
     * state and the three dossier-id spellings. Keys the snapshot does have are left out, because
     * its value is written back instead.
     */
    private static CompoundTag collectPreservedPersistentData(LivingEntity maid, CompoundTag reference) {
        CompoundTag kept = new CompoundTag();
        CompoundTag live = maid.getPersistentData();
        CompoundTag expected = reference.contains(TAG_PERSISTENT, Tag.TAG_COMPOUND)
                ? reference.getCompound(TAG_PERSISTENT) : new CompoundTag();
        for (String key : live.getAllKeys()) {
            if (expected.contains(key) || !isPreservedPersistentKey(key)) {
                continue;
            }
            net.minecraft.nbt.Tag value = live.get(key);
            if (value != null) {
                kept.put(key, value.copy());
            }
        }
        return kept;
    }

    /**
     * Copies the live values of timer and day-index keys and strips their counterparts from the
     * load tag. Item and gift keys are skipped here; gifts are handled by giftOverrides.
     */
    private static CompoundTag collectLiveAuthoritativePersistent(LivingEntity maid, CompoundTag loadTag) {
        CompoundTag captured = new CompoundTag();
        CompoundTag live = maid.getPersistentData();
        for (String key : new ArrayList<>(live.getAllKeys())) {
            if (LIVE_AUTHORITATIVE_ITEM_KEYS.contains(key)
                    || GIFT_AT_KEY.equals(key) || TlmpTags.key(GIFT_AT_KEY).equals(key)
                    || VOW_GIFT_COUNT_KEY.equals(key) || TlmpTags.key(VOW_GIFT_COUNT_KEY).equals(key)) {
                continue;
            }
            if (!isLiveAuthoritativeKey(key)) {
                continue;
            }
            net.minecraft.nbt.Tag value = live.get(key);
            if (value == null) {
                continue;
            }
            captured.put(key, value.copy());
            // Removes both the TlmpTags.key form and the legacyKey form from the load tag, so
            // neither spelling from the snapshot can come back through load.
            removePersistentFrom(loadTag, TlmpTags.legacyKey(key));
        }
        return captured;
    }

    private static boolean isPreservedPersistentKey(String key) {
        if (EternalVow.isTransientVowState(key)) {
            return true;
        }
        return "TLMP_TlpmDossierId".equals(key)
                || "TLPM:DossierId".equals(key)
                || "TlpmDossierId".equals(key);
    }

    /**
     * Rewrites the live persistent compound in four passes. First, it removes keys that are
     * neither live-authoritative, in the snapshot, nor kept. Second, it writes the snapshot's
     * values except live-authoritative ones. Third, it restores kept keys that are still absent.
     * Fourth, it writes the overrides unconditionally, so they win over everything before. Returns
     * the number of removed keys.
     */
    private static int applyPersistentLayer(LivingEntity maid, CompoundTag reference,
                                            CompoundTag kept, CompoundTag overrides) {
        CompoundTag live = maid.getPersistentData();
        CompoundTag expected = reference.contains(TAG_PERSISTENT, Tag.TAG_COMPOUND)
                ? reference.getCompound(TAG_PERSISTENT) : new CompoundTag();
        List<String> removed = new ArrayList<>();
        List<String> keptLive = new ArrayList<>();
        for (String key : new ArrayList<>(live.getAllKeys())) {
            if (isLiveAuthoritativeKey(key)) {
                keptLive.add(key);
                continue;
            }
            if (expected.contains(key) || kept.contains(key)) {
                continue;
            }
            removed.add(key);
            live.remove(key);
        }
        int rewritten = 0;
        int skipped = 0;
        for (String key : expected.getAllKeys()) {
            if (isLiveAuthoritativeKey(key)) {
                skipped++;
                continue;
            }
            net.minecraft.nbt.Tag value = expected.get(key);
            if (value == null) {
                continue;
            }
            // rewritten only counts values that actually differed. Every snapshot value is still
            // written back, as a copy.
            if (!value.equals(live.get(key))) {
                rewritten++;
            }
            live.put(key, value.copy());
        }
        for (String key : kept.getAllKeys()) {
            if (isLiveAuthoritativeKey(key) || live.contains(key)) {
                continue;
            }
            net.minecraft.nbt.Tag value = kept.get(key);
            if (value != null) {
                live.put(key, value.copy());
            }
        }
        for (String key : overrides.getAllKeys()) {
            net.minecraft.nbt.Tag value = overrides.get(key);
            if (value != null) {
                live.put(key, value.copy());
            }
        }
        if (!removed.isEmpty() || rewritten > 0 || skipped > 0) {
            LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：持久数据层（{}）按参考数据重写 —— 剔除参考里没有的键 {} 个{}、"
                    + "按参考回写 {} 个键值、按用户口径**跳过**活体优先键 {} 个（{}）、无条件写回活体优先定值 {} 个"
                    + "；剔除清单：{}",
                    TAG_PERSISTENT, removed.size(),
                    kept.isEmpty() ? "" : "（保留运行时/系统键 " + kept.getAllKeys().size() + " 个）",
                    rewritten, skipped, describeKeys(keptLive),
                    overrides.getAllKeys().size(), describeKeys(removed));
        }
        return removed.size();
    }

    /**
     * Builds the gift values to force after a repair. The gift timestamp is passed through
     * MigratedMaidTickReset.normalizeGiftAt, and a changed result is logged as a future stamp. The
     * gift count becomes the larger of the live and snapshot counts. Example: live 3, snapshot 5
     * gives 5; live 7, snapshot 5 keeps 7.
     */
    private static CompoundTag giftOverrides(LivingEntity maid, CompoundTag reference) {
        CompoundTag overrides = new CompoundTag();
        CompoundTag live = maid.getPersistentData();
        CompoundTag refLayer = reference.contains(TAG_PERSISTENT, Tag.TAG_COMPOUND)
                ? reference.getCompound(TAG_PERSISTENT) : new CompoundTag();
        long now = maid.level().getGameTime();
        if (TlmpTags.contains(live, GIFT_AT_KEY) || refLayer.contains(TlmpTags.key(GIFT_AT_KEY))) {
            long giftAtLive = TlmpTags.getLong(live, GIFT_AT_KEY);
            long giftAtFixed = MigratedMaidTickReset.normalizeGiftAt(giftAtLive, now);
            if (giftAtLive != giftAtFixed) {
                LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的送礼时刻是**未来戳**（{} > 现在 {}）"
                        + "⇒ 覆盖时清成 0（否则她的送礼冷却永远结束不了）",
                        maid.getUUID(), giftAtLive, now);
            }
            overrides.putLong(TlmpTags.key(GIFT_AT_KEY), giftAtFixed);
        }
        if (TlmpTags.contains(live, VOW_GIFT_COUNT_KEY) || refLayer.contains(TlmpTags.key(VOW_GIFT_COUNT_KEY))) {
            int giftCountLive = TlmpTags.getInt(live, VOW_GIFT_COUNT_KEY);
            int giftCountRef = 0;
            String newKey = TlmpTags.key(VOW_GIFT_COUNT_KEY);
            // The snapshot's TlmpTags.key spelling is preferred over the bare key. If neither
            // holds an int, the snapshot count is 0.
            if (refLayer.contains(newKey, Tag.TAG_INT)) {
                giftCountRef = refLayer.getInt(newKey);
            } else if (refLayer.contains(VOW_GIFT_COUNT_KEY, Tag.TAG_INT)) {
                giftCountRef = refLayer.getInt(VOW_GIFT_COUNT_KEY);
            }
            int giftCountFixed = Math.max(giftCountLive, giftCountRef);
            if (giftCountFixed != giftCountLive) {
                LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的礼物份数取 max(活体 {} , 快照 {}) = {}",
                        maid.getUUID(), giftCountLive, giftCountRef, giftCountFixed);
            }
            overrides.putInt(newKey, giftCountFixed);
        }
        return overrides;
    }

    /**
     * Removes both the TlmpTags.key form and the bare form from the load tag's persistent layer;
     * it does nothing if that layer is absent.
     */
    private static void removePersistentFrom(CompoundTag loadTag, String legacyKey) {
        if (!loadTag.contains(TAG_PERSISTENT, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag layer = loadTag.getCompound(TAG_PERSISTENT);
        layer.remove(TlmpTags.key(legacyKey));
        layer.remove(legacyKey);
    }

    private static void removeAttachmentFrom(CompoundTag loadTag, String attachmentKey) {
        if (!loadTag.contains(TAG_ATTACHMENTS, Tag.TAG_COMPOUND)) {
            return;
        }
        loadTag.getCompound(TAG_ATTACHMENTS).remove(attachmentKey);
    }

    /**
     * Removes live attachments that the snapshot does not have. The curios inventory is kept. Keys
     * that do not parse as a ResourceLocation, or that name no registered attachment type, are
     * skipped silently. Serialization failure skips the whole step and returns 0.
     */
    private static int pruneExtraAttachments(LivingEntity maid, CompoundTag reference) {
        CompoundTag serialized;
        try {
            serialized = maid.serializeAttachments(maid.registryAccess());
        } catch (RuntimeException e) {
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的附件序列化失败，"
                    + "跳过附件层剔除", maid.getUUID(), e);
            return 0;
        }
        if (serialized == null || serialized.isEmpty()) {
            return 0;
        }
        CompoundTag expected = reference.contains(TAG_ATTACHMENTS, Tag.TAG_COMPOUND)
                ? reference.getCompound(TAG_ATTACHMENTS) : new CompoundTag();
        List<String> removed = new ArrayList<>();
        List<String> keptLive = new ArrayList<>();
        for (String key : new ArrayList<>(serialized.getAllKeys())) {
            if (expected.contains(key)) {
                continue;
            }
            if (CURIOS_ATTACHMENT_KEY.equals(key)) {
                keptLive.add(key);
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) {
                continue;
            }
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null) {
                continue;
            }
            maid.removeData(type);
            removed.add(key);
        }
        if (!keptLive.isEmpty()) {
            LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：附件层（{}）按用户口径**保留**活体优先附件 {} 个：{}",
                    TAG_ATTACHMENTS, keptLive.size(), describeKeys(keptLive));
        }
        if (!removed.isEmpty()) {
            LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：附件层（{}）按参考数据剔除 {} 个参考里没有的可序列化附件：{}",
                    TAG_ATTACHMENTS, removed.size(), describeKeys(removed));
        }
        return removed.size();
    }

    @SubscribeEvent
    public static void onFrozenTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity maid) || FREEZES.isEmpty() || maid.level().isClientSide()) {
            return;
        }
        Freeze freeze = FREEZES.get(maid.getUUID());
        if (freeze == null) {
            return;
        }
        if (!TouhouLittleMaidPersonality.isMaid(maid) || !EternalVow.isBound(maid)) {
            endFreeze(maid, freeze, "她已不再是誓约女仆（isBound=false）");
            return;
        }
        long now = maid.level().getGameTime();
        long elapsed = now - freeze.startTick;
        // Game time moved backwards, so the freeze restarts counting from now instead of ending on
        // a negative span.
        if (elapsed < 0) {
            freeze.startTick = now;
            elapsed = 0;
        }
        if (elapsed >= FREEZE_MAX_TICKS) {
            Set<String> finalDiff = observeWrite(maid, freeze);
            // The final check still rolls back once if the cap allows, so the maid leaves the
            // freeze matching the reference where possible.
            if (!finalDiff.isEmpty() && freeze.rollbacks < MAX_ROLLBACKS_PER_FREEZE) {
                freeze.wrote = true;
                rollbackToReference(maid, freeze, finalDiff);
            }
            endFreeze(maid, freeze, "已到第 " + FREEZE_MAX_TICKS + " tick");
            return;
        }
        Set<String> diff = observeWrite(maid, freeze);
        if (!diff.isEmpty()) {
            freeze.wrote = true;
            if (freeze.rollbacks < MAX_ROLLBACKS_PER_FREEZE) {
                rollbackToReference(maid, freeze, diff);
            } else if (!freeze.rollbackCapLogged) {
                freeze.rollbackCapLogged = true;
                LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：本次冻结的回滚次数已达上限 {} ⇒ "
                        + "之后只记录、不再逐次回滚（冻结照旧到期结束）；当前差异：{}",
                        MAX_ROLLBACKS_PER_FREEZE, describeKeys(diff));
            }
        }
        // Invalidation waits until the early-check tick even if a write came sooner, and it is
        // switched on only once per freeze.
        if (freeze.wrote && elapsed >= FREEZE_EARLY_CHECK_TICKS && !freeze.deathInvalidation) {
            freeze.deathInvalidation = true;
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的冻结期内出现 NBT 写入尝试 ⇒ "
                    + "从现在到第 {} tick 之前**死亡流程无效化**：致死伤害在伤害事件层被拦下，"
                    + "死亡判定**从一开始不会发生**",
                    maid.getUUID(), FREEZE_MAX_TICKS);
        }
        if (!freeze.wrote && elapsed >= FREEZE_EARLY_CHECK_TICKS) {
            endFreeze(maid, freeze, "前 " + FREEZE_EARLY_CHECK_TICKS
                    + " tick 内没有任何写入尝试（提前解冻）");
        }
    }

    /**
     * An empty set is returned when serialization fails, which counts as no write this tick.
     */
    private static Set<String> observeWrite(LivingEntity maid, Freeze freeze) {
        CompoundTag live = serializeQuietly(maid);
        if (live == null) {
            return Set.of();
        }
        return contentDiff(freeze.reference, live, freeze.unresolvable);
    }

    private static void rollbackToReference(LivingEntity maid, Freeze freeze, Set<String> diff) {
        freeze.rollbacks++;
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：冻结期内检测到 NBT 写入尝试（女仆 {}，"
                        + "第 {}/{} 次回滚）⇒ 把整份 NBT 回滚到参考数据；"
                        + "本次差异 {} 个键：{}",
                maid.getUUID(), freeze.rollbacks, MAX_ROLLBACKS_PER_FREEZE, diff.size(), describeKeys(diff));
        applyReference(maid, freeze, "冻结期回滚（第 " + freeze.rollbacks + " 次）");
    }

    /**
     * Removing the map entry also ends death invalidation, since isDeathInvalidated looks the
     * freeze up by UUID.
     */
    private static void endFreeze(LivingEntity maid, Freeze freeze, String why) {
        FREEZES.remove(maid.getUUID());
        LOGGER.info("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的 NBT 冻结已解除（{}）：写入尝试={}、回滚 {} 次、死亡流程无效化={}",
                maid.getUUID(), why, freeze.wrote, freeze.rollbacks, freeze.deathInvalidation);
    }

    /**
     * True only while a freeze with invalidation exists, is younger than 20 ticks, and the maid is
     * still bound. A freeze past 20 ticks stops protecting her even if its tick handler has not
     * yet removed it.
     */
    private static boolean isDeathInvalidated(LivingEntity maid) {
        Freeze freeze = FREEZES.get(maid.getUUID());
        if (freeze == null || !freeze.deathInvalidation) {
            return false;
        }
        long now = maid.level().getGameTime();
        if (now - freeze.startTick >= FREEZE_MAX_TICKS) {
            return false;
        }
        return EternalVow.isBound(maid);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onFrozenIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity maid) || maid.level().isClientSide()
                || !isDeathInvalidated(maid) || event.isCanceled()) {
            return;
        }
        event.setCanceled(true);
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：冻结期内**死亡流程无效化** —— "
                + "已把 {} 对女仆 {} 的这一击（伤害 {}）挡在 hurt() 的伤害结算之外"
                + "（死亡判定从一开始不会发生）",
                event.getSource(), maid.getUUID(), event.getAmount());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFrozenDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity maid) || maid.level().isClientSide()
                || !isDeathInvalidated(maid)) {
            return;
        }
        float damage = event.getNewDamage();
        if (damage <= 0.0F) {
            return;
        }
        float lethalLine = maid.getHealth() + maid.getAbsorptionAmount();
        if (damage < lethalLine) {
            return;
        }
        event.setNewDamage(0.0F);
        LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：冻结期内**死亡流程无效化** —— "
                + "致死伤害 {} 已清零（女仆 {} 当前血量 {}+吸收 {}），这一击不会走到死亡判定",
                damage, maid.getUUID(), maid.getHealth(), maid.getAbsorptionAmount());
    }

    /**
     * Lists keys whose values differ between the reference and the live tag, in both directions.
     * Top-level keys are compared whole, while the persistent and attachment layers are compared
     * key by key under names like "NeoForgeData/key". A null input yields an empty set.
     */
    private static Set<String> contentDiff(CompoundTag reference, CompoundTag live,
                                           Set<String> ignored) {
        Set<String> diff = new LinkedHashSet<>();
        if (reference == null || live == null) {
            return diff;
        }
        for (String key : reference.getAllKeys()) {
            if (isSkippedKey(key, ignored) || TAG_PERSISTENT.equals(key) || TAG_ATTACHMENTS.equals(key)) {
                continue;
            }
            if (!live.contains(key) || !Objects.equals(reference.get(key), live.get(key))) {
                diff.add(key);
            }
        }
        for (String key : live.getAllKeys()) {
            if (isSkippedKey(key, ignored) || TAG_PERSISTENT.equals(key) || TAG_ATTACHMENTS.equals(key)) {
                continue;
            }
            if (!reference.contains(key)) {
                diff.add(key);
            }
        }
        compareLayer(diff, reference, live, TAG_PERSISTENT, ignored);
        compareLayer(diff, reference, live, TAG_ATTACHMENTS, ignored);
        return diff;
    }

    /**
     * Compares one sub-compound. A layer that is missing on either side counts as empty, so every
     * key on the other side is reported as a difference.
     */
    private static void compareLayer(Set<String> diff, CompoundTag reference, CompoundTag live,
                                     String layer, Set<String> ignored) {
        CompoundTag expected = reference.contains(layer, Tag.TAG_COMPOUND)
                ? reference.getCompound(layer) : new CompoundTag();
        CompoundTag actual = live.contains(layer, Tag.TAG_COMPOUND)
                ? live.getCompound(layer) : new CompoundTag();
        for (String key : expected.getAllKeys()) {
            if (isLayerSkipped(layer, key)) {
                continue;
            }
            String name = layer + "/" + key;
            if (ignored.contains(name)) {
                continue;
            }
            if (!actual.contains(key) || !Objects.equals(expected.get(key), actual.get(key))) {
                diff.add(name);
            }
        }
        for (String key : actual.getAllKeys()) {
            if (isLayerSkipped(layer, key)) {
                continue;
            }
            String name = layer + "/" + key;
            if (ignored.contains(name)) {
                continue;
            }
            if (!expected.contains(key)) {
                diff.add(name);
            }
        }
    }

    /**
     * Inside the persistent layer, preserved and live-authoritative keys are never compared;
     * inside the attachment layer only the curios inventory is exempt.
     */
    private static boolean isLayerSkipped(String layer, String key) {
        if (TAG_PERSISTENT.equals(layer)) {
            return isPreservedPersistentKey(key) || isLiveAuthoritativeKey(key);
        }
        if (TAG_ATTACHMENTS.equals(layer)) {
            return CURIOS_ATTACHMENT_KEY.equals(key);
        }
        return false;
    }

    /**
     * Also accepts "layer/key" names, so a top-level tag key containing a slash is judged by its
     * layer and subkey. A slash at position 0, or no slash at all, skips that branch.
     */
    private static boolean isSkippedKey(String key, Set<String> ignored) {
        if (LIVE_AUTHORITATIVE_KEYS.contains(key) || LIVE_AUTHORITATIVE_ITEM_KEYS.contains(key)) {
            return true;
        }
        if (ignored.contains(key)) {
            return true;
        }
        int slash = key.indexOf('/');
        if (slash <= 0) {
            return false;
        }
        String layer = key.substring(0, slash);
        String sub = key.substring(slash + 1);
        if (LIVE_AUTHORITATIVE_KEYS.contains(layer)) {
            return true;
        }
        return isLayerSkipped(layer, sub);
    }

    /**
     * Counts live layer keys absent from the reference layer, for the log only; a null live tag or
     * a missing layer gives 0.
     */
    private static int countLayerKeysNotIn(CompoundTag live, CompoundTag reference, String layer) {
        if (live == null || !live.contains(layer, Tag.TAG_COMPOUND)) {
            return 0;
        }
        CompoundTag actual = live.getCompound(layer);
        CompoundTag expected = reference.contains(layer, Tag.TAG_COMPOUND)
                ? reference.getCompound(layer) : new CompoundTag();
        int count = 0;
        for (String key : actual.getAllKeys()) {
            if (!expected.contains(key)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null instead of throwing, so a failed serialization only skips one comparison.
     */
    private static CompoundTag serializeQuietly(LivingEntity maid) {
        try {
            return maid.saveWithoutId(new CompoundTag());
        } catch (RuntimeException e) {
            LOGGER.warn("[TLMP] 誓约女仆 NBT 安全自修复：女仆 {} 的 NBT 序列化失败，跳过本次比对",
                    maid.getUUID(), e);
            return null;
        }
    }

    /**
     * Lists at most 12 keys, in insertion order and separated by commas. With 15 keys it prints
     * the first 12 followed by the total count of 15. An empty set gives a fixed placeholder word.
     */
    private static String describeKeys(Set<String> keys) {
        if (keys.isEmpty()) {
            return "无";
        }
        StringBuilder builder = new StringBuilder();
        int limit = Math.min(keys.size(), 12);
        int index = 0;
        for (String key : keys) {
            if (index >= limit) {
                builder.append(" 等 ").append(keys.size()).append(" 个键");
                break;
            }
            if (index > 0) {
                builder.append(", ");
            }
            builder.append(key);
            index++;
        }
        return builder.toString();
    }

    private static String describeKeys(List<String> keys) {
        return describeKeys(new LinkedHashSet<>(keys));
    }

    /**
     * Pruning only starts once either map holds more than 256 entries. Windows unseen for more
     * than 12,000 ticks are then dropped.
     */
    private static void pruneIfCrowded(long now) {
        if (WINDOWS.size() <= MAX_TRACKED_MAIDS && FREEZES.size() <= MAX_TRACKED_MAIDS) {
            return;
        }
        WINDOWS.entrySet().removeIf(entry -> now - entry.getValue().lastSeenTick > WINDOW_MEMO_TICKS);
        pruneFreezes(now);
    }

    /**
     * Freezes normally end through the tick handler within 20 ticks. Pruning drops only those
     * started more than 12,000 ticks ago, such as a freeze whose maid no longer ticks.
     */
    private static void pruneFreezes(long now) {
        if (FREEZES.size() <= MAX_TRACKED_MAIDS) {
            return;
        }
        FREEZES.entrySet().removeIf(entry -> now - entry.getValue().startTick > WINDOW_MEMO_TICKS);
    }
}
