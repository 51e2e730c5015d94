/*
 * Checks two guards that act on maid behaviour each tick. One sets a following maid's roaming
 * circle around her own position. The other keeps a sleeping maid of one personality resting at
 * night. Each guard's effect is read after a single tick of a started game.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.schedule.Activity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaidBehaviourGuardsTest extends StartedGame {
    @Test
    void aFollowingMaidRoamsAroundHerselfWithinTheConfiguredDistance() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid follower = spawnMaid(owner, 10, 64, 20);
        EntityMaid keeper = spawnMaid(owner, 0, 64, 0);
        keeper.setHomeModeEnable(true);
        // With a return distance of 30, the radius after one tick is 32, so the guard uses the
        // configured value plus 2. The value 14 is written back afterwards.
        PersonalityConfig.MAID_RETURN_DISTANCE.set(30);
        try {
            game.tick(1);
        } finally {
            PersonalityConfig.MAID_RETURN_DISTANCE.set(14);
        }
        // The follower's circle is centred on her own spawn spot (10, 64, 20). The keeper in home
        // mode is left at -1, so the guard skips her.
        assertEquals(new BlockPos(10, 64, 20), follower.getRestrictCenter());
        assertEquals(32.0F, follower.getRestrictRadius());
        assertEquals(-1.0F, keeper.getRestrictRadius(), "a maid in home mode keeps her home");
    }

    @Test
    void aLonelyMaidSleepingInHerBedAtNightKeepsResting() {
        EntityMaid lonely = spawnMaid(null, 0, 64, 0);
        // Roll 10 is the guarded personality in this test. The maid with roll 2, asleep five
        // blocks away, is the control case.
        PersonalityCapabilities.orNull(lonely).setRolls(10, 0);
        EntityMaid other = spawnMaid(null, 5, 64, 0);
        PersonalityCapabilities.orNull(other).setRolls(2, 0);
        lonely.startSleeping(new BlockPos(0, 64, 0));
        other.startSleeping(new BlockPos(5, 64, 0));

        game.tick(1);
        assertFalse(lonely.getBrain().isActive(Activity.REST), "by day the guard does nothing");
        // The first tick runs at the start-up time and shows the guard idle. Day time 14000 is
        // then used as night.
        level.setDayTime(14_000L);
        game.tick(1);
        assertTrue(lonely.getBrain().isActive(Activity.REST));
        assertFalse(other.getBrain().isActive(Activity.REST), "only the lonely personality is guarded");
    }
}
