/*
 * Remembers the latest server-side craft attempt so that a maid spawning right after it, close by,
 * can be recognised as summoned at the altar. noteCraftAttempt overwrites one static witness that
 * is shared by all levels and players. consumeAltarSummon checks that witness against the spawning
 * entity's dimension, the game time and the distance. It clears the witness on a match or when it
 * is stale.
 */
package cn.ixvemex.touhou_little_maid_personality.carry;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class AltarSummonWatch {
    /**
     * A witness noted at game time 100 still matches at tick 101, but at tick 102 the difference
     * of 2 exceeds this limit.
     */
    private static final long MAX_AGE_TICKS = 1L;

    /**
     * This is a squared block distance, so 8 blocks: an offset of (8,0,0) gives 64 and matches,
     * while (8,1,0) gives 65 and does not.
     */
    private static final double MAX_DISTANCE_SQR = 64.0D;

    private static Witness pending;

    private AltarSummonWatch() {
    }

    /**
     * If reading the config value throws, the feature counts as disabled.
     */
    public static boolean enabled() {
        try {
            return PersonalityConfig.ALTAR_SUMMON_NO_PERSONALITY.get();
        } catch (Throwable t) {
            return false;
        }
    }

    private record Witness(ResourceLocation dimension, BlockPos pos, long gameTime) {
    }

    public static void noteCraftAttempt(Level level, BlockPos pos) {
        if (level == null || pos == null || level.isClientSide()) {
            return;
        }
        // Replaces any earlier witness. immutable() keeps a mutable position that the caller
        // reuses from moving the stored spot.
        pending = new Witness(level.dimension().location(), pos.immutable(), level.getGameTime());
    }

    public static boolean consumeAltarSummon(ServerLevel level, Entity maid) {
        Witness witness = pending;
        if (witness == null || level == null || maid == null) {
            return false;
        }
        // A stale witness, or one from another dimension, is dropped so it cannot match later.
        if (level.getGameTime() - witness.gameTime() > MAX_AGE_TICKS
                || !level.dimension().location().equals(witness.dimension())) {
            pending = null;
            return false;
        }
        // A maid that is too far away leaves the witness in place, so a nearer entity inside the
        // one-tick window can still claim it.
        if (maid.blockPosition().distSqr(witness.pos()) > MAX_DISTANCE_SQR) {
            return false;
        }
        // Each witness is consumed at most once.
        pending = null;
        return true;
    }

    public static void clear() {
        pending = null;
    }
}
