package cn.ixvemex.touhou_little_maid_personality.dialogue;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.List;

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

    @Test
    void talkMakesTheOwnersNearestMaidSpeakOnATopicAroundHerInHerMood() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        EntityMaid maid = spawnMaid(owner, 2, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(3, 0);
        spawnMaid(null, 1, 64, 0);

        assertEquals(List.of("command.touhou_little_maid_personality.made_maid_speak"), game.runCommand("tlmp talk Owner"));
        assertTrue(lastLine(maid).startsWith("dialogue.touhou_little_maid_personality.daily.glutton."),
                "with no topic of hers around, a daily line");

        owner.setHealth(5.0F);
        MaidStats stats = MaidStatsStore.get(maid);
        stats.mood = 20;
        MaidStatsStore.save(maid, stats);
        game.runCommand("tlmp talk Owner");
        assertEquals("dialogue.touhou_little_maid_personality.glutton.owner_hurt.bad", lastLine(maid));
    }

    @Test
    void onHerOwnScheduleAMaidSpeaksOnATopicAroundHerEveryFiveToTenMinutes() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        owner.setHealth(5.0F);
        EntityMaid maid = spawnMaid(owner, 2, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(3, 0);

        game.tick(20 * 60 * 5);
        assertEquals(0, topicLines(maid), "not within the first five minutes");
        game.tick(20 * 60 * 5 + 1);
        assertTrue(topicLines(maid) > 0, "but within ten");
    }

    private static long topicLines(EntityMaid maid) {
        return maid.getChatBubbleManager().getChatBubbles().stream()
                .filter(b -> b.text().key().startsWith("dialogue.touhou_little_maid_personality.glutton.owner_hurt.")).count();
    }

    private static String lastLine(EntityMaid maid) {
        var bubbles = maid.getChatBubbleManager().getChatBubbles();
        return bubbles.get(bubbles.size() - 1).text().key();
    }
}
