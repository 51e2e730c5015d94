/*
 * Freezes a maid's five emotion values and her health when she is turned into a smart_slab item,
 * and restores them when she comes back out. stamp writes a snapshot and a health request into the
 * entity tag's ForgeData. On the way back, thaw copies the snapshot into the MaidStatsStore
 * compound; onMaidTick does the same if the snapshot reaches the live entity's persistent data
 * instead. The health request then runs in two tick-delayed stages: applyRelease re-adds the saved
 * max-health modifiers, and resolveRelease props the maximum up with an additive floor modifier
 * and sets the wanted health. superviseHealthFix later resizes or drops that floor as her other
 * modifiers change.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.VowReleaseRepair;
import cn.ixvemex.touhou_little_maid_personality.VowStorageLock;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAndItemTransformEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 女仆转为魂符（smart_slab）时冻结五维情绪与生命值，转回时原样还原，并在之后的若干 tick 内复验最大生命值。
 */
public final class MaidStorageFreeze {

    /**
     * Key of the snapshot inside ForgeData; while it sits in an entity's persistent data isFrozen
     * is true, so MaidStatsStore.change and set ignore writes.
     */
    private static final String MARKER = "PersonalityStoreFreeze";
    private static final String FORGE_DATA = "ForgeData";
    /**
     * Key of the pending health request, whose RepairAt, Stage and Tries fields drive the two
     * release stages in onMaidTick.
     */
    private static final String HEALTH_FIX = "TlmpStoreHealthFix";
    private static final String HEALTH_MODIFIERS = "HealthModifiers";
    /**
     * Persistent-data key holding the Want maximum the floor modifier props up; superviseHealthFix
     * reads it.
     */
    private static final String HEALTH_FLOOR = "TlmpStoreHealthFloor";
    private static final String FREEZE_HP_MOD = "touhou_little_maid_personality.store_freeze_health";
    /**
     * A name-based UUID gives the same id on every run, so the floor modifier can be found,
     * excluded and removed by it after reloads.
     */
    private static final UUID HEALTH_FIX_UUID = UUID.nameUUIDFromBytes(FREEZE_HP_MOD.getBytes(StandardCharsets.UTF_8));
    /**
     * Delay from stamp or thaw to the first release stage; RESOLVE_DELAY_TICKS is the gap from the
     * first stage to the second.
     */
    private static final long GRACE_TICKS = 40L;
    private static final long RESOLVE_DELAY_TICKS = 5L;
    private static final long STALE_TICKS = 200L;
    private static final long SUPERVISE_INTERVAL = 40L;
    /**
     * Only these five ints travel in the snapshot; other fields of the stats compound stay as the
     * live entity has them.
     */
    private static final String[] DIM_KEYS = {"Closeness", "Mood", "Resentment", "Loyalty", "Obsession"};

    private MaidStorageFreeze() {
    }

    /**
     * 封存（转卡）瞬间：把情绪快照与生命值需求写进实体 NBT 的 ForgeData。
     */
    public static void stamp(LivingEntity maid, CompoundTag entityTag) {
        if (maid == null || entityTag == null) return;
        // MaidStatsStore.get creates an empty stats compound if the maid had none, so every key
        // reads a value.
        CompoundTag stats = MaidStatsStore.get(maid).save();
        CompoundTag snapshot = new CompoundTag();
        for (String key : DIM_KEYS) {
            snapshot.m_128405_(key, stats.m_128451_(key));
        }
        AttributeInstance hpAttr = maid.m_21051_(Attributes.f_22276_);
        // WantMax leaves out the floor fix's own share, so a maid stored while propped up records
        // the maximum her other modifiers give.
        snapshot.m_128347_("WantMax", hpAttr == null ? maid.m_21233_() : wantWithoutFloorFix(hpAttr));
        snapshot.m_128347_("WantHealth", maid.m_21223_());
        if (hpAttr != null) {
            // serializeModifiers skips the floor fix, so only her other max-health modifiers are
            // recorded for re-adding.
            snapshot.m_128365_(HEALTH_MODIFIERS, serializeModifiers(hpAttr.m_22122_()));
        }
        CompoundTag forgeData;
        // An existing ForgeData compound is reused so other data in it survives; otherwise a new
        // one is attached.
        if (entityTag.m_128423_(FORGE_DATA) instanceof CompoundTag existing) {
            forgeData = existing;
        } else {
            forgeData = new CompoundTag();
            entityTag.m_128365_(FORGE_DATA, forgeData);
        }
        forgeData.m_128365_(MARKER, snapshot);
        // This request is timed from stamp; applyFreeze writes a fresh one timed from the thaw.
        forgeData.m_128365_(HEALTH_FIX, buildRequest(snapshot, gameTime(maid) + GRACE_TICKS));
        VowStorageLock.onStored(maid);
    }

