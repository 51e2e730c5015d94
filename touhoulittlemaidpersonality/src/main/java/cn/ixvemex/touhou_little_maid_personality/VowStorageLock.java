/*
 * Pauses and resumes the return check for a bound maid's dossier through the return-lock flag in
 * EternalVowDossier. onStored sets the lock when a bound entity goes into storage, taking the id
 * from getDossierId. The release methods read the id from entity NBT or from ForgeData and clear
 * the lock only if it is set, logging each change. The query methods read the flag without
 * changing it.
 */
package cn.ixvemex.touhou_little_maid_personality;

import com.mojang.logging.LogUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

/**
 * 收纳回填锁：誓约女仆进入收纳物品时挂起其档案的回填锁，放出后解除。
 */
public final class VowStorageLock {
    private static final Logger LOGGER = LogUtils.getLogger();

    private VowStorageLock() {
    }

    /** 誓约女仆进入收纳物品时挂起其档案的回填锁。 */
    public static void onStored(LivingEntity entity) {
        // An unbound maid never gets a lock, and nothing happens when the entity has no level.
        if (entity == null || entity.m_9236_() == null || !EternalVow.isBound(entity)) {
            return;
        }
        MinecraftServer server = entity.m_9236_().m_7654_();
        if (server == null) {
            return;
        }
        String dossier = EternalVowDossier.getDossierId(entity);
        if (dossier.isEmpty()) {
            return;
        }
        // Set without checking first, so storing an already locked maid writes the flag again and
        // logs again.
        EternalVowDossier.setReturnLock(server, dossier, true);
        LOGGER.info("[TLMP] 收纳回填锁已挂起：誓约女仆 {}（档案 {}）进入收纳物品，回填判定暂停，放出后恢复。",
                entity.m_20148_(), dossier);
    }

    /**
     * 按实体 NBT 中的档案号解除回填锁。
     */
    public static void releaseFromEntityNbt(CompoundTag nbt, MinecraftServer server) {
        if (nbt == null || server == null) {
            return;
        }
        unlock(server, EternalVowDossier.peekDossierIdFromEntityNbt(nbt));
    }

    /** 按 ForgeData 中的档案号解除回填锁。 */
    public static void releaseFromPersistent(CompoundTag persistent, MinecraftServer server) {
        if (persistent == null || server == null) {
            return;
        }
        unlock(server, EternalVowDossier.peekDossierIdFromForge(persistent));
    }

    /** 档案已上锁时解除并记日志。 */
    private static void unlock(MinecraftServer server, String dossierId) {
        // Both release paths end here; an empty id means the data carried no dossier, so nothing
        // happens.
        if (dossierId.isEmpty()) {
            return;
        }
        // Checked first, so releasing a dossier that is not locked neither writes nor logs.
        if (!EternalVowDossier.isReturnLocked(server, dossierId)) {
            return;
        }
        EternalVowDossier.setReturnLock(server, dossierId, false);
        LOGGER.info("[TLMP] 收纳回填锁已解除：档案 {} 的女仆放出/确认在世，回填判定恢复。", dossierId);
    }

    /** 查询档案是否处于回填锁。 */
    public static boolean isLocked(final MinecraftServer server, final String dossierId) {
        return EternalVowDossier.isReturnLocked(server, dossierId);
    }

    /**
     * 实体所属档案是否处于回填锁；无档案号或无服务器时为 false。
     */
    public static boolean isLockedForEntity(Entity entity) {
        if (entity == null || entity.m_9236_() == null) {
            return false;
        }
        // Uses peekDossierId, while onStored uses getDossierId.
        String dossierId = EternalVowDossier.peekDossierId(entity);
        if (dossierId.isEmpty()) {
            return false;
        }
        MinecraftServer server = entity.m_9236_().m_7654_();
        return server != null && EternalVowDossier.isReturnLocked(server, dossierId);
    }
}
