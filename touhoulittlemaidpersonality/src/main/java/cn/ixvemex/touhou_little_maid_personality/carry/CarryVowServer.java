/*
 * Lets a player bring a vow-bound maid from elsewhere into this world. The client sends an intent,
 * which is stored per player in INTENTS. When a maid appears for that owner, tryImport writes the
 * stored name, personality, model, stats and vow data onto it and records the binding. sendStatus
 * tells the client whether an import can happen. sendCompanionRecord works the other way and sends
 * a bound maid's identity to its owner's client. An intent is dropped on logout, on a successful
 * import, when the intent is invalid, and when the server stops.
 */
package cn.ixvemex.touhou_little_maid_personality.carry;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.EternalVowDossier;
import cn.ixvemex.touhou_little_maid_personality.EternalVowLedger;
import cn.ixvemex.touhou_little_maid_personality.EternalVowSnapshot;
import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.VowUuidFile;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.integration.StructureMaidPresets;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.logging.LogUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

public final class CarryVowServer {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String IRONS_MOD_ID = "irons_spellbooks";


    /** 导入誓约女仆时增加的好感度 */
    private static final int VOW_FAVORABILITY = 384;
    /**
     * Preset stat values applied to an imported maid through MaidStats.applyPreset, together with
     * the favorability bonus above.
     */
    private static final int VOW_CLOSENESS = 100;
    private static final int VOW_MOOD = 100;
    private static final int VOW_LOYALTY = 100;
    private static final int VOW_RESENTMENT = 10;
    private static final int VOW_OBSESSION = 50;

    /**
     * Accepted personality ids run from 0 to 255 inclusive; 256 or -1 is rejected.
     */
    private static final int MAX_PERSONALITY_ID = 255;

    /**
     * One intent per player UUID; a new intent replaces the old one. A concurrent map because
     * network handlers and world logic both touch it.
     */
    private static final Map<UUID, VowCompanionEntry> INTENTS = new ConcurrentHashMap<>();

    private CarryVowServer() {
    }

    public static void onPlayerLoggedIn(ServerPlayer player) {
        if (player == null) {
            return;
        }
        sendStatus(player);
    }

    public static void onPlayerLoggedOut(ServerPlayer player) {
        if (player != null) {
            INTENTS.remove(player.getUUID());
        }
    }

    public static void onServerStopped() {
        INTENTS.clear();
        AltarSummonWatch.clear();
    }

    public static void acceptIntent(ServerPlayer player, VowCompanionEntry intent) {
        if (player == null) {
            return;
        }
        // A bad intent also clears any earlier valid one, so a personality of 256 cancels the
        // pending import. A status is still sent, so the client learns the result.
        if (intent == null || !intent.usable()
                || intent.personality() < 0 || intent.personality() > MAX_PERSONALITY_ID) {
            INTENTS.remove(player.getUUID());
            sendStatus(player);
            return;
        }
        INTENTS.put(player.getUUID(), intent);
        sendStatus(player);
    }

    /**
     * Checks run in priority order: server off, then vow already used, then missing linked mods.
     * The mod check only applies when a pending intent has a linked hidden personality; otherwise
     * the reason stays OK.
     */
    private static void sendStatus(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        int reason = CarryVowPackets.REASON_OK;
        String missing = "";
        if (!acceptCarriedVowMaid()) {
            reason = CarryVowPackets.REASON_SERVER_OFF;
        } else if (hasVowMaidInThisWorld(server, player)) {
            reason = CarryVowPackets.REASON_ALREADY_VOW;
        } else {
            VowCompanionEntry intent = INTENTS.get(player.getUUID());
            if (intent != null && EternalVow.isLinkedHiddenPersonality(intent.personality())
                    && !linkedPrerequisitesPresent()) {
                reason = CarryVowPackets.REASON_MISSING_MOD;
                missing = missingLinkedModNames();
            }
        }
        CarryVowPackets.sendToPlayer(player, new CarryVowPackets.CarryVowStatus(reason, missing));
    }

