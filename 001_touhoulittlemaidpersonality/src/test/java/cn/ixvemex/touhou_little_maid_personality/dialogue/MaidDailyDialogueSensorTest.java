package cn.ixvemex.touhou_little_maid_personality.dialogue;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaidDailyDialogueSensorTest extends StartedGame {
    @Test
    void aMaidSaysALineOfHerPersonalityEveryFewMinutesUnlessTurnedOff() {
        EntityMaid glutton = spawnMaid(null, 0, 64, 0);
        PersonalityCapabilities.orNull(glutton).setRolls(3, 0);
        EntityMaid plain = spawnMaid(null, 5, 64, 0);
        PersonalityCapabilities.orNull(plain).setRolls(0, 0);

        game.tick(1 + 20 * 60 * 4);
        assertEquals(1, glutton.getChatBubbleManager().getChatBubbles().size(), "one line within four minutes");
        assertTrue(glutton.getChatBubbleManager().getChatBubbles().get(0).text().key().startsWith(
                "dialogue.touhou_little_maid_personality.daily.glutton."));
        assertTrue(plain.getChatBubbleManager().getChatBubbles().isEmpty(), "no personality, no lines");

        PersonalityConfig.AUTO_DIALOGUE.set(PersonalityConfig.AutoDialogue.OFF);
        try {
            game.tick(20 * 60 * 8);
        } finally {
            PersonalityConfig.AUTO_DIALOGUE.set(PersonalityConfig.AutoDialogue.NORMAL);
        }
        assertEquals(1, glutton.getChatBubbleManager().getChatBubbles().size(), "OFF keeps her quiet");
    }
}