    /**
     * 恢复（转回）瞬间：还原冻结的情绪快照，清掉睡姿，并安排生命值复验。
     */
    public static void thaw(CompoundTag entityTag, Level level) {
        if (entityTag == null || level == null) return;
        // Runs before the marker check, so it also happens for tags that carry no snapshot.
        VowReleaseRepair.requestFromEntityNbt(entityTag);
        if (!(entityTag.m_128423_(FORGE_DATA) instanceof CompoundTag forgeData)) return;
        if (!(forgeData.m_128423_(MARKER) instanceof CompoundTag snapshot)) return;
        // The marker is removed before the entity is built from this tag, so the restored maid
        // does not start frozen and onMaidTick does not apply the snapshot again.
        forgeData.m_128473_(MARKER);
        applyFreeze(forgeData, snapshot, level.m_46467_());
        cleanSleepPose(entityTag);
        VowStorageLock.releaseFromEntityNbt(entityTag, level.m_7654_());
    }

    private static void applyFreeze(CompoundTag data, CompoundTag snapshot, long now) {
        // An absent stats compound comes back as a new empty one that is not attached, which is
        // why it is put back below.
        CompoundTag stats = data.m_128469_(MaidStatsStore.KEY);
        for (String key : DIM_KEYS) {
            stats.m_128405_(key, snapshot.m_128451_(key));
        }
        // 退化时钟重置到当前，避免离线期间一次性结算。
        stats.m_128356_("LastTenMinute", now);
        stats.m_128356_("LastThirtyMinute", now);
        // Clears sleeping in the stats, as cleanSleepPose does on the entity tag.
        stats.m_128379_("Sleeping", false);
        // The lock mask is overwritten only when the snapshot carries LockMaskRestore; otherwise
        // the stored mask stays.
        if (snapshot.m_128441_("LockMaskRestore")) {
            stats.m_128405_("LockMask", snapshot.m_128451_("LockMaskRestore"));
        }
        data.m_128365_(MaidStatsStore.KEY, stats);
        // A snapshot without a positive WantMax needs no health repair, so any leftover request is
        // dropped instead of rescheduled.
        if (snapshot.m_128459_("WantMax") > 0.0) {
            data.m_128365_(HEALTH_FIX, buildRequest(snapshot, now + GRACE_TICKS));
        } else {
            data.m_128473_(HEALTH_FIX);
        }
    }

    private static void cleanSleepPose(CompoundTag entityTag) {
        // Acts only when a sleeping position was saved, and then removes the position, the
        // sleeping flag and a sleeping pose together.
        if (entityTag.m_128441_("SleepingX") || entityTag.m_128441_("SleepingY") || entityTag.m_128441_("SleepingZ")) {
            entityTag.m_128473_("SleepingX");
            entityTag.m_128473_("SleepingY");
            entityTag.m_128473_("SleepingZ");
            entityTag.m_128473_("Sleeping");
            // Pose is removed only when it is sleeping; any other pose stays.
            if ("sleeping".equals(entityTag.m_128461_("Pose"))) {
                entityTag.m_128473_("Pose");
            }
        }
    }

    /** 该实体此刻是否为被封存冻结的替身。 */
    public static boolean isFrozen(LivingEntity maid) {
        return maid != null && maid.getPersistentData().m_128441_(MARKER);
    }

    /**
     * The modifier list is copied, so later changes to the request leave the snapshot untouched.
     */
    private static CompoundTag buildRequest(CompoundTag snapshot, long repairAt) {
        CompoundTag request = new CompoundTag();
        request.m_128347_("WantMax", snapshot.m_128459_("WantMax"));
        request.m_128347_("WantHealth", snapshot.m_128459_("WantHealth"));
        if (snapshot.m_128423_(HEALTH_MODIFIERS) instanceof ListTag modifiers) {
            request.m_128365_(HEALTH_MODIFIERS, modifiers.m_6426_());
        }
        request.m_128356_("RepairAt", repairAt);
        return request;
    }