    public static void sendCompanionRecord(Player player, LivingEntity maid) {
        if (!(player instanceof ServerPlayer serverPlayer) || maid == null) {
            return;
        }
        if (maid.level().isClientSide()) {
            return;
        }
        // A maid is only exported when it has both a dossier id and a binding token; otherwise
        // nothing is sent.
        String dossierId = EternalVowDossier.getDossierId(maid);
        if (dossierId.isEmpty()) {
            return;
        }
        String token = EternalVow.getBindingToken(maid);
        if (token.isEmpty()) {
            return;
        }
        // A maid without the personality capability is reported with personality 0.
        int personality = PersonalityCapabilities.of(maid)
                .map(IPersonalityData::getFirstRoll)
                .orElse(0);
        String customName = maid.getCustomName() == null
                ? "" : maid.getCustomName().getString();
        String modelId = maid instanceof EntityMaid tlm ? tlm.getModelId() : "";
        // The binding time is the moment the record is sent, as an ISO-8601 instant string.
        String boundAt = Instant.now().toString();
        CarryVowPackets.sendToPlayer(serverPlayer, new CarryVowPackets.CompanionRecord(
                dossierId, token, customName, personality, modelId, boundAt));
    }

    /**
     * Checks run in order, and any failure returns false before the maid is touched. Only once
     * every check passes are the name, rolls, model, stats and vow data written, and the intent is
     * consumed.
     */
    public static boolean tryImport(Entity maid, ServerLevel level) {
        if (maid == null || level == null || level.isClientSide()) {
            return false;
        }
        if (!(maid instanceof LivingEntity living)) {
            return false;
        }
        if (!acceptCarriedVowMaid()) {
            return false;
        }
        MinecraftServer server = level.getServer();
        if (server == null) {
            return false;
        }
        // The intent is looked up by the maid's owner, not by whoever is nearby.
        UUID owner = PersonalityLogic.ownerUuid(maid);
        if (owner == null) {
            return false;
        }
        VowCompanionEntry intent = INTENTS.get(owner);
        if (intent == null || !intent.usable()) {
            return false;
        }

        IPersonalityData data = PersonalityCapabilities.of(maid).orElse(null);
        if (data == null) {
            return false;
        }

        // Only a fresh maid qualifies: if both rolls are already non-negative, its personality is
        // decided and it is left alone.
        if (data.getFirstRoll() >= 0 && data.getSecondRoll() >= 0) {
            return false;
        }
        if (EternalVow.isBound(maid)) {
            return false;
        }

        if (EternalVow.vowDataBelongsToOtherMod(maid.getPersistentData())) {
            LOGGER.info("[TLMP carry] 拒绝导入誓约女仆（玩家 {}）：这只女仆身上带着别的模组的誓约数据", owner);
            return false;
        }

        if (EternalVow.isLinkedHiddenPersonality(intent.personality()) && !linkedPrerequisitesPresent()) {
            LOGGER.info("[TLMP carry] 拒绝导入誓约女仆（玩家 {}）：性格 {} 是联动性格，缺前置 {}",
                    owner, intent.personality(), missingLinkedModNames());
            return false;
        }
        // The owner must be online, because the vow is marked on the player and the quota check
        // needs the ServerPlayer.
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player == null) {
            return false;
        }
        if (hasVowMaidInThisWorld(server, player)) {
            LOGGER.info("[TLMP carry] 拒绝导入誓约女仆（玩家 {}）：他本世界的誓约名额已被占用",
                    owner);
            return false;
        }

        // An empty name or model id in the intent keeps the maid's existing one.
        if (!intent.safeCustomName().isEmpty()) {
            living.setCustomName(Component.literal(intent.safeCustomName()));
        }
        // The second roll is set to 0, so both rolls become non-negative and a later tryImport on
        // this maid stops at the check above.
        data.setRolls(intent.personality(), 0);
        if (living instanceof EntityMaid tlm && !intent.safeModelId().isEmpty()) {
            tlm.setModelId(intent.safeModelId());
        }
        // Syncs after the name, rolls and model have changed, so clients tracking the maid see the
        // imported identity.
        TouhouLittleMaidPersonality.syncToTracking(living);

