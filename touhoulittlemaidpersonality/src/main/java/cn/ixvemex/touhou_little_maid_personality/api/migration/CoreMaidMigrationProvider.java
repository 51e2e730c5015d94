/*
 * Moves a maid's personality rolls and locked owner, emotion stats, vow contract entries and
 * dossier id into and out of one compound tag, as the core migration provider. exportMaid writes
 * up to four sections and leaves out the contract and dossier when they are empty. importMaid
 * first runs isAdmissionAllowed, then applies each section that is present, and returns true if
 * any one of them changed the entity. isAdmissionAllowed is public so the bridge can check an
 * archive before importing it.
 */
package cn.ixvemex.touhou_little_maid_personality.api.migration;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.EternalVowDossier;
import cn.ixvemex.touhou_little_maid_personality.EternalVowLedger;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CoreMaidMigrationProvider implements IMaidMigrationProvider {

    /**
     * Key under which exportAll files this provider's section; the bridge looks up the same id
     * when it checks admission.
     */
    public static final String ID = "touhou_little_maid_personality:core";
    /**
     * Persistent-data keys that start with this prefix make up the vow contract and are carried
     * over as a group; EternalVowOwner and EternalVowBound fall under it.
     */
    public static final String VOW_PREFIX = "EternalVow";

    private static final String TAG_PERSONALITY = "Personality";
    private static final String TAG_EMOTIONS = "Emotions";
    private static final String TAG_CONTRACT = "Contract";
    private static final String TAG_DOSSIER_ID = "DossierId";

    @Override
    public String getProviderId() {
        return ID;
    }

    @Override
    public int getDataVersion() {
        // MaidMigrationApi writes this beside the section as DataVersion; importMaid never reads
        // it back.
        return 1;
    }

    @Override
    public CompoundTag exportMaid(Entity entity) {
        // Non-living entities give null, which exportAll skips and exportOne passes through.
        if (!(entity instanceof LivingEntity living)) {
            return null;
        }
        CompoundTag root = new CompoundTag();

        // The personality section is written only when the capability is present, and LockedOwner
        // is left out when unset, so an import won't set a lock that wasn't there.
        PersonalityCapabilities.of(living).ifPresent((IPersonalityData data) -> {
            CompoundTag personality = new CompoundTag();
            personality.m_128405_("FirstRoll", data.getFirstRoll());
            personality.m_128405_("SecondRoll", data.getSecondRoll());
            if (data.getLockedOwner() != null) {
                personality.m_128362_("LockedOwner", data.getLockedOwner());
            }
            root.m_128365_(TAG_PERSONALITY, personality);
        });

        root.m_128365_(TAG_EMOTIONS, MaidStatsStore.get(living).save());

        CompoundTag contract = new CompoundTag();
        CompoundTag persistent = living.getPersistentData();
        // Gathers every persistent entry whose key starts with the vow prefix; the section is
        // attached only if at least one entry was found.
        for (String key : persistent.m_128431_()) {
            if (key.startsWith(VOW_PREFIX)) {
                contract.m_128365_(key, persistent.m_128423_(key).m_6426_());
            }
        }
        if (!contract.m_128456_()) {
            root.m_128365_(TAG_CONTRACT, contract);
        }

        // An empty dossier id means there is none, and then nothing is written.
        String dossierId = EternalVowDossier.getDossierId(entity);
        if (!dossierId.isEmpty()) {
            root.m_128359_(TAG_DOSSIER_ID, dossierId);
        }
        return root;
    }

    @Override
    public boolean importMaid(Entity entity, CompoundTag tag) {
        if (!(entity instanceof LivingEntity living) || tag == null) {
            return false;
        }
        // Admission is checked before any section is touched, so a refused import changes nothing
        // and returns false.
        if (!isAdmissionAllowed(living, tag)) {
            return false;
        }
        boolean imported = false;

        if (tag.m_128441_(TAG_PERSONALITY)) {
            CompoundTag personality = tag.m_128469_(TAG_PERSONALITY);
            imported |= PersonalityCapabilities.of(living).map((IPersonalityData data) -> {
                data.setRolls(personality.m_128451_("FirstRoll"), personality.m_128451_("SecondRoll"));
                if (personality.m_128403_("LockedOwner")) {
                    data.setLockedOwner(personality.m_128342_("LockedOwner"));
                }
                return true;
            }).orElse(false);
        }

        if (tag.m_128425_(TAG_EMOTIONS, Tag.TAG_COMPOUND)) {
            CompoundTag emotions = tag.m_128469_(TAG_EMOTIONS);
            // Stats are loaded only if at least one of the five known keys exists, so an empty or
            // unrelated emotions tag leaves the current stats alone.
            if (emotions.m_128441_("Closeness") || emotions.m_128441_("Mood") || emotions.m_128441_("Resentment")
                    || emotions.m_128441_("Loyalty") || emotions.m_128441_("Obsession")) {
                MaidStatsStore.save(living, MaidStats.load(emotions));
                imported = true;
            }
        }

        if (tag.m_128425_(TAG_CONTRACT, Tag.TAG_COMPOUND)) {
            CompoundTag contract = tag.m_128469_(TAG_CONTRACT);
            // A conflict needs both owners known and different. Example: archive owner A, live
            // owner B and EternalVowBound true gives bound plus conflict, so no vow keys are
            // written; with EternalVowBound false the keys are written even though the owners
            // differ.
            UUID importedOwner = contract.m_128425_("EternalVowOwner", Tag.TAG_STRING) ? UUID.fromString(contract.m_128461_("EternalVowOwner")) : null;
            UUID liveOwner = PersonalityLogic.ownerUuid(living);
            boolean foreignOwnerConflict = importedOwner != null && liveOwner != null && !importedOwner.equals(liveOwner);
            boolean importedBound = contract.m_128471_("EternalVowBound");
            if (!importedBound || !foreignOwnerConflict) {
                CompoundTag persistent = living.getPersistentData();
                for (String key : contract.m_128431_()) {
                    if (key.startsWith(VOW_PREFIX)) {
                        // An archived key replaces a live vow key of the same name, and live vow
                        // keys missing from the archive stay as they are.
                        persistent.m_128365_(key, contract.m_128423_(key).m_6426_());
                    }
                }
                imported = true;
            }
        }

        if (tag.m_128425_(TAG_DOSSIER_ID, Tag.TAG_STRING) && !tag.m_128461_(TAG_DOSSIER_ID).isEmpty()) {
            CompoundTag persistent = living.getPersistentData();
            // The dossier id is never replaced: if the maid already has one under either key, the
            // archived id is dropped.
            boolean currentExists = persistent.m_128441_("TLPM:DossierId")
                    || persistent.m_128441_("TlpmDossierId");
            if (!currentExists) {
                String dossierId = tag.m_128461_(TAG_DOSSIER_ID);
                // Written under both key spellings, the same two checked above.
                persistent.m_128359_("TlpmDossierId", dossierId);
                persistent.m_128359_("TLPM:DossierId", dossierId);
                imported = true;
            }
        }
        return imported;
    }

    /**
     * Returns true unless the archive holds a bound contract. A bound contract is refused when the
     * target has no owner, when its owner differs from EternalVowOwner, or when the target isn't
     * in a server level. It is also refused when the ledger holds a vow for that owner and another
     * bound maid of that owner is loaded. Example: archive bound to A, target owned by A, ledger
     * vow for A, a second bound maid of A loaded in any level gives false.
     */
    public static boolean isAdmissionAllowed(Entity target, CompoundTag tag) {
        if (target == null || tag == null) {
            return false;
        }
        CompoundTag contract = tag.m_128425_(TAG_CONTRACT, Tag.TAG_COMPOUND) ? tag.m_128469_(TAG_CONTRACT) : null;
        if (contract == null || !contract.m_128471_("EternalVowBound")) {
            return true;
        }

        UUID targetOwner = PersonalityLogic.ownerUuid(target);
        if (targetOwner == null) {
            return false;
        }

        UUID importedOwner = contract.m_128425_("EternalVowOwner", Tag.TAG_STRING) ? UUID.fromString(contract.m_128461_("EternalVowOwner")) : null;
        if (importedOwner != null && !importedOwner.equals(targetOwner)) {
            return false;
        }

        if (!(target.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        MinecraftServer server = serverLevel.m_7654_();
        // A vowed owner may only have one bound maid loaded across all levels
        if (EternalVowLedger.get(server).hasVow(targetOwner)) {
            // Walks every loaded entity in every level and skips the target, so the target never
            // blocks itself.
            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (entity instanceof LivingEntity living
                            && living != target
                            && EternalVow.isBound(living)
                            && targetOwner.equals(PersonalityLogic.ownerUuid(living))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
