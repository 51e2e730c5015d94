/*
 * Records once per save that old-scheme personality data was found, and sends each player a
 * four-line backup notice. Detection code calls noteLegacyRollData. If no server is running yet, a
 * pending flag defers the work to ServerStartedEvent or the next player login. latch writes the
 * flag into the overworld's saved data. Only on the first write does it log a warning and notify
 * the players who are online. Players who join later are notified from the login handler while the
 * save flag is set. The two static fields are per-process state and are cleared when the server
 * stops.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 旧版本（旧编号方案）存档提示：本版本起不再自动换算性格编号。
 * 检测到旧版性格数据后向在线玩家发一次性备份提示。
 *
 * <p>检测结论锁存在存档级数据里，每位玩家只提示一次。
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class LegacyRollWarning {

    /** 玩家持久数据里的「已提示过」标记。 */
    private static final String KEY_NOTIFIED = "LegacyRollNoticeShown";
    /** 主世界 SavedData 的 id；存档级。 */
    private static final String DATA_NAME = "touhou_little_maid_personality_legacy_roll_scan";
    /** SavedData 内部 tag key；和 {@link #KEY_NOTIFIED} 分开存。 */
    private static final String TAG_DETECTED = "LegacyRollDetected";

    /**
     * notifyOnce sends these in this order, each as its own chat line.
     */
    private static final String LANG_TITLE = "message.touhou_little_maid_personality.legacy_roll.title";
    private static final String LANG_DETAIL = "message.touhou_little_maid_personality.legacy_roll.detail";
    private static final String LANG_BACKUP = "message.touhou_little_maid_personality.legacy_roll.backup";
    private static final String LANG_CONTINUE = "message.touhou_little_maid_personality.legacy_roll.continue";

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyRollWarning.class);

    /** 检测时服务端尚未就绪，待服务端启动或玩家登录时再锁存。 */
    private static boolean pendingDetection;
    /** 本次运行是否已锁存过结论，用于收掉重复调用。 */
    private static boolean detectedCache;

    private LegacyRollWarning() {
    }

    /**
     * 发现旧版性格数据时调用；本次运行内只在首次生效。
     */
    public static void noteLegacyRollData() {
        // Set after every latch, even one that found the save already flagged, so later calls in
        // this run skip the saved-data lookup.
        if (detectedCache) {
            return;
        }
        // Null when no server is running.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            // 服务端还没建立，先标待办，等服务端启动或玩家登录时再锁存。
            pendingDetection = true;
            return;
        }
        latch(server);
    }

    /** 写入档案级数据并广播提示；仅首次生效。 */
    private static void latch(MinecraftServer server) {
        // False when the save was flagged in an earlier run. In that case there is no log and no
        // broadcast, and players get the notice only through the login handler.
        if (markDetected(server)) {
            LOGGER.warn("[TLMP] 存档中检测到旧版本（旧编号方案）的女仆性格数据：本版本已不再自动换算性格编号，已向在线玩家发送一次备份提醒（检测依据＝存在 RollVersion 缺失或小于当前版本的性格附件）");
            notifyOnlinePlayers(server);
        }
        detectedCache = true;
    }

    /** 写入档案级检测标记；返回本次是否首次写入。 */
    private static boolean markDetected(MinecraftServer server) {
        Detected data = detectedData(server);
        if (data.detected) {
            return false;
        }
        data.detected = true;
        // Without setDirty the storage does not write the new flag, and the next run would detect
        // and broadcast again.
        data.setDirty();
        return true;
    }

    private static boolean isDetected(MinecraftServer server) {
        return detectedData(server).detected;
    }

    private static Detected detectedData(MinecraftServer server) {
        // Stored on the overworld, so there is one instance per save. computeIfAbsent loads it
        // from disk or creates a new one with detected false, and load ignores the registry
        // provider.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Detected::new, (tag, provider) -> Detected.load(tag)),
                DATA_NAME);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!pendingDetection) {
            return;
        }
        // Cleared before latch so the deferred detection runs only once.
        pendingDetection = false;
        // 补上服务端就绪前记下的待办检测。
        latch(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Reset so that a server started later in the same process checks its own save afresh.
        pendingDetection = false;
        detectedCache = false;
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        // 若还有待办检测，在这里锁存。
        if (pendingDetection) {
            // Cleared first so a detection deferred from before startup is latched once, by
            // whichever runs first: this handler or onServerStarted.
            pendingDetection = false;
            latch(server);
        }
        // Players in a save without the flag get nothing. In a flagged save, each player is
        // notified at most once, by notifyOnce.
        if (!isDetected(server)) {
            return;
        }
        notifyOnce(player);
    }

    private static void notifyOnlinePlayers(MinecraftServer server) {
        // Reaches only the players online at detection time; others are covered on login.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            notifyOnce(player);
        }
    }

    private static void notifyOnce(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (TlmpTags.getBoolean(data, KEY_NOTIFIED)) {
            return;
        }
        // The flag is set before sending and lives in the player's persistent data, so a player in
        // a flagged save sees the notice once across logins.
        TlmpTags.putBoolean(data, KEY_NOTIFIED, true);

        player.sendSystemMessage(Component.translatable(LANG_TITLE)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.translatable(LANG_DETAIL)
                .withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(Component.translatable(LANG_BACKUP)
                .withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.translatable(LANG_CONTINUE)
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Saved data that holds only the detected flag, under TAG_DETECTED.
     */
    private static final class Detected extends SavedData {
        private boolean detected;

        static Detected load(CompoundTag tag) {
            Detected data = new Detected();
            // A missing key reads as false, the same as a new save.
            data.detected = tag.getBoolean(TAG_DETECTED);
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean(TAG_DETECTED, detected);
            return tag;
        }

    }
}
