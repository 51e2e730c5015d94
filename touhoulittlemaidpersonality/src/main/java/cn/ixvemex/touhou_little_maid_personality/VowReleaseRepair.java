/*
 * Repairs a vowed maid in two steps after she comes out of storage. First, a request compound
 * holding a dossier id is attached, either to raw entity NBT under ForgeData or to a live
 * server-side entity. Later, a maid tick consumes the request: it removes it, resolves the dossier
 * id (using the entity's own id when the request's is empty), copies the dossier snapshot, raises
 * favorability and resets the max-health base from it. Favorability is only ever raised; the
 * health base is set whether it is higher or lower.
 */
package cn.ixvemex.touhou_little_maid_personality;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * 誓约女仆放出后的修复：收纳时在女仆的 ForgeData 上挂一条带档案号的请求，
 * 之后的 tick 中按档案快照补回好感度与生命上限基底。
 */
public final class VowReleaseRepair {
    /** 挂在女仆 ForgeData 上的修复请求标记。 */
    public static final String REQUEST = "TlmpVowReleaseRepair";
    private static final String KEY_DOSSIER = "DossierId";
    private static final String TAG_FAVORABILITY = "MaidFavorability";

    private VowReleaseRepair() {
    }

    /** 在实体 NBT 的 ForgeData 中挂修复请求。 */
    public static void requestFromEntityNbt(CompoundTag entityTag) {
        if (entityTag == null) {
            return;
        }
        // Only NBT that already has a ForgeData compound gets a request; none is created here, and
        // nothing is attached when that compound holds no dossier id.
        if (!(entityTag.m_128423_("ForgeData") instanceof CompoundTag forge)) {
            return;
        }
        String dossier = EternalVowDossier.peekDossierIdFromForge(forge);
        if (dossier.isEmpty()) {
            return;
        }
        CompoundTag request = new CompoundTag();
        request.m_128359_(KEY_DOSSIER, dossier);
        forge.m_128365_(REQUEST, request);
    }

    /** 在服务端实体的持久数据中挂修复请求。 */
    public static void requestFromEntity(LivingEntity entity) {
        // Nothing is attached on the client side; only a server-side entity gets the request.
        if (entity == null || entity.m_9236_() == null || entity.m_9236_().m_5776_()) {
            return;
        }
        String dossier = EternalVowDossier.peekDossierId(entity);
        if (dossier.isEmpty()) {
            return;
        }
        CompoundTag request = new CompoundTag();
        request.m_128359_(KEY_DOSSIER, dossier);
        entity.getPersistentData().m_128365_(REQUEST, request);
    }

    /** 女仆 tick：若有修复请求，取档案快照修复好感度与生命上限基底。 */
    public static void onMaidTick(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!(persistent.m_128423_(REQUEST) instanceof CompoundTag request)) {
            return;
        }
        // 请求只处理一次，无论后续成败都先移除。
        persistent.m_128473_(REQUEST);

        if (entity.m_9236_() == null) {
            return;
        }
        MinecraftServer server = entity.m_9236_().m_7654_();
        if (server == null) {
            return;
        }
        // A request with an empty id still leads to a repair, using the entity's current dossier
        // id.
        String dossier = request.m_128461_(KEY_DOSSIER);
        if (dossier.isEmpty()) {
            dossier = EternalVowDossier.peekDossierId(entity);
        }
        if (dossier.isEmpty()) {
            return;
        }
        // A null snapshot ends the repair, and because the request was already removed it is not
        // retried.
        CompoundTag data = EternalVowSnapshot.copyData(server, dossier);
        if (data == null) {
            return;
        }
        repairFavorability(entity, data);
        repairHealthBase(entity, data);
    }

    /**
     * 快照中的好感度为正且高于当前值时，把当前好感度补到快照值。
     */
    private static void repairFavorability(LivingEntity entity, CompoundTag data) {
        if (!data.m_128441_(TAG_FAVORABILITY)) {
            return;
        }
        int target = data.m_128451_(TAG_FAVORABILITY);
        // A missing, zero or negative snapshot value counts as no value. Example: snapshot 120 and
        // current 80 adjusts by +40; with current 150 nothing changes.
        if (target <= 0) {
            return;
        }
        int current = PersonalityLogic.getFavorability(entity);
        if (current < target) {
            PersonalityLogic.adjustFavorability(entity, target - current);
        }
    }

    /**
     * 快照中有正的生命上限基底且与当前基底不同时，把当前基底设为快照值。
     */
    private static void repairHealthBase(LivingEntity entity, CompoundTag data) {
        double target = snapshotHealthBase(data);
        if (target <= 0) {
            return;
        }
        AttributeInstance attr = entity.m_21051_(Attributes.f_22276_);
        if (attr == null) {
            return;
        }
        // The tolerance avoids rewriting the base for tiny floating-point differences. Example:
        // snapshot 40.0 and current 20.0 sets the base to 40.0, and a current 60.0 is lowered to
        // 40.0.
        if (Math.abs(attr.m_22115_() - target) > 1e-6) {
            attr.m_22100_(target);
        }
    }

    /** 从快照 Attributes 列表取名字以 max_health 结尾的正基底值；没有则为 0。 */
    private static double snapshotHealthBase(CompoundTag data) {
        if (data.m_128423_("Attributes") instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof CompoundTag attr) {
                    String name = attr.m_128461_("Name");
                    // Any attribute name ending in max_health matches, whatever its prefix; the
                    // first one with a positive base is used, and non-positive ones are skipped.
                    if (name.endsWith("max_health")) {
                        double base = attr.m_128459_("Base");
                        if (base > 0) {
                            return base;
                        }
                    }
                }
            }
        }
        return 0;
    }
}
