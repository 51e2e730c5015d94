/*
 * Rebuilds bound vow maids that leave a server level as KILLED or DISCARDED. onEntityLeave saves
 * the maid's NBT and position into a PendingRebuild queue, and onServerTickEnd drains that queue
 * at tick end, spawning a new entity of the same type from the saved NBT. A removal is skipped if
 * it was marked as a store beforehand through markIntentionalStore, or afterwards through
 * markLateStore, which rebuildNow checks again just before spawning. A rebuild also needs the
 * storage lock off and the owner found in the server's player list. On join, a bound maid whose
 * UUID is recorded for a different dossier gets a random new UUID, and the static mark map and
 * queue are cleared when the server stops.
 */
package cn.ixvemex.touhou_little_maid_personality;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/*
 * 已立誓约的女仆被杀死或丢弃时，在离场事件里拍下 NBT 快照，
 * 并在 ServerTickEvent.END 时重建她；故意收纳的离场会被标记并跳过。
 * 另外在加入世界时修正重复的誓约 UUID。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class EternalVowGuard {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** 故意收纳标记的有效期（tick）。 */
    private static final long STORE_MARK_TICKS = 40L;

    /**
     * 故意收纳的女仆：key=实体 UUID，value=标记过期的服务器 tick。
     * 过期的标记不算数。
     */
    private static final Map<UUID, Long> INTENTIONAL_STORES = new HashMap<>();

    /**
     * FIFO queue of removals waiting to be rebuilt: onEntityLeave adds to it, onServerTickEnd
     * drains it and hasPendingEntry scans it.
     */
    private static final ArrayDeque<PendingRebuild> PENDING = new ArrayDeque<>();

    private EternalVowGuard() {}

    /**
     * 在故意收纳的路径上调用：之后的离场事件不会触发重建。
     */
    public static void markIntentionalStore(Entity entity) {
        // Marks are only stored for bound maids, so a null or unbound entity leaves the map
        // unchanged.
        if (entity == null || !EternalVow.isBound(entity)) {
            return;
        }
        net.minecraft.server.MinecraftServer server = entity.m_9236_().m_7654_();
        // The expiry is the current server tick plus 40; for example, a mark set at tick 1000
        // still counts at tick 1040. Without a server, the base tick is 0.
        long now = server == null ? 0L : server.m_129921_();
        INTENTIONAL_STORES.put(entity.m_20148_(), now + STORE_MARK_TICKS);
    }

    /**
     * 离场之后再补一次标记：只有已排队重建的女仆才会被标记，从而取消该次重建。
     * 返回是否做了标记。
     */
    public static boolean markLateStore(Entity entity) {
        if (entity == null || !EternalVow.isBound(entity)) {
            return false;
        }
        // With no queued rebuild there is nothing to cancel, and skipping the mark keeps it from
        // suppressing a later, unrelated removal within 40 ticks.
        if (!hasPendingEntry(entity.m_20148_())) {
            return false;
        }
        markIntentionalStore(entity);
        return true;
    }

    /**
     * Linear scan; duplicate UUIDs in the queue return true at the first match.
     */
    private static boolean hasPendingEntry(UUID uuid) {
        for (PendingRebuild duty : PENDING) {
            if (duty.uuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查询并消费一次"故意标记"：命中且未过期返回 true；无论结果如何都会清除该 UUID 的标记。
     */
    private static boolean consumeIntentionalStore(Entity entity) {
        return consumeMark(entity.m_20148_(), entity.m_9236_().m_7654_());
    }

    private static boolean consumeMark(UUID uuid, net.minecraft.server.MinecraftServer server) {
        // The mark is removed before the expiry test, so stale marks are also dropped; for
        // example, with expiresAt 1040 and now 1050 the entry is removed and false is returned.
        Long expiresAt = INTENTIONAL_STORES.remove(uuid);
        if (expiresAt == null) {
            return false;
        }
        long now = server == null ? 0L : server.m_129921_();
        // Inclusive comparison: the expiry tick itself still counts.
        return now <= expiresAt;
    }

    /**
     * 已立誓约的女仆加入世界时，若她的 UUID 已登记给另一份档案，
     * 就给她分配一个随机新 UUID。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // LOWEST priority lets the UUID change happen after other join handlers have run.
        if (event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity living)
                || !TouhouLittleMaidPersonality.isMaid(living)) {
            return;
        }
        if (!EternalVowDossier.hasDossierId(living)) {
            return;
        }
        String diskDossier = EternalVowDossier.peekDossierId(living);
        // An empty stored dossier id or an unbound maid returns before the registry lookup.
        if (diskDossier.isEmpty() || !EternalVow.isBound(living)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        // 按当前 UUID 查登记的档案 ID。
        String recorded = EternalVowDossier.lookupDossierId(sl.m_7654_(), entity.m_20148_());
        // A null or empty record means the UUID is unclaimed, and a record equal to her own
        // dossier is her own; only a different, non-empty id triggers the change. The log prints
        // the new UUID because it is read after the change.
        if (recorded != null && !recorded.isEmpty() && !recorded.equals(diskDossier)) {
            // 该 UUID 已登记给其他档案：视为重复 UUID，换一个随机新 UUID。
            entity.m_20084_(UUID.randomUUID());
            LOGGER.warn("[TLPM] Reassigned duplicated vow UUID {} from {} (dossier={}, recordedBy={})",
                    entity.m_20148_(), entity.m_6095_(), diskDossier, recorded);
        }
    }

    /** 已立誓约的女仆被杀死或丢弃、且主人在线时，拍下快照并排到 tick 末重建。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity living)
                || !TouhouLittleMaidPersonality.isMaid(living)
                || !EternalVow.isBound(living)) {
            return;
        }
        // Other removal reasons fall through without a rebuild.
        Entity.RemovalReason reason = entity.m_146911_();
        if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) {
            return;
        }
        // Consuming the mark here means one store mark suppresses only one removal.
        if (consumeIntentionalStore(entity)) {
            return;
        }
        // Maids inside a locked storage device are left removed, and the removal is logged.
        if (VowStorageLock.isLockedForEntity(entity)) {
            LOGGER.info("[TLMP] Removal of vow maid {} (reason={}) skipped rebuild — storage backfill lock is ON (she is inside a charm/device).",
                    entity.m_20148_(), reason);
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        UUID ownerId = ownerUuid(living);
        if (server == null || ownerId == null) {
            return;
        }
        // An owner missing from the player list drops the rebuild entirely; it is not queued for
        // later.
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if (owner == null || !owner.m_6084_()) {
            return;
        }
        CompoundTag snapshot;
        try {
            // The NBT is saved now because the queued entry keeps only copied data, not the
            // entity.
            snapshot = living.m_20240_(new CompoundTag());
            // UUID, passengers, motion, air, health and death time are stripped so the rebuilt entity does not inherit
            // them. In particular it keeps the new entity's own UUID, and velocity is zeroed again
            // on spawn.
            snapshot.m_128473_("UUID");
            snapshot.m_128473_("Passengers");
            snapshot.m_128473_("Motion");
            snapshot.m_128473_("Air");
            snapshot.m_128473_("Health");
            snapshot.m_128473_("DeathTime");
        } catch (RuntimeException e) {
            LOGGER.warn("[TLPM] Failed to snapshot removed vow maid {}", entity.m_20148_(), e);
            return;
        }
        // The PendingRebuild constructor copies position, rotation and removal reason from the
        // entity at this point.
        PENDING.add(new PendingRebuild(level, entity.m_6095_(), entity.m_20148_(), ownerId, snapshot, entity));
    }

    @SubscribeEvent
    public static void onServerTickEnd(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Only the entries present when the loop starts are processed; entries added while
        // rebuilding wait for the next tick. The null check ends the loop early if the queue runs
        // out first.
        int n = PENDING.size();
        for (int i = 0; i < n; i++) {
            PendingRebuild duty = PENDING.pollFirst();
            if (duty == null) {
                return;
            }
            rebuildNow(duty);
        }
    }

    private static void rebuildNow(PendingRebuild duty) {
        MinecraftServer server = duty.level.m_7654_();
        // Catches store marks that arrived between the removal and this tick end.
        if (consumeMark(duty.uuid, server)) {
            // 离场之后、重建之前又收到了收纳标记。
            LOGGER.info("[TLPM] Rebuild of vow maid {} cancelled — late store suppression caught before tick-end rebuild (reason={}).",
                    duty.uuid, duty.reason);
            return;
        }
        // The dossier id is read from the saved NBT because no live entity exists yet to ask.
        String dossierId = EternalVowDossier.peekDossierIdFromEntityNbt(duty.snapshot);
        if (!dossierId.isEmpty() && VowStorageLock.isLocked(server, dossierId)) {
            LOGGER.info("[TLPM] Rebuild of vow maid {} cancelled — storage backfill lock is ON (dossier {}, reason={}).",
                    duty.uuid, dossierId, duty.reason);
            return;
        }
        try {
            // A type that creates a non-living entity, or none, drops the rebuild without a log
            // line.
            var entity = duty.type.m_20615_(duty.level);
            if (!(entity instanceof LivingEntity living)) {
                return;
            }
            // The position is set after loading the NBT so the recorded coordinates and rotation
            // win, and the velocity is zeroed last.
            living.m_20258_(duty.snapshot);
            living.m_7678_(duty.x, duty.y, duty.z, duty.yRot, duty.xRot);
            living.m_20256_(Vec3.f_82478_);
            // The dossier registry is only updated with the new entity's UUID and name when the
            // level accepts the entity.
            if (duty.level.m_7967_(living)) {
                EternalVowDossier.record(server, EternalVowDossier.getDossierId(living),
                        duty.owner, living.m_20148_(), living.m_7755_().getString());
                LOGGER.debug("[TLPM] Rebuilt vow maid {} after {}", duty.uuid, duty.reason);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("[TLPM] Failed to rebuild removed vow maid {}", duty.uuid, e);
        }
    }

    /**
     * Prefers the vow owner and falls back to the personality owner; null when neither is set.
     */
    private static UUID ownerUuid(LivingEntity living) {
        UUID owner = EternalVow.vowOwnerOf(living);
        return owner != null ? owner : PersonalityLogic.ownerUuid(living);
    }

    /** 服务器停止：清掉本会话的一次性标记，避免跨存档串场。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        INTENTIONAL_STORES.clear();
        PENDING.clear();
    }

    /**
     * One queued rebuild with all fields final; coordinates, rotations and reason are copied in
     * the constructor, so the entity reference passed in is not kept.
     */
    private static final class PendingRebuild {
        final ServerLevel level;
        final EntityType<?> type;
        final UUID uuid;
        final UUID owner;
        final CompoundTag snapshot;
        final double x;
        final double y;
        final double z;
        final float yRot;
        final float xRot;
        final Entity.RemovalReason reason;

        PendingRebuild(ServerLevel level, EntityType<?> type, UUID uuid, UUID owner,
                CompoundTag snapshot, Entity entity) {
            this.level = level;
            this.type = type;
            this.uuid = uuid;
            this.owner = owner;
            this.snapshot = snapshot;
            this.x = entity.m_20185_();
            this.y = entity.m_20186_();
            this.z = entity.m_20189_();
            this.yRot = entity.m_146908_();
            this.xRot = entity.m_146909_();
            this.reason = entity.m_146911_();
        }
    }
}
