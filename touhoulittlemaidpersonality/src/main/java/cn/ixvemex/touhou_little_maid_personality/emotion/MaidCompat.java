/*
 * Small helpers that check who owns a maid and whether the owner or other maids are around,
 * passing mostly to PersonalityLogic. Ownership uses the UUID from PersonalityLogic, and only when
 * that is null does isOwner fall back to a string stored in persistent data.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MaidCompat {
    private static final String KEY_OWNER_UUID = "OwnerUUID";

    private MaidCompat() {}

    public static boolean isMaid(LivingEntity entity) {
        return TouhouLittleMaidPersonality.isMaid(entity);
    }

    /**
     * False when there is no owner or the maid is not on a server level, so the unknown case never
     * counts as offline.
     */
    public static boolean ownerOffline(LivingEntity maid) {
        UUID owner = ownerUuid(maid);
        if (owner == null) {
            return false;
        }
        if (!(maid.level() instanceof ServerLevel level) || level.getServer() == null) {
            return false;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        return player == null || player.isRemoved();
    }

    /**
     * Personality 8 is tested here the same way personality 31 is tested elsewhere.
     */
    public static boolean isMasochist(LivingEntity entity) {
        return PersonalityLogic.hasPersonality(entity, 8);
    }

    public static UUID ownerUuid(LivingEntity maid) {
        return PersonalityLogic.ownerUuid(maid);
    }

    /**
     * Null for an unowned maid, or an owner who is not online or has been removed.
     */
    public static ServerPlayer ownerPlayer(LivingEntity maid, ServerLevel level) {
        UUID owner = ownerUuid(maid);
        if (owner == null) {
            return null;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        return player == null || player.isRemoved() ? null : player;
    }

    /**
     * Non-players are never owners; the OwnerUUID string is read only when no UUID comes back, and
     * an empty stored string matches no one.
     */
    public static boolean isOwner(LivingEntity maid, Entity attacker) {
        if (!(attacker instanceof Player player)) {
            return false;
        }
        UUID owner = ownerUuid(maid);
        if (owner != null) {
            return owner.equals(player.getUUID());
        }
        String stored = TlmpTags.getString(maid.getPersistentData(), KEY_OWNER_UUID);
        return !stored.isEmpty() && stored.equals(player.getUUID().toString());
    }

    /**
     * Searches by bounding box, so the range is a cube, and spectating owners do not count.
     */
    public static boolean hasOwnerNearby(LivingEntity maid, double radius) {
        UUID owner = ownerUuid(maid);
        if (owner == null) {
            return false;
        }
        return !maid.level().getEntitiesOfClass(Player.class, maid.getBoundingBox().inflate(radius),
                p -> p.getUUID().equals(owner) && !p.isSpectator()).isEmpty();
    }

    /**
     * Any other entity that isMaid accepts counts, whoever owns it.
     */
    public static boolean hasOtherMaidNearby(LivingEntity maid, double radius) {
        return !maid.level().getEntitiesOfClass(LivingEntity.class, maid.getBoundingBox().inflate(radius),
                e -> e != maid && isMaid(e)).isEmpty();
    }
}
