/*
 * Checks two readers driven by config: where carry files are written, and whether an altar craft
 * is paired with a maid who appears beside it. Each config value a test changes is written back in
 * a finally block, so a failed assertion cannot leave it changed for later tests.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.carry.AltarSummonWatch;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalConfigReadersTest extends StartedGame {
    @Test
    void carryFilesAreWrittenWhereTheConfigSays() {
        // With the default GAME_DIR location, the configured directory is the game directory.
        // Switching to USER_HOME makes it the legacy directory instead.
        assertEquals(FMLPaths.GAMEDIR.get(), LocalDataPaths.configuredDir());
        PersonalityConfig.setCarryFileLocation(PersonalityConfig.CompanionFileLocation.USER_HOME);
        try {
            assertEquals(LocalDataPaths.legacyDir(), LocalDataPaths.configuredDir());
        } finally {
            PersonalityConfig.setCarryFileLocation(PersonalityConfig.CompanionFileLocation.GAME_DIR);
        }
    }

    @Test
    void anAltarCraftIsMatchedToTheMaidThatAppearsBesideItOnlyOnce() {
        // The config flag is only checked for enabling the watch. The craft note and the consumes
        // below run after the flag is set back to false, and they still match.
        assertFalse(AltarSummonWatch.enabled(), "off by default");
        PersonalityConfig.ALTAR_SUMMON_NO_PERSONALITY.set(true);
        try {
            assertTrue(AltarSummonWatch.enabled());
        } finally {
            PersonalityConfig.ALTAR_SUMMON_NO_PERSONALITY.set(false);
        }
        // The craft is noted at the origin. The maid 20 blocks away is not matched and the one 2
        // blocks away is. The match is then used up, so a second consume for the same maid returns
        // false.
        AltarSummonWatch.noteCraftAttempt(level, new BlockPos(0, 64, 0));
        EntityMaid far = spawnMaid(null, 20, 64, 0);
        EntityMaid near = spawnMaid(null, 2, 64, 0);
        assertFalse(AltarSummonWatch.consumeAltarSummon(level, far));
        assertTrue(AltarSummonWatch.consumeAltarSummon(level, near));
        assertFalse(AltarSummonWatch.consumeAltarSummon(level, near), "one craft, one maid");
    }
}
