package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaidGoodTriggersTest extends StartedGame {
    @Test
    void goodEventsShareOneCooldown() {
        EntityMaid maid = spawnMaid(null, 0, 64, 0);
        assertTrue(MaidGoodTriggers.ready(maid, level));
        MaidGoodTriggers.start(maid, level);
        assertFalse(MaidGoodTriggers.ready(maid, level));
        // Ten ticks after start, remaining has dropped by exactly ten, so it counts down by one
        // per game tick.
        game.tick(10);
        assertEquals(MaidGoodTriggers.COOLDOWN_TICKS - 10, MaidGoodTriggers.remaining(maid, level));
        // This brings the elapsed time to COOLDOWN_TICKS + 10, past the end, and remaining then
        // reports 0 rather than a negative number.
        game.tick((int) MaidGoodTriggers.COOLDOWN_TICKS);
        assertTrue(MaidGoodTriggers.ready(maid, level));
        assertEquals(0, MaidGoodTriggers.remaining(maid, level));
    }
}