        PersonalityLogic.adjustFavorability(living, VOW_FAVORABILITY);
        MaidStats stats = MaidStatsStore.get(living);
        stats.applyPreset(VOW_CLOSENESS, VOW_MOOD, VOW_RESENTMENT,
                VOW_LOYALTY, VOW_OBSESSION, 0);
        MaidStatsStore.save(living, stats);

        // If the vow segment cannot be written, the method returns false. The name, rolls, model,
        // favorability and stats set above stay on the maid, and the intent stays pending.
        if (!EternalVow.importVowData(living.getPersistentData(),
                EternalVow.minimalVowSegment(owner, intent.personality(),
                        intent.token(), intent.dossierId()))) {
            LOGGER.warn("[TLMP carry] 誓约段写回失败（玩家 {}，档案 {}）⇒ 本次导入放弃",
                    owner, intent.dossierId());
            return false;
        }

        String name = living.getCustomName() == null ? "" : living.getCustomName().getString();
        // The dossier, the UUID file and the owner's vow mark are written only after the vow
        // segment has been stored.
        EternalVowDossier.record(server, intent.dossierId(), owner, living.getUUID(), name);
        VowUuidFile.record(server, owner, living.getUUID());
        EternalVow.markOwnerVowed(player, living.getUUID(), intent.token());
        EternalVow.applyVowModifiers(living);
        EternalVowSnapshot.capture(living);

        // The linked gift goes to the main hand if it is empty, otherwise to the off hand. If both
        // hands are full, no gift is given.
        ItemStack gift = StructureMaidPresets.linkedHandItemFor(intent.personality());
        if (!gift.isEmpty()) {
            if (living.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()) {
                living.setItemSlot(EquipmentSlot.MAINHAND, gift);
            } else if (living.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty()) {
                living.setItemSlot(EquipmentSlot.OFFHAND, gift);
            }
        }

        // Consuming the intent means one intent imports at most one maid.
        INTENTS.remove(owner);

        LOGGER.info("[TLMP carry] 已用随身档案 {} 替换玩家 {} 的初始魂符女仆（性格 {}，模型 {}）",
                intent.dossierId(), owner, intent.personality(), intent.safeModelId());
        return true;
    }

    /**
     * If reading the config value throws, this defaults to true, the opposite of
     * AltarSummonWatch.enabled.
     */
    public static boolean acceptCarriedVowMaid() {
        try {
            return PersonalityConfig.ACCEPT_CARRIED_VOW_MAID.get();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * A null player counts as already vowed, which blocks both the status and the import. A vow is
     * found from any of three sources: the player's own vow, the ledger entry, or a dossier id
     * recorded for the player.
     */
    private static boolean hasVowMaidInThisWorld(MinecraftServer server, ServerPlayer player) {
        if (player == null) {
            return true;
        }
        if (EternalVow.hasVow(player)) {
            return true;
        }
        EternalVowLedger ledger = EternalVowLedger.get(server);
        if (ledger != null && ledger.hasVow(player.getUUID())) {
            return true;
        }
        return server != null
                && !EternalVowDossier.dossierIdsOf(server, player.getUUID()).isEmpty();
    }

    /**
     * Both mods must be loaded; either one alone is not enough.
     */
    public static boolean linkedPrerequisitesPresent() {
        return ModList.get().isLoaded("touhou_little_maid_spell")
                && ModList.get().isLoaded(IRONS_MOD_ID);
    }

    /**
     * With only the spell mod missing, this returns just its display name. With both missing, it
     * returns the two names joined by ", ".
     */
    private static String missingLinkedModNames() {
        List<String> missing = new ArrayList<>();
        if (!ModList.get().isLoaded("touhou_little_maid_spell")) {
            missing.add(displayName("touhou_little_maid_spell"));
        }
        if (!ModList.get().isLoaded(IRONS_MOD_ID)) {
            missing.add(displayName(IRONS_MOD_ID));
        }
        return String.join(", ", missing);
    }

    /**
     * Falls back to the raw mod id when the mod is not loaded or its display name is null or
     * blank.
     */
    private static String displayName(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(container -> {
                    String name = container.getModInfo().getDisplayName();
                    return name == null || name.isBlank() ? modId : name;
                })
                .orElse(modId);
    }
}
