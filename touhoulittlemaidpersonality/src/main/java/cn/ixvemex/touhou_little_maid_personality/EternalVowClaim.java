package cn.ixvemex.touhou_little_maid_personality;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class EternalVowClaim {
    private static final Logger LOGGER = LogUtils.getLogger();
    // Maids already considered for a claim during this server run, keyed by entity UUID.
    private static final Set<UUID> CLAIMED_ONCE = new HashSet<>();

    /** Cube radius searched around the maid for altar or shrine blocks. */
    private static final int ALTAR_RADIUS = 8;

    /** Squared distance (16 blocks) within which a maid counts as near the dossier's last-known position. */
    private static final double LAST_KNOWN_RADIUS_SQR = 256.0;

    private EternalVowClaim() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onMaidJoinLevel(EntityJoinLevelEvent event) {
        try {
            claim(event);
        } catch (RuntimeException exception) {
            // A failed claim only leaves the maid unclaimed; never let it break entity loading.
            LOGGER.warn("[TLPM] Vow claim aborted by error on {}", event.getEntity().m_20148_(), exception);
        }
    }

    private static void claim(EntityJoinLevelEvent event) {
        // Only freshly spawned maids are considered, never ones reloaded from chunk data.
        if (event.getLevel().m_5776_() || event.loadedFromDisk()) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity maid) || !TouhouLittleMaidPersonality.isMaid(maid)) {
            return;
        }
        if (EternalVow.isBound(maid)) {
            return; // already bound to a vow
        }
        UUID ownerUuid = PersonalityLogic.ownerUuid(maid);
        if (ownerUuid == null) {
            return;
        }
        MinecraftServer server = event.getLevel().m_7654_();
        if (server == null) {
            return;
        }
        ServerPlayer owner = server.m_6846_().m_11259_(ownerUuid);
        if (owner == null) {
            return; // owner offline: claim on a later maid load
        }
        // Marked before the vow and dossier checks, so a maid that fails any later check is never
        // retried until the server stops. Only the offline-owner case above stays retryable.
        if (!CLAIMED_ONCE.add(maid.m_20148_())) {
            return;
        }
        if (!EternalVow.hasVow(owner)) {
            return;
        }
        // Some maid of this owner still carries the vow, so it is already held.
        if (EternalVow.vowMaidExistsForClaim(server, owner, ownerUuid, EternalVowLedger.get(server))) {
            return;
        }
        String dossierId = pickDossier(server, ownerUuid, maid);
        if (dossierId == null) {
            return;
        }
        String peekVowToken = EternalVow.peekBindingToken(maid);
        // A token matching another owner's dossier means this maid belongs elsewhere; claiming it
        // would take over a foreign vow.
        if (!peekVowToken.isEmpty()) {
            for (String otherDossier : EternalVowDossier.dossierIds(server)) {
                if (otherDossier.equals(dossierId)) {
                    continue;
                }
                if (!peekVowToken.equals(EternalVow.snapshotVowToken(server, otherDossier))) {
                    continue;
                }
                UUID otherOwner = EternalVowDossier.ownerOf(server, otherDossier);
                if (otherOwner != null && !otherOwner.equals(ownerUuid)) {
                    return; // the maid's token belongs to a dossier of a different owner
                }
            }
        }
        // A maid stamped with a different dossier's id belongs to that dossier.
        String peekDossierId = EternalVowDossier.peekDossierId(maid);
        if (!peekDossierId.isEmpty() && !peekDossierId.equals(dossierId)) {
            return;
        }
        String dossierToken = EternalVow.snapshotVowToken(server, dossierId);
        if (!peekVowToken.isEmpty() && !dossierToken.isEmpty() && !peekVowToken.equals(dossierToken)) {
            return; // maid carries a vow token, but not this dossier's
        }
        // Proximity gate: the maid must be within 8 blocks of an altar or shrine block, or within
        // 16 blocks of the dossier's last-known spot.
        if (!nearAltarOrShrine(maid) && !nearLastKnownPosition(maid, server, dossierId)) {
            return;
        }
        if (!EternalVow.boundFlagOf(EternalVowSnapshot.vowSegmentOf(server, dossierId))) {
            // Never import a snapshot without a bound vow segment.
            LOGGER.warn("[TLPM] Vow claim skipped: dossier {} has no bound vow segment in snapshot; maid {} left unclaimed", dossierId, maid.m_20148_());
            return;
        }
        if (!EternalVow.importVowData(maid.getPersistentData(), EternalVowSnapshot.vowSegmentOf(server, dossierId))) {
            LOGGER.warn("[TLPM] Vow claim aborted: import failed for maid {} (dossier={})", maid.m_20148_(), dossierId);
            return;
        }
        // Stamps the dossier id after a successful import, so later checks via peekDossierId route
        // this maid back to the same dossier.
        EternalVowDossier.writeDossierId(maid.getPersistentData(), dossierId);
        EternalVow.markOwnerVowed(owner, maid.m_20148_());
        EternalVowDossier.record(server, dossierId, ownerUuid, maid.m_20148_(), maid.m_7755_().getString());
        VowUuidFile.record(server, ownerUuid, maid.m_20148_());
        LOGGER.warn("[TLPM] Vow claim adopted maid {} into dossier {} for owner {}", maid.m_20148_(), dossierId, ownerUuid);
    }

    /**
     * Pick the dossier this maid claims. Dossiers whose maid is still loaded are skipped; the
     * dossier recorded for this maid wins, otherwise the one with the nearest last-known position.
     */
    private static String pickDossier(MinecraftServer server, UUID owner, LivingEntity candidate) {
        List<String> dossierIds = EternalVowDossier.dossierIdsOf(server, owner);
        if (dossierIds.isEmpty()) {
            return null;
        }
        String nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String dossierId : dossierIds) {
            UUID dossierMaidUuid = EternalVowDossier.lookupEntityUuid(server, dossierId);
            if (dossierMaidUuid != null && findLoaded(server, dossierMaidUuid) != null) {
                continue; // a live maid already claims this dossier's vow
            }
            // The dossier recorded for this very maid always wins.
            if (dossierMaidUuid != null && dossierMaidUuid.equals(candidate.m_20148_())) {
                return dossierId;
            }
            double distance = distanceToLastKnown(candidate, server, dossierId);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = dossierId;
            }
        }
        // May return null when every dossier is skipped. Without a position, every distance stays
        // MAX and none is strictly smaller.
        if (nearest != null && dossierIds.size() > 1) {
            LOGGER.warn("[TLPM] Vow claim multiple dossier candidates for owner {}; picked {} (nearest last-known)", owner, nearest);
        }
        return nearest;
    }

    /** Squared distance to the dossier's last-known position, same dimension; MAX when unknown. */
    private static double distanceToLastKnown(LivingEntity candidate, MinecraftServer server, String dossierId) {
        double[] position = EternalVowSnapshot.position(server, dossierId);
        String dimension = EternalVowSnapshot.dimension(server, dossierId);
        // A missing position or a different dimension counts as infinitely far, so such a dossier
        // can win only if it is the sole candidate.
        if (position == null || dimension.isEmpty()
                || !dimension.equals(candidate.m_9236_().m_46472_().m_135782_().toString())) {
            return Double.MAX_VALUE;
        }
        // The snapshot position is floored to a block. Block centers are compared, so the result
        // is squared blocks.
        return candidate.m_20183_().m_123331_(new net.minecraft.core.BlockPos(
                (int) Math.floor(position[0]), (int) Math.floor(position[1]), (int) Math.floor(position[2])));
    }

    /** Whether the maid is within LAST_KNOWN_RADIUS_SQR of the dossier's last-known position. */
    private static boolean nearLastKnownPosition(LivingEntity candidate, MinecraftServer server, String dossierId) {
        return distanceToLastKnown(candidate, server, dossierId) <= LAST_KNOWN_RADIUS_SQR;
    }

    private static boolean nearAltarOrShrine(LivingEntity maid) {
        if (!(maid.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos center = maid.m_20183_();
        // Scans a 17x17x17 cube, 4913 block lookups per check, which may load chunks near the
        // edge.
        for (int dx = -ALTAR_RADIUS; dx <= ALTAR_RADIUS; dx++) {
            for (int dy = -ALTAR_RADIUS; dy <= ALTAR_RADIUS; dy++) {
                for (int dz = -ALTAR_RADIUS; dz <= ALTAR_RADIUS; dz++) {
                    BlockState state = level.m_8055_(center.m_7918_(dx, dy, dz));
                    ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
                    if (blockId == null) {
                        continue;
                    }
                    String path = blockId.m_135815_().toLowerCase(Locale.ROOT);
                    // Matches any registry path containing "altar" or "shrine", from any mod
                    // namespace.
                    if (path.contains("altar") || path.contains("shrine")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static LivingEntity findLoaded(MinecraftServer server, UUID entityUuid) {
        if (entityUuid == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            // getEntity finds only entities loaded in that level, so a maid in an unloaded chunk
            // counts as absent.
            Entity entity = level.m_8791_(entityUuid);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Resets the once-per-run guard so an integrated server reopened in the same JVM starts
        // fresh.
        CLAIMED_ONCE.clear();
    }
}
