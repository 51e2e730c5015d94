/*
 * Runs a challenge-response identity check during the login configuration phase. For each eligible
 * connection, a task sends a random nonce with the player's UUID and the ledger's server id, and
 * records it in PENDING under the nonce's Base64 text. The client's answer reaches handleAnswer,
 * which consumes that entry and checks the connection, age, public key and signature. It then
 * compares the key with the ledger, registering it on first use when allowed. Success calls
 * MaidIdentity.markVerified; every failure only logs or returns, so a login is never refused here.
 */
package cn.ixvemex.touhou_little_maid_personality.identity;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;

import com.mojang.logging.LogUtils;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public final class IdentityHandshake {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A 32-byte nonce becomes a 44-character Base64 map key.
     */
    private static final int NONCE_BYTES = 32;
    /**
     * Ten minutes, that is 600000 ms, applied both when pruning and when checking an answer.
     */
    private static final long CHALLENGE_TTL_MILLIS = 10L * 60_000L;

    /**
     * The same type must be returned by the task and passed to finishCurrentTask, or the
     * configuration phase would not see the task as finished.
     */
    public static final ConfigurationTask.Type TASK_TYPE = new ConfigurationTask.Type(
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "identity_handshake")
    );

    /**
     * Shared between the configuration task that fills it and the answer handler that drains it.
     */
    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

    /**
     * Holds the server's own copy of everything the signature must cover, plus the connection the
     * challenge went out on.
     */
    private record Pending(UUID playerId,
                           String playerName,
                           String serverId,
                           byte[] nonce,
                           Connection connection,
                           long issuedAtMillis) {
    }

    private IdentityHandshake() {
    }

    /**
     * Schedules the challenge only when the listener has the challenge channel and its owner
     * profile has an id. Every other case, including any exception, leaves the login without the
     * task.
     */
    public static void onRegisterConfigurationTasks(RegisterConfigurationTasksEvent event) {
        try {
            ServerConfigurationPacketListener listener = event.getListener();
            if (listener == null) {
                return;
            }

            if (!listener.hasChannel(IdentityPackets.CHALLENGE_TYPE)) {
                return;
            }

            if (!(listener instanceof ServerConfigurationPacketListenerImpl impl)) {
                return;
            }

            UUID playerId = impl.getOwner() == null ? null : impl.getOwner().getId();
            if (playerId == null) {
                return;
            }
            // A null name becomes an empty string; it is used only in log messages.
            String playerName = impl.getOwner().getName() == null ? "" : impl.getOwner().getName();

            event.register(new IdentityChallengeTask(listener, playerId, playerName));
        } catch (Throwable t) {
            LOGGER.warn("[TLMP identity] failed to schedule the identity challenge: {}", t.toString());
        }
    }

    /**
     * Finishes itself in its finally block right after sending, without waiting for the reply. The
     * answer is therefore checked later, outside the configuration task.
     */
    private record IdentityChallengeTask(ServerConfigurationPacketListener listener,
                                         UUID playerId,
                                         String playerName) implements ICustomConfigurationTask {

        @Override
        public ConfigurationTask.Type type() {
            return TASK_TYPE;
        }

        @Override
        public void run(Consumer<CustomPacketPayload> sender) {
            try {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                IdentityLedger ledger = IdentityLedger.get(server);
                // Without a ledger no challenge is recorded or sent, so no answer can match later.
                if (ledger == null) {
                    LOGGER.warn("[TLMP identity] identity ledger is unavailable; skipping the challenge for {} "
                            + "(the player will be treated as unverified, but is never blocked).", playerName);
                    return;
                }
                // On first use this can create and persist a new server id.
                String serverId = ledger.serverId();

                byte[] nonce = new byte[NONCE_BYTES];
                RANDOM.nextBytes(nonce);

                // Pruning before each insert keeps challenges that were never answered from piling
                // up.
                pruneExpired(System.currentTimeMillis());
                // Keyed by a String because byte arrays compare by identity and would never match
                // the nonce decoded from the answer.
                PENDING.put(nonceKey(nonce), new Pending(
                        playerId, playerName, serverId, nonce, listener.getConnection(), System.currentTimeMillis()));

                sender.accept(new IdentityPackets.Challenge(playerId, serverId, nonce));
            } catch (Throwable t) {
                LOGGER.warn("[TLMP identity] failed to send the identity challenge to {}: {}",
                        playerName, t.toString());
            } finally {
                // The login must never stall on this task, whatever happened above.
                try {
                    listener.finishCurrentTask(TASK_TYPE);
                } catch (Throwable t) {
                    LOGGER.warn("[TLMP identity] failed to finish the identity configuration task: {}", t.toString());
                }
            }
        }
    }

    /**
     * Checks run in order: input bounds, pending lookup, same connection, age, key decoding,
     * signature, then ledger comparison. Only the last step can mark the player verified.
     */
    public static void handleAnswer(Connection connection, IdentityPackets.Answer message) {
        if (connection == null || message == null) {
            return;
        }
        byte[] nonce = message.nonce();
        // Bounds the input before it is Base64-encoded for the lookup.
        if (nonce == null || nonce.length == 0 || nonce.length > 256) {
            return;
        }

        // Removed before any other check, so each nonce is consumed by its first answer even when
        // that answer then fails.
        Pending pending = PENDING.remove(nonceKey(nonce));
        if (pending == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // A reference comparison: the answer must come over the very connection object the
        // challenge was sent on.
        if (pending.connection() != connection) {
            LOGGER.warn("[TLMP identity] challenge for {} was answered over a different connection; ignored.", pending.playerName());
            return;
        }
        // For example, a challenge issued at t and answered at t + 600001 ms is dropped.
        if (now - pending.issuedAtMillis() > CHALLENGE_TTL_MILLIS) {
            return;
        }

        String publicKeyBase64 = message.publicKey() == null ? "" : message.publicKey();
        PublicKey publicKey = IdentityCrypto.decodePublicKey(publicKeyBase64);
        if (publicKey == null) {
            LOGGER.warn("[TLMP identity] {} sent an unreadable public key; treated as unverified.", pending.playerName());
            return;
        }

        // Rebuilt from the server-held player id, server id and nonce, so the answer only supplies
        // the key and the signature.
        byte[] expected = IdentityCrypto.message(pending.playerId(), pending.serverId(), pending.nonce());
        if (!IdentityCrypto.verify(publicKey, expected, message.signature())) {
            LOGGER.warn("[TLMP identity] signature verification failed for {}; treated as unverified.", pending.playerName());
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        IdentityLedger ledger = IdentityLedger.get(server);
        if (ledger == null) {
            LOGGER.warn("[TLMP identity] identity ledger is unavailable; {} stays unverified this session.",
                    pending.playerName());
            return;
        }

        UUID playerId = pending.playerId();
        String registered = ledger.publicKeyOf(playerId);
        if (registered == null) {
            if (!tofuEnabled()) {
                LOGGER.warn("[TLMP identity] {} has no registered key and identityTofu is disabled; "
                        + "treated as unverified.", pending.playerName());
                return;
            }
            // Trust on first use: the first key presented becomes the registered one.
            if (ledger.register(playerId, publicKeyBase64, now) || publicKeyBase64.equals(ledger.publicKeyOf(playerId))) {
                MaidIdentity.markVerified(playerId);
                LOGGER.info("[TLMP identity] registered the public key of {} (TOFU, fingerprint {}).",
                        pending.playerName(), IdentityCrypto.fingerprint(publicKeyBase64));
            }
            return;
        }

        // Compared as exact Base64 strings.
        if (registered.equals(publicKeyBase64)) {
            MaidIdentity.markVerified(playerId);
        } else {
            LOGGER.warn("[TLMP identity] public key mismatch for {} (registered fingerprint {}, presented {}); "
                            + "treated as UNVERIFIED (the maid will not accept him as her owner under strict policy).",
                    pending.playerName(), IdentityCrypto.fingerprint(registered),
                    IdentityCrypto.fingerprint(publicKeyBase64));
        }
    }

    public static void onRegistrationReset(UUID playerId) {
        MaidIdentity.clearVerified(playerId);
    }

    public static void clearAll() {
        PENDING.clear();
        MaidIdentity.clearAllVerified();
    }

    public static void onPlayerLogout(ServerPlayer player) {
        if (player != null) {
            MaidIdentity.clearVerified(player.getUUID());
        }
    }

    /**
     * Standard Base64 with padding, matching the key built when the challenge is stored.
     */
    private static String nonceKey(byte[] nonce) {
        return Base64.getEncoder().encodeToString(nonce);
    }

    /**
     * Uses the same age rule as handleAnswer, so anything removed here would have been rejected
     * anyway.
     */
    private static void pruneExpired(long now) {
        PENDING.entrySet().removeIf(entry -> now - entry.getValue().issuedAtMillis() > CHALLENGE_TTL_MILLIS);
    }

    /**
     * If the config value cannot be read, trust on first use stays enabled.
     */
    private static boolean tofuEnabled() {
        try {
            return PersonalityConfig.IDENTITY_TOFU.get();
        } catch (Throwable t) {
            return true;
        }
    }
}
