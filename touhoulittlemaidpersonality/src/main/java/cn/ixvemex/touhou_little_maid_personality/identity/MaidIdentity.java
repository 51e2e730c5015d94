package cn.ixvemex.touhou_little_maid_personality.identity;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Centralised maid-ownership gate.
 *
 * <p>Ownership is a UUID comparison against the maid's recorded owner. When
 * {@link PersonalityConfig#IDENTITY_POLICY} is {@code STRICT}, the owner must additionally
 * be in the per-session {@link #VERIFIED} set.
 */
public final class MaidIdentity {
    /** Per-session set of verified player UUIDs, consulted only under the strict policy. */
    private static final Set<UUID> VERIFIED = ConcurrentHashMap.newKeySet();

    private MaidIdentity() {
    }

    /**
     * Whether the configured policy requires verification on top of UUID ownership.
     * Read live from {@link PersonalityConfig#IDENTITY_POLICY}. Never throws;
     * returns {@code false} on any failure.
     */
    public static boolean verificationRequired() {
        try {
            return PersonalityConfig.IDENTITY_POLICY.get()
                    == PersonalityConfig.IdentityPolicy.STRICT;
        } catch (Throwable ignored) {
            // Any failure reading the config, for example before it loads, falls back to the
            // non-strict policy.
            return false;
        }
    }

    /**
     * Whether {@code player} owns {@code maid}. See {@link #isOwnerOfRecord}.
     */
    public static boolean isOwner(Entity maid, Entity player) {
        if (maid == null) {
            return false;
        }
        return isOwnerOfRecord(PersonalityLogic.ownerUuid(maid), player);
    }

    /**
     * Variant of {@link #isOwner} that takes the recorded owner UUID directly instead of a
     * live entity. Under a strict identity policy the owner must also be in {@link #VERIFIED}.
     *
     * @param recordedOwner the recorded owner UUID (may be {@code null})
     * @param player        the player to test ownership against (may be {@code null})
     * @return {@code true} iff {@code player} is a player whose UUID equals {@code recordedOwner}
     *         and who passes the policy check
     */
    public static boolean isOwnerOfRecord(UUID recordedOwner, Entity player) {
        // A null owner, a null player or a non-player entity is never an owner.
        if (recordedOwner == null || !(player instanceof Player p)) {
            return false;
        }
        if (!recordedOwner.equals(p.getUUID())) {
            return false;
        }
        // verificationRequired is read on every call, so a policy change takes effect immediately;
        // if reading the policy fails, only the UUID match is required.
        return !verificationRequired() || isVerified(p.getUUID());
    }

    /** Whether {@code playerId} is currently in the verified set. */
    public static boolean isVerified(UUID playerId) {
        return playerId != null && VERIFIED.contains(playerId);
    }

    /** Add {@code playerId} to the verified set. */
    public static void markVerified(UUID playerId) {
        if (playerId != null) {
            VERIFIED.add(playerId);
        }
    }

    /** Remove {@code playerId} from the verified set. */
    public static void clearVerified(UUID playerId) {
        if (playerId != null) {
            VERIFIED.remove(playerId);
        }
    }

    /** Clear the whole verified set. */
    public static void clearAllVerified() {
        // Revokes verification for every player at once; under STRICT, ownership checks then fail
        // until players are marked again.
        VERIFIED.clear();
    }
}
