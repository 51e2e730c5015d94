/*
 * Keeps a small UTF-8 text file in the world save that maps each player UUID to one maid UUID, one
 * "player_uuid:<uuid>/maid_uuid:<uuid>" line per pair, and uses it to correct the entity UUID
 * stored in that player's vow dossier. Three Forge handlers (server started, player login, bound
 * maid joining a level) each read the whole file into a fresh map. They then either repair
 * dossiers whose stored UUID differs from the record or, through handleMaid, backfill a record for
 * owners that have none. Every change rewrites all lines from the map through a temporary sibling
 * file and a move. Nothing is cached between calls, so the file on disk is the only shared state.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Independent dossier repair source:
 * keeps a record of the bound maid UUID for each player in the world save;
 * repairs a dossier's entity UUID to the recorded UUID when they differ.
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VowUuidFile {

    /**
     * The temporary file is this name plus TEMP_SUFFIX, in the same directory, so the final move
     * stays inside one folder.
     */
    private static final String FILE_NAME = "vow_uuid.txt";
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * Together with SEPARATOR and MAID_KEY these define the line format that read parses and write
     * produces; the keys must appear at the very start of their halves.
     */
    private static final String PLAYER_KEY = "player_uuid:";
    private static final String SEPARATOR = "/";
    private static final String MAID_KEY = "maid_uuid:";
    private static final Logger LOGGER = LoggerFactory.getLogger(VowUuidFile.class);

    /**
     * Only static members are used; the class is never instantiated.
     */
    private VowUuidFile() {
    }

    /**
     * Set new or overwrite the recorded maid UUID for a player.
     */
    public static void record(MinecraftServer server, UUID playerUuid, UUID maidUuid) {
        if (server == null || playerUuid == null || maidUuid == null) {
            return;
        }
        Map<UUID, UUID> state = read(server);
        UUID prev = state.get(playerUuid);
        // An unchanged pair skips both the rewrite and the log, so repeated calls with the same
        // maid cause no disk writes.
        if (maidUuid.equals(prev)) {
            return;
        }
        // The LinkedHashMap keeps file order: a new player is appended at the end, while an
        // overwrite keeps that player's existing position.
        state.put(playerUuid, maidUuid);
        write(server, state);
        LOGGER.info("[TLMP] vow_uuid.txt recorded: player {} -> maid {}{}",
                playerUuid, maidUuid, prev == null ? "" : " (overwrote " + prev + ")");
    }

    /** On server startup, repair the dossiers from the recorded maid UUIDs + backfill recording. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // Recorded pairs are repaired first; backfillLoaded then gets the same map with no player
        // filter, so it only touches owners that still have no record.
        Map<UUID, UUID> state = read(server);
        for (Map.Entry<UUID, UUID> e : state.entrySet()) {
            repairOwner(server, e.getKey(), e.getValue());
        }
        backfillLoaded(server, null, state);
    }

    /** On player login, repair/backfill for the logged-in player. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        UUID playerUuid = player.m_20148_();
        Map<UUID, UUID> state = read(server);
        // Only this player's record is repaired, and the backfill scan is limited to maids owned
        // by this player.
        UUID recorded = state.get(playerUuid);
        if (recorded != null) {
            repairOwner(server, playerUuid, recorded);
        }
        backfillLoaded(server, playerUuid, state);
    }

    /**
     * Maid loaded (server side): repair her dossier to match the recorded maid UUID,
     * or backfill the file on the first recording.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMaidJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        if (!TouhouLittleMaidPersonality.isMaid(entity)) {
            return;
        }
        if (!EternalVow.isBound(entity)) {
            return;
        }
        MinecraftServer server = event.getLevel().m_7654_();
        if (server == null) {
            return;
        }
        // The file is reread for every bound maid that joins, so edits from other handlers are
        // seen without any cache.
        handleMaid(server, entity, read(server));
    }

    /** Scan records belonging to this player's dossiers and repair. */
    private static void repairOwner(MinecraftServer server, UUID playerUuid, UUID maidUuid) {
        if (server == null || playerUuid == null || maidUuid == null) {
            return;
        }
        // If any of the player's dossiers already holds the recorded UUID, nothing is done. A
        // rewrite happens only with exactly one candidate: one dossier holding X with record Z
        // becomes Z, but two dossiers holding X and Y with record Z only log a warning.
        List<String> dossiers = EternalVowDossier.dossierIdsOf(server, playerUuid);
        if (dossiers.isEmpty()) {
            return;
        }
        for (String dossierId : dossiers) {
            if (maidUuid.equals(EternalVowDossier.lookupEntityUuid(server, dossierId))) {
                return;
            }
        }
        if (dossiers.size() != 1) {
            LOGGER.warn("[TLMP] vow_uuid.txt: player {} has {} dossier candidates, none matching {} => skipped",
                    playerUuid, dossiers.size(), maidUuid);
            return;
        }
        String dossierId = dossiers.get(0);
        // The old value is read only for the log line.
        UUID before = EternalVowDossier.lookupEntityUuid(server, dossierId);
        if (EternalVowDossier.setEntityUuid(server, dossierId, maidUuid)) {
            LOGGER.info("[TLMP] vow_uuid.txt repaired dossier {} entity UUID: {} -> {} (player {})",
                    dossierId, before, maidUuid, playerUuid);
        }
    }

    /** Repair and backfill a single maid. */
    private static void handleMaid(MinecraftServer server, Entity entity, Map<UUID, UUID> state) {
        if (server == null || entity == null) {
            return;
        }
        // Rechecked here so the method stays correct for any caller, not only the join handler
        // that already filtered.
        if (!EternalVow.isBound(entity)) {
            return;
        }
        UUID owner = PersonalityLogic.ownerUuid(entity);
        if (owner == null) {
            return;
        }
        String dossierId = EternalVowDossier.getDossierId(entity);
        // An empty id means the maid has no dossier to repair or record against.
        if (dossierId.isEmpty()) {
            return;
        }
        UUID recorded = state.get(owner);
        // With no record yet, the dossier's stored UUID wins over the entity's own. For a dossier
        // holding X and a maid whose UUID is Y, the record becomes X and the dossier is left
        // alone; only an empty dossier entry is filled with Y.
        if (recorded == null) {
            UUID existing = EternalVowDossier.lookupEntityUuid(server, dossierId);
            UUID backfill = existing != null ? existing : entity.m_20148_();
            state.put(owner, backfill);
            // This mutates the caller's map, so a later maid of the same owner in backfillLoaded
            // fails its containsKey check and is not backfilled again.
            write(server, state);
            LOGGER.info("[TLMP] vow_uuid.txt backfilled: player {} -> maid {} (source: {})",
                    owner, backfill, existing != null ? "existing dossier record" : "her current UUID");
            if (existing == null) {
                EternalVowDossier.setEntityUuid(server, dossierId, backfill);
            }
            return;
        }
        // With a record present, the dossier is overwritten only when it differs, and the log
        // depends on setEntityUuid reporting success.
        UUID current = EternalVowDossier.lookupEntityUuid(server, dossierId);
        if (recorded.equals(current)) {
            return;
        }
        if (EternalVowDossier.setEntityUuid(server, dossierId, recorded)) {
            LOGGER.info("[TLMP] vow_uuid.txt repaired dossier {} entity UUID: {} -> {} (player {})",
                    dossierId, current, recorded, owner);
        }
    }

    /**
     * Scan all loaded bound maids (or just the specified player's) and backfill
     * those whose owner has no record yet.
     */
    private static void backfillLoaded(MinecraftServer server, UUID onlyPlayer, Map<UUID, UUID> state) {
        if (server == null) {
            return;
        }
        // Every entity of every level is checked, with cheap filters first. The per-owner test
        // runs before containsKey, so a login scan ignores other players' maids.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!TouhouLittleMaidPersonality.isMaid(entity)) {
                    continue;
                }
                if (!EternalVow.isBound(entity)) {
                    continue;
                }
                UUID owner = PersonalityLogic.ownerUuid(entity);
                if (owner == null) {
                    continue;
                }
                if (onlyPlayer != null && !onlyPlayer.equals(owner)) {
                    continue;
                }
                // Owners already in the map are skipped, so recorded owners are never
                // re-backfilled here.
                if (!state.containsKey(owner)) {
                    handleMaid(server, entity, state);
                }
            }
        }
    }

    private static Path fileOf(MinecraftServer server) {
        if (server == null) {
            return null;
        }
        try {
            // Any failure yields null. Callers treat that as having no file: read returns an empty
            // map and write does nothing.
            return server.m_129843_(LevelResource.f_78182_).resolve(FILE_NAME);
        } catch (Exception e) {
            LOGGER.warn("[TLMP] vow_uuid.txt path unavailable, skipped: {}", e.toString());
            return null;
        }
    }

    private static Map<UUID, UUID> read(MinecraftServer server) {
        // The map stays empty when the path is unavailable, the file is missing or reading fails,
        // so callers then see no records at all.
        Map<UUID, UUID> state = new LinkedHashMap<>();
        Path file = fileOf(server);
        if (file == null) {
            return state;
        }
        List<String> lines;
        try {
            if (!Files.isRegularFile(file)) {
                return state;
            }
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("[TLMP] vow_uuid.txt read failed, no repair this round: {}", e.toString());
            return state;
        }
        for (String raw : lines) {
            String line = raw == null ? "" : raw;
            // A leading byte order mark, which some editors add, is stripped so the first line's
            // key still matches.
            if (!line.isEmpty() && line.charAt(0) == '\ufeff') {
                line = line.substring(1);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // A line needs exactly two halves. Each half must start with its key, though spaces
            // around the value are trimmed: "player_uuid: A /maid_uuid:B" parses, while "
            // maid_uuid:B" in the second half does not.
            String[] parts = line.split(SEPARATOR);
            UUID player = parts.length == 2 ? parseValue(parts[0], PLAYER_KEY) : null;
            UUID maid = parts.length == 2 ? parseValue(parts[1], MAID_KEY) : null;
            if (player == null || maid == null) {
                LOGGER.warn("[TLMP] vow_uuid.txt skipped unparsable line: {}", line);
                continue;
            }
            // If a player appears on more than one line, the later line wins.
            state.put(player, maid);
        }
        return state;
    }

    /**
     * Returns null for a missing key prefix or a value that UUID.fromString rejects, which read
     * counts as an unparsable line.
     */
    private static UUID parseValue(String section, String key) {
        if (section == null || !section.startsWith(key)) {
            return null;
        }
        try {
            return UUID.fromString(section.substring(key.length()).trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static void write(MinecraftServer server, Map<UUID, UUID> state) {
        Path file = fileOf(server);
        if (file == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // The whole map is serialized, one newline-terminated line per entry in map order, with no
        // header.
        for (Map.Entry<UUID, UUID> e : state.entrySet()) {
            builder.append(PLAYER_KEY).append(e.getKey())
                    .append(SEPARATOR)
                    .append(MAID_KEY).append(e.getValue())
                    .append('\n');
        }
        Path tmp = file.resolveSibling(FILE_NAME + TEMP_SUFFIX);
        try {
            // If the temporary write fails, the existing file is left untouched.
            Files.writeString(tmp, builder.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("[TLMP] vow_uuid.txt temp write failed (save may be read-only), not updated: {}", e.toString());
            return;
        }
        try {
            // An atomic replace is tried first. When the filesystem does not support it, a plain
            // replacing move is used instead; any other failure is only logged.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                LOGGER.warn("[TLMP] vow_uuid.txt replace failed: {}", ex.toString());
            }
        } catch (Exception e) {
            LOGGER.warn("[TLMP] vow_uuid.txt atomic replace failed: {}", e.toString());
        }
    }
}