    private static long gameTime(LivingEntity maid) {
        // Without a level the time is 0, so the stamped request falls due at GRACE_TICKS.
        return maid.m_9236_() == null ? 0L : maid.m_9236_().m_46467_();
    }

    public static void onMaidTick(LivingEntity maid, long now) {
        // Runs first on every tick, so a negative floor fix is gone before any stage reads the
        // maximum.
        healStrandedNegativeFix(maid);
        CompoundTag data = maid.getPersistentData();
        // Covers a snapshot that reached the live entity's persistent data without thaw having
        // consumed it.
        if (data.m_128423_(MARKER) instanceof CompoundTag snapshot) {
            data.m_128473_(MARKER);
            applyFreeze(data, snapshot, now);
            if (maid.m_5803_()) {
                PersonalityLogic.forceWakeUp(maid);
            }
            VowStorageLock.releaseFromPersistent(data,
                    maid.m_9236_() == null ? null : maid.m_9236_().m_7654_());
            VowReleaseRepair.requestFromEntity(maid);
        }
        // 全锁掩码（31）不应残留，复位为 0。
        if (data.m_128423_(MaidStatsStore.KEY) instanceof CompoundTag stats
                && stats.m_128451_("LockMask") == 31) {
            stats.m_128405_("LockMask", 0);
        }
        VowReleaseRepair.onMaidTick(maid);
        if (data.m_128423_(HEALTH_FIX) instanceof CompoundTag request
                && now >= request.m_128454_("RepairAt")) {
            // The request is removed before its stage runs; a stage that needs another step writes
            // a new one, so a finished stage never repeats.
            data.m_128473_(HEALTH_FIX);
            // Stage is absent on the first run and reads as 0, so applyRelease goes first and sets
            // Stage 1 for resolveRelease.
            if (request.m_128451_("Stage") == 1) {
                resolveRelease(maid, request, now);
            } else {
                applyRelease(maid, request, now);
            }
        }
        // 按实体 id 错开，每 SUPERVISE_INTERVAL tick 巡检一次地板修正。
        if (now % SUPERVISE_INTERVAL == Math.floorMod(maid.m_19879_(), (int) SUPERVISE_INTERVAL)) {
            // For example, an entity id of 45 gives floorMod 5, so supervision runs at game times
            // 5, 45, 85 and so on.
            superviseHealthFix(maid, data);
        }
    }

    /** 第一阶段：补回缺失的生命值修饰符，移除旧地板修正，并在 RESOLVE_DELAY_TICKS 后进入第二阶段。 */
    private static void applyRelease(LivingEntity maid, CompoundTag request, long now) {
        if (request.m_128459_("WantMax") <= 0.0) {
            return;
        }
        AttributeInstance hpAttr = maid.m_21051_(Attributes.f_22276_);
        if (hpAttr == null) {
            return;
        }
        // Only saved modifiers whose UUID is missing are added, so modifiers the maid already has
        // are not doubled.
        restoreHealthModifiers(hpAttr, request.m_128423_(HEALTH_MODIFIERS));
        // An old floor fix and its record are cleared, so stage two measures the maximum from her
        // real modifiers.
        if (hpAttr.m_22111_(HEALTH_FIX_UUID) != null) {
            hpAttr.m_22120_(HEALTH_FIX_UUID);
            maid.getPersistentData().m_128473_(HEALTH_FLOOR);
        }
        CompoundTag next = request.m_6426_();
        next.m_128405_("Stage", 1);
        // Armed keeps the original due time, and stage two is scheduled RESOLVE_DELAY_TICKS later.
        next.m_128356_("Armed", request.m_128454_("RepairAt"));
        next.m_128356_("RepairAt", now + RESOLVE_DELAY_TICKS);
        maid.getPersistentData().m_128365_(HEALTH_FIX, next);
    }

