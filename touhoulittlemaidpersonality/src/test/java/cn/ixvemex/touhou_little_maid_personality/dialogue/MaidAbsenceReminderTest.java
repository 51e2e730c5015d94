/*
 * Checks the reminder a maid sends her owner when he stays far away. The owner gets one message
 * only after about an hour of absence, and only once per absence. Coming back near her resets the
 * count, and the maid's persistent flag MaidOwnerAwaySent goes back to 0.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaidAbsenceReminderTest extends StartedGame {
    private static final String MISS = "touhou_little_maid_personality.message.maid_miss";

    @Test
    void ownerAwayForAnHourIsMissedOnce() {
        ServerPlayer owner = game.login("Owner");
        // The owner stands 1000 blocks from the maid spawned at the origin, so the absence starts
        // at once.
        owner.setPos(1000, 64, 0);
        spawnMaid(owner, 0, 64, 0);
        // At 20 ticks per second, 72,000 ticks is exactly 60 minutes. No message yet, because the
        // timer starts only when the absence is first seen.
        game.tick(72_000);
        assertTrue(misses(owner).isEmpty(), "not yet an hour since the absence was first seen");
        // 100 more ticks cross the hour, and exactly one message arrives.
        game.tick(100);
        assertEquals(1, misses(owner).size());
        // Another 80,000 ticks, over an hour again, still give one message in total.
        game.tick(80_000);
        assertEquals(1, misses(owner).size(), "the reminder is sent once per absence");
    }

    @Test
    void ownerNearbyResetsTheAbsence() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(1000, 64, 0);
        EntityMaid maid = spawnMaid(owner, 0, 64, 0);
        game.tick(60_000);
        // Ten blocks away counts as nearby. 40 ticks are enough for the maid to notice and reset
        // her timer.
        owner.setPos(10, 64, 0);
        game.tick(40);
        owner.setPos(1000, 64, 0);
        // Two separate 60,000-tick absences each stay under the hour. With the reset between them,
        // no message is sent.
        game.tick(60_000);
        assertTrue(misses(owner).isEmpty());
        assertEquals(0, maid.getPersistentData().getInt("MaidOwnerAwaySent"));
    }

    /**
     * Filters the owner's shown messages by the reminder's translation key.
     */
    private static List<Component> misses(ServerPlayer owner) {
        return owner.shownMessages().stream().filter(c -> MISS.equals(c.key())).toList();
    }
}
