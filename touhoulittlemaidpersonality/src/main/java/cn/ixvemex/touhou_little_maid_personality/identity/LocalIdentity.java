package cn.ixvemex.touhou_little_maid_personality.identity;

import cn.ixvemex.touhou_little_maid_personality.LocalDataPaths;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * A single, globally-shared local identity for this installation: one Ed25519 key pair used for signing.
 *
 * <h2>Storage</h2>
 * <ul>
 *   <li>Location  {@code identity.json} under {@link LocalDataPaths#gameRoot()}.
 *   <li>Legacy location  {@code <user.home>/.tlmp/identity/identity.json} — read-only fallback so an
 *       existing install keeps the same keys. It is <b>not</b> migrated or regenerated here.
 * </ul>
 *
 * <h2>File format</h2>
 * <pre>{@code {"schemaVersion":1,"algorithm":"Ed25519","publicKey":"...","privateKey":"...",
 *   "createdAt":"...","protected":false}}</pre>
 *
 * <h2>Lifecycle</h2>
 * Loaded lazily and thread-safely ({@link #ensureLoaded()} is the single entry point). Resolution is:
 * <ol>
 *   <li><b>identityFile()</b> — read, tolerating a leading UTF-8 BOM;</li>
 *   <li><b>legacyIdentityFile()</b> — read if the primary file is missing or unusable;</li>
 *   <li>missing/corrupt &rarr; generate a fresh pair and atomically write the primary file;</li>
 *   <li>write failure or no location available &rarr; in-memory identity (logged, never fatal).</li>
 * </ol>
 * After loading, the key pair is <b>self-tested</b> (sign + verify a fixed payload); an inconsistent
 * key pair is skipped. All failures degrade gracefully — signing yields an empty signature.
 *
 * <h2>Protected keys</h2>
 * This build has no key-protection layer. If the file sets {@code "protected":true}, a temporary
 * in-memory key pair is used and the file is not modified.
 */
public final class LocalIdentity {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final int SCHEMA_VERSION = 1;

    private static final String DIR_NAME = ".tlmp";
    private static final String SUB_DIR_NAME = "identity";
    private static final String FILE_NAME = "identity.json";

    /** Fixed self-test payload; signing + verifying it proves the loaded key pair is consistent. */
    private static final byte[] SELF_TEST = "TLMP-IDENTITY-SELFTEST".getBytes(StandardCharsets.UTF_8);

    /** Lazily-initialised singleton. {@code null} until {@link #ensureLoaded()} resolves it. */
    private static volatile LocalIdentity instance;

    private final String publicKeyBase64;
    private final PrivateKey privateKey;
    private final String createdAt;
    private final boolean protectedFlag;
    /** {@code true} when the key pair is persisted to disk; {@code false} for in-memory/protected. */
    private final boolean persistable;

    private LocalIdentity(String publicKeyBase64,
                          PrivateKey privateKey,
                          String createdAt,
                          boolean protectedFlag,
                          boolean persistable) {
        this.publicKeyBase64 = publicKeyBase64;
        this.privateKey = privateKey;
        this.createdAt = createdAt;
        this.protectedFlag = protectedFlag;
        this.persistable = persistable;
    }

    // ---- public API ----

    /**
     * Load the local identity if it has not been loaded yet, otherwise return the cached instance.
     * Safe to call repeatedly and from any thread.
     *
     * @return the loaded (or in-memory fallback) local identity
     */
    public static LocalIdentity ensureLoaded() {
        // Read the volatile field once into a local so the fast path does a single volatile read;
        // a non-null value is final and is returned without locking.
        LocalIdentity local = instance;
        if (local != null) {
            return local;
        }
        synchronized (LocalIdentity.class) {
            // Re-checked under the class lock so two threads that both saw null on the fast path
            // run loadOrGenerate at most once.
            if (instance == null) {
                instance = loadOrGenerate();
            }
            return instance;
        }
    }

    // ---- loading ----

    private static LocalIdentity loadOrGenerate() {
        // Prefer the primary identity, falling back to the legacy ~/.tlmp location for an existing
        // install. The legacy file is read-only: it is never migrated or overwritten here.
        Path primary = identityFile();
        Path legacy = legacyIdentityFile();
        // When both locations resolve to the same file (for example, data kept in the user home),
        // it is tried only once, so one unusable file logs only one warning.
        List<Path> candidates = LocalDataPaths.samePath(primary, legacy)
                ? Collections.singletonList(primary)
                : Arrays.asList(primary, legacy);
        for (Path candidate : candidates) {
            // A null legacy path (no user home) or a missing file is skipped silently; only a file
            // that exists but fails to load is logged as unusable.
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            LocalIdentity loaded = tryRead(candidate);
            if (loaded != null) {
                if (!LocalDataPaths.samePath(candidate, primary)) {
                    LOGGER.info("[TLMP identity] using the existing identity at the legacy location {} "
                            + "(nothing at {} yet). The file is left where it is and is not regenerated.",
                            candidate, primary);
                }
                return loaded;
            }
            LOGGER.warn("[TLMP identity] {} is unusable; falling back to the next candidate location (if any).",
                    candidate);
        }
        // Reached when no candidate loaded; the new pair always goes to the primary path, so an
        // unusable legacy file is never overwritten.
        return generateAndWrite(primary);
    }

    /**
     * The primary identity location: {@code identity.json} under {@link LocalDataPaths#gameRoot()}.
     * Falls back to the legacy user-home location when data is kept in the user home or the game
     * directory is unavailable.
     */
    public static Path identityFile() {
        // When data lives in the user home, the primary and legacy paths are the same file, which
        // is why loadOrGenerate collapses them to a single candidate.
        if (LocalDataPaths.isUserHomeLocation()) {
            return legacyIdentityFile();
        }
        Path game = LocalDataPaths.gameRoot();
        if (game == null) {
            LOGGER.warn("[TLMP identity] the game directory is unavailable; the identity will be written to the legacy user-home location instead.");
            return legacyIdentityFile();
        }
        return game.resolve(FILE_NAME);
    }

    /** The legacy {@code <user.home>/.tlmp/identity/identity.json} location, or {@code null} without a user home. */
    public static Path legacyIdentityFile() {
        Path home = LocalDataPaths.userHome();
        if (home == null) {
            return null;
        }
        return home.resolve(DIR_NAME).resolve(SUB_DIR_NAME).resolve(FILE_NAME);
    }

    /**
     * Try to read and validate an existing identity file. Returns {@code null} (without throwing)
     * when the file is corrupt, of an unsupported schema/algorithm, or fails the key-pair self-test.
     * A file marked protected yields a temporary in-memory identity instead.
     */
    private static LocalIdentity tryRead(Path file) {
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // A BOM left in front of the text would make the JSON parse fail and the file be
            // treated as corrupt.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1); // tolerate a leading UTF-8 BOM
            }
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // Missing fields default to 0 or "", so a file without schemaVersion or algorithm
            // fails the check below instead of throwing.
            int schema = json.has("schemaVersion") ? json.get("schemaVersion").getAsInt() : 0;
            String algorithm = json.has("algorithm") ? json.get("algorithm").getAsString() : "";
            String publicKey = json.has("publicKey") ? json.get("publicKey").getAsString() : "";
            String privateKey = json.has("privateKey") ? json.get("privateKey").getAsString() : "";
            String createdAt = json.has("createdAt") ? json.get("createdAt").getAsString() : "";
            boolean protectedFlag = json.has("protected") && json.get("protected").getAsBoolean();

            // Checked before schema and key validation, so a protected file yields a temporary
            // identity even if its other fields are invalid, and it is never rewritten because
            // tryRead does not write.
            if (protectedFlag) {
                LOGGER.warn("[TLMP identity] {} is marked protected=true, but this build has no key-protection "
                        + "layer. A temporary in-memory key pair will be used and the file will NOT be modified.", file);
                return generateInMemory(false);
            }

            if (schema != SCHEMA_VERSION || !"Ed25519".equals(algorithm)) {
                LOGGER.warn("[TLMP identity] {} has unsupported schemaVersion={} / algorithm='{}'; skipping it.",
                        file, schema, algorithm);
                return null;
            }

            PrivateKey sk = IdentityCrypto.decodePrivateKey(privateKey);
            PublicKey pk = IdentityCrypto.decodePublicKey(publicKey);
            if (sk == null || pk == null) {
                LOGGER.warn("[TLMP identity] {} contains an unreadable key pair; skipping it.", file);
                return null;
            }
            // Signing and then verifying the fixed payload rejects a file whose public and private
            // keys decode correctly but do not belong together.
            if (!IdentityCrypto.verify(pk, SELF_TEST, IdentityCrypto.sign(sk, SELF_TEST))) {
                LOGGER.warn("[TLMP identity] {} key pair is inconsistent; skipping it.", file);
                return null;
            }
            // A blank or missing createdAt is replaced with the load time; the file itself is not
            // updated.
            return new LocalIdentity(publicKey, sk, createdAt == null || createdAt.isBlank() ? nowIso() : createdAt,
                    false, true);
        } catch (Throwable t) {
            LOGGER.warn("[TLMP identity] failed to read {}: {}", file, t.toString());
            return null;
        }
    }

    /** Generate a fresh Ed25519 key pair and atomically persist it under {@code file}. Never throws. */
    private static LocalIdentity generateAndWrite(Path file) {
        // The pair is generated before any I/O, so a usable identity exists even when the write
        // below fails.
        LocalIdentity fresh = generateInMemory(true);
        if (file == null) {
            LOGGER.warn("[TLMP identity] neither the game directory nor user.home is available; the identity exists only in memory for this session and will not be persisted.");
            return fresh;
        }
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            JsonObject json = new JsonObject();
            json.addProperty("schemaVersion", SCHEMA_VERSION);
            json.addProperty("algorithm", "Ed25519");
            json.addProperty("publicKey", fresh.publicKeyBase64);
            json.addProperty("privateKey", IdentityCrypto.encodePrivateKey(fresh.privateKey));
            json.addProperty("createdAt", fresh.createdAt);
            json.addProperty("protected", false);
            writeAtomically(file, GSON.toJson(json) + System.lineSeparator());
            LOGGER.info("[TLMP identity] generated a new local identity at {}", file);
            return fresh;
        } catch (Throwable t) {
            LOGGER.warn("[TLMP identity] failed to write {}: {} (identity kept in memory only)", file, t.toString());
            // Marked as non-persistable; the key pair itself is still usable.
            return new LocalIdentity(fresh.publicKeyBase64, fresh.privateKey, fresh.createdAt, false, false);
        }
    }

    /** Generate a brand-new key pair in memory (no I/O). May return an unusable instance if Ed25519 is missing. */
    private static LocalIdentity generateInMemory(boolean persistable) {
        try {
            KeyPair kp = IdentityCrypto.generateKeyPair();
            return new LocalIdentity(IdentityCrypto.encodePublicKey(kp.getPublic()), kp.getPrivate(),
                    nowIso(), false, persistable);
        } catch (Throwable t) {
            LOGGER.error("[TLMP identity] Ed25519 is unavailable in this JVM: {}", t.toString());
            // An empty public key and a null private key make usable() return false, so sign()
            // returns empty arrays rather than throwing.
            return new LocalIdentity("", null, nowIso(), false, false);
        }
    }

    /** Write {@code text} to {@code file} atomically via a sibling temp file. */
    private static void writeAtomically(Path file, String text) throws Exception {
        // The temp name is fixed and sits next to the target, so the move stays within one
        // directory; a leftover .tmp from an interrupted run is overwritten by the next write.
        Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback for filesystems without atomic rename; the replace still happens, but a
            // crash mid-move could leave a partial file.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String nowIso() {
        return OffsetDateTime.now(ZoneOffset.UTC).toString();
    }

    // ---- accessors / signing ----

    /** The encoded local public key. */
    public String publicKeyBase64() {
        return publicKeyBase64;
    }

    /** {@code true} when a usable private key is present (so {@link #sign} can produce a signature). */
    public boolean usable() {
        // Both checks are needed: generateInMemory's failure path sets an empty public key and a
        // null private key.
        return privateKey != null && publicKeyBase64 != null && !publicKeyBase64.isEmpty();
    }

    /**
     * Sign {@code message} with the local private key. Never throws: it returns an empty array when
     * the key is unavailable or signing fails.
     *
     * @param message the bytes to sign
     * @return the Ed25519 signature, or an empty array on any failure
     */
    public byte[] sign(byte[] message) {
        if (!usable()) {
            return new byte[0];
        }
        try {
            return IdentityCrypto.sign(privateKey, message);
        } catch (Throwable t) {
            LOGGER.warn("[TLMP identity] signing failed: {}", t.toString());
            return new byte[0];
        }
    }

    /** Creation timestamp of the key pair (informational). */
    public String createdAt() {
        return createdAt;
    }

    /** Whether this identity is marked key-protected (always {@code false} in this build). */
    public boolean protectedFlag() {
        return protectedFlag;
    }

    /** Whether the key pair is persisted to disk ({@code false} for in-memory/protected fallback). */
    public boolean persistable() {
        return persistable;
    }

    @Override
    public String toString() {
        // Never include the private key; only a short public-key fingerprint.
        return "LocalIdentity[algorithm=Ed25519, fingerprint="
                + IdentityCrypto.fingerprint(publicKeyBase64) + ", createdAt=" + createdAt
                + ", protected=" + protectedFlag + "]";
    }
}