    /** 第二阶段：最大生命值不足时补地板修正，再恢复当前生命值；上限未到位时最多重试 20 次。 */
    private static void resolveRelease(LivingEntity maid, CompoundTag request, long now) {
        double wantMax = request.m_128459_("WantMax");
        AttributeInstance hpAttr = maid.m_21051_(Attributes.f_22276_);
        if (!(wantMax <= 0.0) && hpAttr != null) {
            double currentMax = maid.m_21233_();
            // The 1e-06 tolerance keeps float rounding from adding a tiny floor; wanting 40 with a
            // current maximum of 31 asks for a floor worth 9.
            if (currentMax < wantMax - 1e-06) {
                writeFloorHealthFix(maid, hpAttr, wantMax, currentMax);
            }
            double wantHealth = request.m_128459_("WantHealth");
            // While the maximum is still below the wanted health, the request is queued for the
            // next tick with Tries raised; after 20 retries health is only clamped.
            if (wantHealth > 0.0 && maid.m_21233_() + 1e-06 < wantHealth) {
                int tries = request.m_128451_("Tries");
                if (tries < 20) {
                    CompoundTag next = request.m_6426_();
                    next.m_128405_("Stage", 1);
                    next.m_128405_("Tries", tries + 1);
                    next.m_128356_("RepairAt", now + 1L);
                    maid.getPersistentData().m_128365_(HEALTH_FIX, next);
                    return;
                }
                clampHealth(maid);
                return;
            }
            // A WantHealth of zero or less means no health was recorded, so health is only kept
            // within the maximum.
            if (wantHealth > 0.0) {
                maid.m_21153_((float) wantHealth);
            } else {
                clampHealth(maid);
            }
            return;
        }
        // Without a wanted maximum or a max-health attribute nothing is restored; health is just
        // kept within the maximum.
        clampHealth(maid);
    }

    private static void clampHealth(LivingEntity maid) {
        if (maid.m_21223_() > maid.m_21233_()) {
            maid.m_21153_(maid.m_21233_());
        }
    }

    private static void restoreHealth(LivingEntity maid, double wantHealth) {
        double max = maid.m_21233_();
        if (maid.m_21223_() > max) {
            maid.m_21153_((float) max);
        } else if (maid.m_21223_() < wantHealth - 1e-06) {
            maid.m_21153_((float) Math.min(wantHealth, max));
        }
    }

    private static ListTag serializeModifiers(Collection<AttributeModifier> modifiers) {
        // The floor fix is left out, so a snapshot never carries the prop itself.
        ListTag list = new ListTag();
        for (AttributeModifier modifier : modifiers) {
            if (HEALTH_FIX_UUID.equals(modifier.m_22209_())) {
                continue;
            }
            list.add(modifier.m_22219_());
        }
        return list;
    }

