/*
 * Runs the carry-vow flow with the spell mods loaded. A selected record of personality 52 replaces
 * the starter maid, and she spawns holding SAKURA_BOOK in her main hand. It reuses
 * CarryVowIntentTest's helpers to write, select and clear the record.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** With the maid-spell mod and Iron's Spellbooks present: a carried maid of a linked hidden personality comes over. */
class CarryVowWithModsTest extends StartedGame {
    @AfterEach
    void defaults() throws IOException {
        CarryVowIntentTest.clearCarried();
    }

    @Test
    void aCarriedMaidOfALinkedHiddenPersonalityReplacesTheStarterMaidWithHerBook() throws IOException {
        // Personality 52 is the linked hidden personality this test needs; the record is named
        // "Patchy".
        CarryVowIntentTest.selectCarried("Patchy", 52);
        ServerPlayer owner = game.login("Owner");

        EntityMaid maid = spawnMaid(owner, 0, 64, 0);
        assertTrue(PersonalityLogic.hasPersonality(maid, 52));
        // The book in hand comes with the personality itself; the test never hands it over.
        assertTrue(maid.getMainHandItem().is(TouhouLittleMaidPersonality.SAKURA_BOOK.get()));
    }
}
