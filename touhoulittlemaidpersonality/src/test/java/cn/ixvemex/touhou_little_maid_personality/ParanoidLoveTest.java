/*
 * Checks that a tamed maid with first roll 1 puts exactly one paranoid love item into her owner's
 * inventory within three ticks.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The paranoid love a maid of the first personality gives her owner. */
class ParanoidLoveTest extends StartedGame {
    @Test
    void sheGivesItToHerOwnerOnlyOnce() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(1, 0);
        // Three ticks give the gift more than one chance to run, and a count of one shows it is
        // not repeated.
        game.tick(3);
        assertEquals(1, owner.getInventory().countItem(TouhouLittleMaidPersonality.PARANOID_LOVE.get()));
    }
}