    private static void restoreHealthModifiers(AttributeInstance hpAttr, Object saved) {
        // Anything but a list, including a request without one, leaves the attribute unchanged.
        if (!(saved instanceof ListTag list)) return;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof CompoundTag entry) {
                UUID uuid = readUuid(entry);
                // Entries with no readable UUID, entries naming the floor fix and entries already
                // on the attribute are skipped.
                if (uuid != null && !HEALTH_FIX_UUID.equals(uuid) && hpAttr.m_22111_(uuid) == null) {
                    AttributeModifier.Operation operation = readOperation(entry.m_128451_("Operation"));
                    // An unknown operation number gives null, and that entry is skipped.
                    if (operation != null) {
                        hpAttr.m_22118_(new AttributeModifier(uuid, entry.m_128461_("Name"),
                                entry.m_128459_("Amount"), operation));
                    }
                }
            }
        }
    }

    /**
     * Maps the saved number to an operation: 0 addition, 1 multiply base, 2 multiply total; any
     * other value gives null.
     */
    private static AttributeModifier.Operation readOperation(int value) {
        AttributeModifier.Operation operation;
        switch (value) {
            case 0:
                operation = AttributeModifier.Operation.ADDITION;
                break;
            case 1:
                operation = AttributeModifier.Operation.MULTIPLY_BASE;
                break;
            case 2:
                operation = AttributeModifier.Operation.MULTIPLY_TOTAL;
                break;
            default:
                operation = null;
                break;
        }
        return operation;
    }

    private static UUID readUuid(CompoundTag entry) {
        // The newer UUID form is read first. The older form with separate most and least fields is
        // the fallback, and neither form gives null, which skips the entry.
        if (entry.m_128403_("UUID")) {
            return entry.m_128342_("UUID");
        }
        if (entry.m_128403_("UUIDLeast") && entry.m_128403_("UUIDMost")) {
            return new UUID(entry.m_128454_("UUIDMost"), entry.m_128454_("UUIDLeast"));
        }
        return null;
    }

    /** 以加法修饰符把最大生命值垫到 wantMax，并记下目标供巡检。 */
    private static void writeFloorHealthFix(LivingEntity maid, AttributeInstance hpAttr, double wantMax, double currentMax) {
        // The slope is taken first; the old fix is an addition, so removing it does not change the
        // slope.
        double slope = additionSlope(hpAttr);
        AttributeModifier existing = hpAttr.m_22111_(HEALTH_FIX_UUID);
        if (existing != null) {
            // The old fix's share, amount times slope, is taken off currentMax, so the new amount
            // replaces it rather than stacking; an old amount of 2 at slope 1.8 lowers currentMax
            // by 3.6.
            if (existing.m_22217_() == AttributeModifier.Operation.ADDITION) {
                currentMax -= existing.m_22218_() * slope;
            }
            hpAttr.m_22120_(HEALTH_FIX_UUID);
        }
        // Dividing by the slope turns the missing maximum into an addition amount: wantMax 40,
        // currentMax 31 and slope 1.8 give 5, which scales back to 9.
        double amount = (wantMax - currentMax) / slope;
        // When no positive amount is needed, no new fix or floor record is written.
        if (!(amount > 1e-06)) {
            return;
        }
        hpAttr.m_22125_(new AttributeModifier(HEALTH_FIX_UUID, FREEZE_HP_MOD,
                amount, AttributeModifier.Operation.ADDITION));
        CompoundTag floor = new CompoundTag();
        floor.m_128347_("Want", wantMax);
        maid.getPersistentData().m_128365_(HEALTH_FLOOR, floor);
    }

    /** 加法修饰符每单位对最终值的放大倍率（乘法修饰符的合效）。 */
    private static double additionSlope(AttributeInstance hpAttr) {
        // Each addition unit is scaled by one plus the sum of the multiply-base amounts, then by
        // one plus each multiply-total amount; a base of 0.5 and a total of 0.2 give 1.5 × 1.2 =
        // 1.8.
        double baseSum = 0.0;
        double totalProduct = 1.0;
        for (AttributeModifier modifier : hpAttr.m_22122_()) {
            AttributeModifier.Operation operation = modifier.m_22217_();
            if (operation == AttributeModifier.Operation.MULTIPLY_BASE) {
                baseSum += modifier.m_22218_();
                continue;
            }
            if (operation == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                totalProduct *= 1.0 + modifier.m_22218_();
            }
        }
        double slope = (1.0 + baseSum) * totalProduct;
        // A slope near zero or below falls back to 1, so callers never divide by it.
        return slope > 1e-06 ? slope : 1.0;
    }

    private static double wantWithoutFloorFix(AttributeInstance hpAttr) {
        double value = hpAttr.m_22135_();
        AttributeModifier modifier = hpAttr.m_22111_(HEALTH_FIX_UUID);
        // Only an addition-type fix is subtracted; a fix of any other kind stays in the value.
        if (modifier != null && modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
            return value - modifier.m_22218_() * additionSlope(hpAttr);
        }
        return value;
    }

    /** 巡检地板修正：其余修饰符已够时撤除，否则按当前倍率重算数值。 */
    private static void superviseHealthFix(LivingEntity maid, CompoundTag data) {
        if (!(data.m_128423_(HEALTH_FLOOR) instanceof CompoundTag floor)) return;
        double want = floor.m_128459_("Want");
        AttributeInstance hpAttr = maid.m_21051_(Attributes.f_22276_);
        if (hpAttr != null && !(want <= 0.0)) {
            AttributeModifier modifier = hpAttr.m_22111_(HEALTH_FIX_UUID);
            if (modifier != null && modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                // Maximum without the fix: the current value less the fix amount times the slope.
                double without = hpAttr.m_22135_() - modifier.m_22218_() * additionSlope(hpAttr);
                // Once her other modifiers alone reach Want, the fix and its record go, and health
                // is clamped to the lower maximum.
                if (without >= want - 1e-06) {
                    hpAttr.m_22120_(HEALTH_FIX_UUID);
                    data.m_128473_(HEALTH_FLOOR);
                    clampHealth(maid);
                    return;
                }
                double amount = (want - without) / additionSlope(hpAttr);
                // The fix is rebuilt only when the new amount differs from the old by more than
                // 0.001, so small float drift leaves it in place.
                if (amount > 1e-06 && Math.abs(amount - modifier.m_22218_()) > 0.001) {
                    hpAttr.m_22120_(HEALTH_FIX_UUID);
                    hpAttr.m_22125_(new AttributeModifier(HEALTH_FIX_UUID, FREEZE_HP_MOD, amount,
                            AttributeModifier.Operation.ADDITION));
                }
                return;
            }
            // A floor record whose fix is gone or is not an addition is dropped.
            data.m_128473_(HEALTH_FLOOR);
            return;
        }
        // A missing attribute or a Want of zero or less also drops the record.
        data.m_128473_(HEALTH_FLOOR);
    }

    /** 移除数值为负的地板修正，并按原生命比例补回生命值。 */
    public static void healStrandedNegativeFix(LivingEntity maid) {
        AttributeInstance hpAttr = maid.m_21051_(Attributes.f_22276_);
        if (hpAttr == null) {
            return;
        }
        AttributeModifier modifier = hpAttr.m_22111_(HEALTH_FIX_UUID);
        // Only an addition-type fix with a negative amount is handled here; other fixes are left
        // to the supervise pass.
        if (modifier != null && modifier.m_22217_() == AttributeModifier.Operation.ADDITION
                && !(modifier.m_22218_() >= -1e-06)) {
            double oldMax = maid.m_21233_();
            float health = maid.m_21223_();
            // Ratio is health over the old maximum, kept in 0..1, and 1 when that maximum is near
            // zero; 10 of 20 gives 0.5, so if removing a -10 fix lifts the maximum to 30, health
            // becomes max(10, 15) = 15.
            double ratio = oldMax > 1e-06 ? Math.min(1.0, Math.max(0.0, health / oldMax)) : 1.0;
            hpAttr.m_22120_(HEALTH_FIX_UUID);
            maid.getPersistentData().m_128473_(HEALTH_FLOOR);
            double newMax = maid.m_21233_();
            // Health is only raised, and only when the maximum grew and health is above zero.
            if (newMax > oldMax && health > 0.0F) {
                maid.m_21153_((float) Math.min(newMax, Math.max(health, newMax * ratio)));
            }
        }
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new ReleaseTickBridge());
        // If registering CharmBridge throws, the error is swallowed and only the tick handling
        // stays registered.
        try {
            MinecraftForge.EVENT_BUS.register(new CharmBridge());
        } catch (Throwable e) {
        }
    }

    public static final class ReleaseTickBridge {
        @SubscribeEvent
        public void onMaidTickEvent(MaidTickEvent event) {
            LivingEntity maid = event.getMaid();
            // Runs on the server side only.
            if (maid != null && !maid.m_9236_().m_5776_()) {
                MaidStorageFreeze.onMaidTick(maid, maid.m_9236_().m_46467_());
            }
        }
    }

    static final class CharmBridge {
        @SubscribeEvent
        public void onToItem(MaidAndItemTransformEvent.ToItem event) {
            EntityMaid maid = event.getMaid();
            if (maid == null) {
                return;
            }
            // Only conversions into an item under the touhou_little_maid namespace whose path
            // starts with smart_slab are stamped.
            if (!isSoulCharm(event.getItem())) {
                return;
            }
            MaidStorageFreeze.stamp(maid, event.getData());
        }

        /**
         * LOWEST priority runs this after the higher-priority handlers of the same event.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onToMaid(MaidAndItemTransformEvent.ToMaid event) {
            LivingEntity maid = event.getMaid();
            if (maid != null && !maid.m_9236_().m_5776_()) {
                MaidStorageFreeze.thaw(event.getData(), maid.m_9236_());
            }
        }

        private static boolean isSoulCharm(ItemStack stack) {
            if (stack != null && !stack.m_41619_()) {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                return key != null && "touhou_little_maid".equals(key.m_135827_())
                        && key.m_135815_().startsWith("smart_slab");
            }
            return false;
        }
    }
}
