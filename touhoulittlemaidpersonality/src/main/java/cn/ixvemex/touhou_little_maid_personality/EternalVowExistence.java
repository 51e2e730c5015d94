/*
 * Every 100 server ticks, scans every loaded maid, works out which vow dossiers still have a bound
 * body and which owners still have a living vow maid, and discards same-owner duplicates. For each
 * dossier with no body it then checks, in order: return locks, the owner's other maids, online
 * player inventories, the registered entity UUID, shrine records and nearby block entities holding
 * a matching film. A dossier that is still unaccounted for, with its last known chunk loaded, in
 * six patrols in a row is rebuilt from its snapshot beside its online owner. The miss counters,
 * tick clock and warning timestamp are static and are reset when the server stops, and
 * containmentScan reuses the lock and film checks for one owner.
 */
package cn.ixvemex.touhou_little_maid_personality;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** Server-side patrol that proves a vow is physically missing before rebuilding it from a snapshot. */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class EternalVowExistence {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Patrol period in ticks; together with REQUIRED_MISSES the first and sixth consecutive misses
   * are at least 500 ticks apart before a rebuild.
   */
  private static final int SCAN_INTERVAL = 100;
  private static final int REQUIRED_MISSES = 6;
  /**
   * Budget shared by every anchor within one film scan, so a single call looks at no more than 256
   * block entities in total.
   */
  private static final int MAX_PLAIN_BLOCK_ENTITIES_PER_SCAN = 256;

  /**
   * Consecutive misses per dossier id; each branch that accounts for the maid removes the entry,
   * so only an unbroken run of misses reaches REQUIRED_MISSES.
   */
  private static final Map<String, Integer> MISSES = new HashMap<>();
  /**
   * Counts END-phase ticks since start or the last stop; it is separate from the server's own tick
   * count.
   */
  private static long clock;
  /**
   * Server tick of the last budget warning, used to throttle warnFilmBudget.
   */
  private static long lastFilmBudgetWarn;

  private EternalVowExistence() {
  }

  /** Periodically evaluate whether registered maids still physically exist. */
  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    // Only the END phase advances the clock, so each server tick counts once.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    clock++;
    // Patrols run when the clock reaches 100, 200, 300 and so on.
    if (clock % SCAN_INTERVAL != 0L) {
      return;
    }
    patrol(event.getServer());
  }

  private static void patrol(MinecraftServer server) {
    if (server == null) {
      return;
    }
    // The dossier set is read before the entity scan, and only these dossiers are judged in this
    // patrol.
    Set<String> dossierIds = EternalVowDossier.dossierIds(server);
    Set<String> existing = new HashSet<>();
    List<LivingEntity> candidates = new ArrayList<>();
    Map<UUID, List<LivingEntity>> byOwner = new HashMap<>();
    for (ServerLevel level : server.m_129785_()) {
      for (Entity entity : level.m_8583_()) {
        if (!(entity instanceof LivingEntity living) || !TouhouLittleMaidPersonality.isMaid(living)) {
          continue;
        }
        // A bound maid counts for its dossier only when it carries a non-empty id; its owner falls
        // back to the plain owner when the vow owner is absent.
        if (EternalVow.isBound(living)) {
          String id = EternalVowDossier.peekDossierId(living);
          if (!id.isEmpty()) {
            existing.add(id);
          }
          UUID owner = EternalVow.vowOwnerOf(living);
          if (owner == null) {
            owner = PersonalityLogic.ownerUuid(living);
          }
          if (owner != null) {
            byOwner.computeIfAbsent(owner, key -> new ArrayList<>()).add(living);
          }
        } else if (EternalVowDossier.hasDossierId(living)
            || !EternalVow.peekBindingToken(living).isEmpty()) {
          candidates.add(living);
        }
      }
    }

    for (LivingEntity candidate : candidates) {
      // A candidate counts only if its identity repair succeeds; after that it is treated exactly
      // like a bound maid.
      if (EternalVow.repairVowIdentityIfAnchored(candidate)) {
        existing.add(EternalVowDossier.peekDossierId(candidate));
        UUID owner = EternalVow.vowOwnerOf(candidate);
        if (owner == null) {
          owner = PersonalityLogic.ownerUuid(candidate);
        }
        if (owner != null) {
          byOwner.computeIfAbsent(owner, key -> new ArrayList<>()).add(candidate);
        }
      }
    }

    // The sweep runs before livingOwners is built, so duplicates it discards no longer make their
    // owner count as having a living maid.
    sweepUnregistered(byOwner, server);
    Set<UUID> livingOwners = new HashSet<>();
    for (Map.Entry<UUID, List<LivingEntity>> ownerEntries : byOwner.entrySet()) {
      for (LivingEntity maid : ownerEntries.getValue()) {
        // One maid that has not been removed is enough to mark its owner as living.
        if (!maid.m_213877_()) {
          livingOwners.add(ownerEntries.getKey());
        }
      }
    }

    RevivalPersonalityData shrineData = RevivalPersonalityData.get(server);
    for (String dossierId : dossierIds) {
      if (existing.contains(dossierId)) {
        MISSES.remove(dossierId);
        // A dossier whose maid is in the world drops any storage return lock, so the lock cannot
        // outlive the maid's return.
        if (EternalVowDossier.isReturnLocked(server, dossierId)) {
          EternalVowDossier.setReturnLock(server, dossierId, false);
          LOGGER.info("[TLPM] Storage backfill lock cleared for dossier {} — maid is alive in world.", dossierId);
        }
        continue;
      }
      // A return-locked dossier means the maid sits in storage, so it is never counted as missing.
      if (EternalVowDossier.isReturnLocked(server, dossierId)) {
        MISSES.remove(dossierId);
        continue;
      }
      UUID owner = EternalVowDossier.ownerOf(server, dossierId);
      if (owner == null) {
        owner = EternalVowSnapshot.ownerId(server, dossierId);
      }
      // Any living vow maid of the same owner covers all of that owner's dossiers.
      if (owner != null && livingOwners.contains(owner)) {
        MISSES.remove(dossierId);
        continue;
      }
      if (foundInOnlinePlayer(server, dossierId)) {
        MISSES.remove(dossierId);
        continue;
      }
      UUID entityUuid = EternalVowDossier.lookupEntityUuid(server, dossierId);
      if (entityUuid != null && findEntity(server, entityUuid) != null) {
        MISSES.remove(dossierId);
        continue;
      }
      if (owner != null && shrineData != null
          && shrineData.hasOwnerEntry(owner.toString())) {
        MISSES.remove(dossierId);
        continue;
      }
      // The maid body is not accounted for anywhere by entity, item, or shrine records.
      // Before beginning re-summoning, scan the owner's nearby authoritative block entities for its serialized MaidFilm.
      if (owner != null && scanAndRegisterMaidFilm(server, dossierId, owner)) {
        MISSES.remove(dossierId);
        continue;
      }
      // If the last known chunk is unloaded, absence cannot be proven, so the counter is reset
      // rather than advanced; a miss run must happen while that chunk is loaded.
      if (!lastKnownChunkLoaded(server, dossierId)) {
        MISSES.remove(dossierId);
        continue;
      }
      // The merge returns the new count: the fifth miss gives 5 and waits, and the sixth gives 6
      // and rebuilds. The counter is then dropped, so a further rebuild needs another six misses.
      int misses = MISSES.merge(dossierId, 1, Integer::sum);
      if (misses < REQUIRED_MISSES) {
        continue;
      }
      MISSES.remove(dossierId);
      rebuild(server, dossierId);
    }
  }

  /** Whether an owner's vow maid is held outside the world's entities. */
  public enum ContainmentScan {
    FOUND, NOT_FOUND, INCONCLUSIVE
  }

  /**
   * Looks at each dossier of the owner whose snapshot token is empty or equals the given token:
   * a return-locked dossier (the maid sits in storage) or a film of hers near her last known
   * place or her owner means FOUND; such a film is registered as a shrine record, as in the patrol.
   * A dossier whose last known chunk is not loaded cannot be ruled out, so it makes the answer
   * INCONCLUSIVE unless another dossier is found.
   */
  public static ContainmentScan containmentScan(MinecraftServer server, UUID owner, String token) {
    // NOT_FOUND is the default, and it is also the answer when the server or owner is null.
    ContainmentScan result = ContainmentScan.NOT_FOUND;
    if (server == null || owner == null) {
      return result;
    }
    for (String dossierId : EternalVowDossier.dossierIdsOf(server, owner)) {
      String snapshotToken = EternalVow.snapshotVowToken(server, dossierId);
      // A dossier is skipped only when both tokens are non-empty and differ; an empty token on
      // either side lets the dossier be checked.
      if (token != null && !token.isEmpty() && !snapshotToken.isEmpty() && !token.equals(snapshotToken)) {
        continue;
      }
      // The first found dossier ends the scan; the film scan may register a shrine record as a
      // side effect.
      if (EternalVowDossier.isReturnLocked(server, dossierId) || scanAndRegisterMaidFilm(server, dossierId, owner)) {
        return ContainmentScan.FOUND;
      }
      if (!lastKnownChunkLoaded(server, dossierId)) {
        // INCONCLUSIVE is kept once set, but a later dossier can still return FOUND.
        result = ContainmentScan.INCONCLUSIVE;
      }
    }
    return result;
  }

  private static boolean scanAndRegisterMaidFilm(MinecraftServer server, String dossierId, UUID owner) {
    UUID anchorEntity = EternalVowDossier.lookupEntityUuid(server, dossierId);
    String anchorToken = EternalVow.snapshotVowToken(server, dossierId);
    // There are at most two anchors: the snapshot position in its dimension, and the owner's
    // current position when the owner is online.
    List<ScanAnchor> anchors = new ArrayList<>();
    String dimension = EternalVowSnapshot.dimension(server, dossierId);
    double[] pos = EternalVowSnapshot.position(server, dossierId);
    if (!dimension.isEmpty() && pos != null) {
      ResourceLocation id = ResourceLocation.m_135820_(dimension);
      if (id != null) {
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (level != null) {
          // Flooring maps a negative coordinate such as -0.5 to block -1, not 0.
          anchors.add(new ScanAnchor(level, new BlockPos((int) Math.floor(pos[0]), (int) Math.floor(pos[1]), (int) Math.floor(pos[2]))));
        }
      }
    }
    ServerPlayer owningPlayer = server.m_6846_().m_11259_(owner);
    if (owningPlayer != null) {
      anchors.add(new ScanAnchor(owningPlayer.m_284548_(), owningPlayer.m_20183_()));
    }
    Set<Long> visitedChunks = new HashSet<>();
    int[] scanned = {0};
    for (ScanAnchor anchor : anchors) {
      ServerLevel level = anchor.level();
      // A shift by 4 gives chunk coordinates, for example block x = -1 gives chunk -1 and x = 31
      // gives chunk 1.
      int baseX = anchor.pos().m_123341_() >> 4;
      int baseZ = anchor.pos().m_123343_() >> 4;
      // Each anchor covers the 3x3 square of chunks around its own chunk.
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          // The key mixes the level's identity with the chunk coordinates, so a chunk shared by
          // both anchors is scanned once.
          long packed = ((long) System.identityHashCode(level) << 32)
              ^ ((long) (baseX + dx) << 16)
              ^ (long) (baseZ + dz) & 0xFFFFL;
          if (!visitedChunks.add(packed)) {
            continue;
          }
          // A chunk that the chunk source returns as null is skipped.
          LevelChunk chunk = level.m_7726_().m_7131_(baseX + dx, baseZ + dz);
          if (chunk == null) {
            continue;
          }
          for (BlockEntity blockEntity : chunk.m_62954_().values()) {
            // Post-increment lets counts 0 to 255 pass, so the 257th block entity aborts the whole
            // scan with false, as if no film was found. Block entities that are skipped later
            // still use up budget.
            if (scanned[0]++ >= MAX_PLAIN_BLOCK_ENTITIES_PER_SCAN) {
              warnFilmBudget(server);
              return false;
            }
            BlockPos p = blockEntity.m_58899_();
            // Only block entities within 16 blocks of the anchor on every axis are read, and
            // Container block entities are excluded.
            if (Math.abs(p.m_123341_() - anchor.pos().m_123341_()) > 16
                || Math.abs(p.m_123342_() - anchor.pos().m_123342_()) > 16
                || Math.abs(p.m_123343_() - anchor.pos().m_123343_()) > 16
                || blockEntity instanceof Container) {
              continue;
            }
            // The film is taken from the block entity's saved tag, and it must belong to this
            // owner and match this dossier's entity UUID and snapshot token.
            ItemStack film = TouhouLittleMaidPersonality.findMaidFilmInTag(level.m_9598_(), blockEntity.m_187482_(), null);
            if (film.m_41619_()
                || !TouhouLittleMaidPersonality.storedMaidVowBelongsTo(film, owner)
                || !TouhouLittleMaidPersonality.filmBelongsToAnchor(film, dossierId, anchorEntity, anchorToken)) {
              continue;
            }
            String dimToScan = level.m_46472_().m_135782_().toString();
            RevivalPersonalityData shrineData = RevivalPersonalityData.get(server);
            // A record is added only when none exists at this dimension, position and owner, so
            // repeated patrols do not register the same film twice.
            if (shrineData != null && !shrineData.hasEntryAt(dimToScan, p, owner.toString())) {
              TouhouLittleMaidPersonality.registerShrineFilm(level, p, film);
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  private static void warnFilmBudget(MinecraftServer server) {
    // This uses the server's tick count, not clock, so it allows at most one warning per 1200
    // server ticks.
    long tick = server.m_129921_();
    if (tick - lastFilmBudgetWarn >= 1200L) {
      lastFilmBudgetWarn = tick;
      LOGGER.warn("[TLPM] Vow F3 film scan budget exhausted; throttling only, reconstruction remains enabled");
    }
  }

  // Cleans split-brain duplicates only when another same-owner bound maid already held this vow.
  private static void sweepUnregistered(Map<UUID, List<LivingEntity>> byOwner, MinecraftServer server) {
    for (Map.Entry<UUID, List<LivingEntity>> entry : byOwner.entrySet()) {
      UUID owner = entry.getKey();
      List<LivingEntity> ownerMaids = entry.getValue();
      // An owner with a single maid cannot have duplicates.
      if (ownerMaids.size() < 2) {
        continue;
      }
      String registeredDossier = pickRegisteredDossier(server, owner);
      // When no single dossier can be picked, the registered token is empty and rank falls back to
      // comparing dossier owners.
      String registeredToken = registeredDossier.isEmpty() ? "" : EternalVow.snapshotVowToken(server, registeredDossier);
      boolean hasRegistered = false;
      List<LivingEntity> suspicious = new ArrayList<>();
      List<LivingEntity> registeredCandidates = new ArrayList<>();
      for (LivingEntity maid : ownerMaids) {
        if (maid.m_213877_()) {
          continue;
        }
        // Maids ranked UNKNOWN are left alone.
        VowIdentity identity = rank(maid, owner, registeredToken, ownerMaids, server);
        if (identity == VowIdentity.REGISTERED) {
          hasRegistered = true;
          registeredCandidates.add(maid);
        } else if (identity == VowIdentity.NOT_REGISTERED) {
          suspicious.add(maid);
        }
      }
      // Several maids carry the registered token. Retain the exact registered UUID if present, otherwise
      // the registered candidate with the lowest entity id, and clear the remaining same-vow duplicates.
      if (registeredCandidates.size() > 1) {
        UUID registeredUuid = registeredDossier.isEmpty() ? null : EternalVowDossier.lookupEntityUuid(server, registeredDossier);
        LivingEntity keep = null;
        // The maid whose UUID matches the dossier's registered UUID is kept; if none matches, the
        // lowest entity id wins.
        if (registeredUuid != null) {
          for (LivingEntity candidate : registeredCandidates) {
            if (registeredUuid.equals(candidate.m_20148_())) {
              keep = candidate;
              break;
            }
          }
        }
        if (keep == null) {
          for (LivingEntity candidate : registeredCandidates) {
            if (keep == null || candidate.m_19879_() < keep.m_19879_()) {
              keep = candidate;
            }
          }
        }
        for (LivingEntity candidate : registeredCandidates) {
          if (candidate != keep) {
            suspicious.add(candidate);
          }
        }
      }
      // Nothing is discarded unless at least one maid is REGISTERED, even when others ranked
      // NOT_REGISTERED.
      if (!hasRegistered) {
        continue;
      }
      for (LivingEntity maid : suspicious) {
        if (maid.m_213877_()) {
          continue;
        }
        String extraDossier = EternalVowDossier.peekDossierId(maid);
        // The maid is marked through EternalVowGuard before it is discarded.
        EternalVowGuard.markIntentionalStore(maid);
        maid.m_146870_();
        LOGGER.warn(
            "[TLPM] Cleared unregistered bound maid uuid={}, dossier={}, token={}, owner={}, registeredToken={}, registeredDossier={}",
            maid.m_20148_(),
            extraDossier,
            EternalVow.peekBindingToken(maid),
            owner,
            registeredToken,
            registeredDossier);
      }
    }
  }

  private static String pickRegisteredDossier(MinecraftServer server, UUID owner) {
    List<String> dossierIds = EternalVowDossier.dossierIdsOf(server, owner);
    // An owner with no dossiers gives an empty result, and so does one with several dossiers
    // unless exactly one of them has a registered UUID that is alive.
    if (dossierIds.isEmpty()) {
      return "";
    }
    if (dossierIds.size() == 1) {
      return dossierIds.get(0);
    }
    // Several dossier slots can describe the unchanged maid. Use only a single slot whose registered UUID is alive.
    String livingDossier = null;
    for (String candidate : dossierIds) {
      UUID id = EternalVowDossier.lookupEntityUuid(server, candidate);
      if (id != null && findEntity(server, id) != null) {
        // A second live dossier makes the choice ambiguous, so the result is empty.
        if (livingDossier != null) {
          return "";
        }
        livingDossier = candidate;
      }
    }
    return livingDossier == null ? "" : livingDossier;
  }

  private static VowIdentity rank(LivingEntity maid, UUID owner, String registeredToken,
      List<LivingEntity> neighbors, MinecraftServer server) {
    String ownToken = EternalVow.peekBindingToken(maid);
    // When both tokens exist, a match means REGISTERED. A mismatch means NOT_REGISTERED only if
    // another maid that has not been removed carries the registered token.
    if (!ownToken.isEmpty() && !registeredToken.isEmpty()) {
      if (ownToken.equals(registeredToken)) {
        return VowIdentity.REGISTERED;
      }
      for (LivingEntity other : neighbors) {
        if (!other.m_213877_() && registeredToken.equals(EternalVow.peekBindingToken(other))) {
          return VowIdentity.NOT_REGISTERED;
        }
      }
      return VowIdentity.UNKNOWN;
    }
    // Without tokens, the maid's dossier comes from its own tag or from a UUID lookup. This path
    // can only answer NOT_REGISTERED, when that dossier belongs to a different owner, or UNKNOWN.
    String maidDossier = EternalVowDossier.peekDossierId(maid);
    if (maidDossier.isEmpty()) {
      maidDossier = EternalVowDossier.lookupDossierId(server, maid.m_20148_());
    }
    UUID dossierOwner = EternalVowDossier.ownerOf(server, maidDossier);
    if (dossierOwner != null && !owner.equals(dossierOwner)) {
      return VowIdentity.NOT_REGISTERED;
    }
    return VowIdentity.UNKNOWN;
  }

  private static boolean foundInOnlinePlayer(MinecraftServer server, String dossierId) {
    // The three inventory lists of every online player are searched, and a match anywhere counts.
    for (ServerPlayer player : server.m_6846_().m_11314_()) {
      for (ItemStack stack : player.m_150109_().f_35974_) {
        if (stackContains(stack, dossierId)) {
          return true;
        }
      }
      for (ItemStack stack : player.m_150109_().f_35975_) {
        if (stackContains(stack, dossierId)) {
          return true;
        }
      }
      for (ItemStack stack : player.m_150109_().f_35976_) {
        if (stackContains(stack, dossierId)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean stackContains(ItemStack stack, String dossierId) {
    if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
      return false;
    }
    return containsString(stack.m_41783_(), dossierId);
  }

  private static boolean containsString(Tag tag, String dossierId) {
    if (tag instanceof StringTag string) {
      // A string tag matches when it contains the dossier id anywhere as a substring.
      return dossierId.equals(string.m_7916_()) || string.m_7916_().contains(dossierId);
    }
    // Compound and list tags are searched recursively at any depth; other tag types never match.
    if (tag instanceof CompoundTag compound) {
      for (String key : compound.m_128431_()) {
        if (containsString(compound.m_128423_(key), dossierId)) {
          return true;
        }
      }
    } else if (tag instanceof ListTag list) {
      for (int index = 0; index < list.size(); ++index) {
        if (containsString(list.get(index), dossierId)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean lastKnownChunkLoaded(MinecraftServer server, String dossierId) {
    double[] position = EternalVowSnapshot.position(server, dossierId);
    String dimension = EternalVowSnapshot.dimension(server, dossierId);
    // A missing position or dimension, an unparsable dimension id or an absent level all count as
    // not loaded.
    if (position == null || dimension.isEmpty()) {
      return false;
    }
    ResourceLocation id = ResourceLocation.m_135820_(dimension);
    if (id == null) {
      return false;
    }
    ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    if (level == null) {
      return false;
    }
    // Floored coordinates are shifted by 4 to get the chunk that held the last known position.
    int chunkX = (int) Math.floor(position[0]) >> 4;
    int chunkZ = (int) Math.floor(position[2]) >> 4;
    return level.m_7726_().m_7131_(chunkX, chunkZ) != null;
  }

  private static Entity findEntity(MinecraftServer server, UUID uuid) {
    if (uuid == null) {
      return null;
    }
    for (ServerLevel level : server.m_129785_()) {
      // The first level holding the UUID wins.
      Entity found = level.m_8791_(uuid);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static void rebuild(MinecraftServer server, String dossierId) {
    UUID owner;
    try {
      // The snapshot's owner string must parse as a UUID, or the rebuild is skipped.
      owner = UUID.fromString(EternalVowSnapshot.owner(server, dossierId));
    } catch (IllegalArgumentException invalidOwner) {
      return;
    }
    ServerPlayer player = server.m_6846_().m_11259_(owner);
    // The owner must be online and pass the liveness check, because the maid is placed at their
    // position.
    if (player == null || !player.m_6084_()) {
      return;
    }
    CompoundTag data = EternalVowSnapshot.copyData(server, dossierId);
    if (data == null || data.m_128456_()) {
      return;
    }
    EntityType<?> type = null;
    ResourceLocation typeId = EternalVowSnapshot.typeId(server, dossierId);
    if (typeId != null) {
      type = BuiltInRegistries.f_256780_.m_6612_(typeId).orElse(null);
    }
    // If the snapshot type id is absent or unregistered, the maid's own entity type is used
    // instead.
    if (type == null) {
      type = BuiltInRegistries.f_256780_.m_7745_(
          ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid"));
    }
    if (type == null) {
      return;
    }
    try {
      if (!(type.m_20615_(player.m_284548_()) instanceof LivingEntity entity)) {
        return;
      }
      // Removing UUID gives the new entity a fresh UUID; passengers, motion and air are dropped so
      // none of them is restored from the snapshot.
      data.m_128473_("UUID");
      data.m_128473_("Passengers");
      data.m_128473_("Motion");
      data.m_128473_("Air");
      entity.m_20258_(data);
      // The position is set after loading, so the owner's position and rotation replace the ones
      // in the snapshot.
      entity.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
      if (player.m_284548_().m_7967_(entity)) {
        // The dossier is re-pointed to the new entity UUID only when the level accepts the entity.
        EternalVowDossier.record(server, dossierId, owner, entity.m_20148_(), entity.m_7755_().getString());
      }
    } catch (RuntimeException rebuildFailure) {
      // A failed rebuild is skipped; the snapshot stays untouched.
      return;
    }
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    // Clearing the static state means the next server session starts with no misses and a fresh
    // clock.
    MISSES.clear();
    clock = 0L;
    lastFilmBudgetWarn = 0L;
  }

  /**
   * A level paired with the block position that a film scan centres on.
   */
  private record ScanAnchor(ServerLevel level, BlockPos pos) {
  }

  /**
   * The result of rank: only maids ranked NOT_REGISTERED, and REGISTERED duplicates that are not
   * kept, get discarded.
   */
  private enum VowIdentity {
    REGISTERED,
    NOT_REGISTERED,
    UNKNOWN
  }
}
