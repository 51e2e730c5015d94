/*
 * Checks that a maid's AI chat setting gets a generated personality block. The block sits between
 * AIChatPromptManager.BEGIN and END and comes before the text the player wrote, and stripAuto
 * recovers that text.
 */
package cn.ixvemex.touhou_little_maid_personality.ai;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AIChatPromptManagerTest extends StartedGame {
    @Test
    void theMaidsChatSettingGetsThePersonalityBlockInFrontOfWhatThePlayerWrote() {
        EntityMaid maid = spawnMaid(null, 0, 64, 0);
        // Roll 2 is the one the block is expected to name as loveatfirst.
        PersonalityCapabilities.orNull(maid).setRolls(2, 0);
        maid.getAiChatManager().customSetting = "Call me master.";

        // Nothing calls the prompt manager directly, so the ticks give the running game the chance
        // to rewrite customSetting.
        game.tick(40);

        String setting = maid.getAiChatManager().customSetting;
        assertTrue(setting.startsWith(AIChatPromptManager.BEGIN), setting);
        assertTrue(setting.endsWith(AIChatPromptManager.END + "\nCall me master."), setting);
        assertTrue(setting.contains("性格：loveatfirst——"), "the block names her personality: " + setting);
        // stripAuto drops the whole BEGIN…END block and the newline after it, leaving only the
        // player's own line.
        assertEquals("Call me master.", AIChatPromptManager.stripAuto(setting));
    }
}
