/*
 * Checks a maid's spoken lines, which appear as chat bubbles. Daily lines come every few minutes,
 * and the dialogue mode can silence them. The /tlmp talk command picks the owner's own maid and a
 * topic around her, with the line's ending set by her mood. Each personality must cover the full
 * set of topics and have daily lines. Without a command, topic lines also come on their own every
 * five to ten minutes.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaidDailyDialogueSensorTest extends StartedGame {
    @Test
    void aMaidSaysALineOfHerPersonalityEveryFewMinutesUnlessTurnedOff() {
        EntityMaid glutton = spawnMaid(null, 0, 64, 0);
        // Roll 3 is the glutton personality, judged by the line keys checked below. Rolls 0 and 0
        // give the plain maid no lines.
        PersonalityCapabilities.orNull(glutton).setRolls(3, 0);
        EntityMaid plain = spawnMaid(null, 5, 64, 0);
        PersonalityCapabilities.orNull(plain).setRolls(0, 0);

        // 4 × 60 × 20 = 4,800 ticks, plus one, covers four full minutes.
        game.tick(1 + 20 * 60 * 4);
        assertEquals(1, glutton.getChatBubbleManager().getChatBubbles().size(), "one line within four minutes");
        assertTrue(glutton.getChatBubbleManager().getChatBubbles().get(0).text().key().startsWith(
                "dialogue.touhou_little_maid_personality.daily.glutton."));
        assertTrue(plain.getChatBubbleManager().getChatBubbles().isEmpty(), "no personality, no lines");

        // With the mode OFF, eight more minutes pass without a new bubble. The mode is set back to
        // NORMAL in finally so later tests talk again.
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
        // Health 5 makes the owner hurt, which is the topic the collected lines must include.
        owner.setHealth(5.0F);
        EntityMaid maid = spawnMaid(owner, 2, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(3, 0);
        // An unowned maid stands closer to the owner than his own maid does. The talk command must
        // still pick the owned one.
        spawnMaid(null, 1, 64, 0);
        MaidStats stats = MaidStatsStore.get(maid);
        // Mood 20 is expected to give only lines ending in ".bad".
        stats.mood = 20;
        MaidStatsStore.save(maid, stats);

        Set<String> lines = new HashSet<>();
        // Topics and lines are picked at random, so 60 runs are used to make it very likely that
        // the owner-hurt line shows up.
        for (int i = 0; i < 60; i++) {
            assertEquals(List.of("command.touhou_little_maid_personality.made_maid_speak"), game.runCommand("tlmp talk Owner"));
            lines.add(lastLine(maid));
        }
        assertTrue(lines.contains("dialogue.touhou_little_maid_personality.glutton.owner_hurt.bad"), lines::toString);
        assertTrue(lines.stream().allMatch(line -> line.startsWith("dialogue.touhou_little_maid_personality.glutton.")
                && line.endsWith(".bad")), lines::toString);
    }

    @Test
    void everyPersonalitySpeaksAndHasALineForEveryTopicTheSensorNamesAndDailyLines() {
        // 33 topic keys. Each personality's library must have exactly this key set, no more and no
        // less.
        Set<String> topics = Set.of("日常1", "日常2", "清晨", "正午", "黄昏", "夜晚", "雷暴", "雪天", "雨天", "晴天", "明亮", "黑暗",
                "下界", "末地", "其他", "平原", "森林", "沙漠", "雪地", "沼泽", "海洋", "丛林", "主人受伤", "主人康健", "装备破损",
                "原版动物", "原版敌对生物", "村民", "模组生物", "结构-村落", "结构-原版", "结构-模组", "女仆受伤");
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        EntityMaid maid = spawnMaid(owner, 2, 64, 0);
        int personalities = 0;
        // Ids 0 to 63 are scanned. keyOf returns null for ids without a personality, and those are
        // skipped.
        for (int id = 0; id < 64; id++) {
            String key = MaidDialogueLibrary.keyOf(id);
            if (key == null) {
                continue;
            }
            personalities++;
            assertEquals(topics, MaidDialogueLibrary.libraryFor(id).keySet(), key);
            assertFalse(MaidDailyDialogueLibrary.linesFor(id).isEmpty(), key);
            // Both rolls are set to the same id, so the talk line must come from that
            // personality's key prefix.
            PersonalityCapabilities.orNull(maid).setRolls(id, id);
            game.runCommand("tlmp talk Owner");
            assertTrue(lastLine(maid).startsWith("dialogue.touhou_little_maid_personality." + key + "."), key);
        }
        // 36 of the 64 ids have a personality.
        assertEquals(36, personalities);
    }

    @Test
    void onHerOwnScheduleAMaidSpeaksOnATopicAroundHerEveryFiveToTenMinutes() {
        EntityMaid maid = spawnMaid(null, 2, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(3, 0);

        // 6,000 ticks is exactly five minutes, and no topic line has come yet.
        game.tick(20 * 60 * 5);
        assertEquals(0, topicLines(maid), "not within the first five minutes");
        // 6,001 more ticks take the total just past ten minutes, so at least one line must have
        // come.
        game.tick(20 * 60 * 5 + 1);
        assertTrue(topicLines(maid) > 0, "but within ten");
    }

    /**
     * Counts only topic bubbles. Daily glutton lines start with "daily." after the mod prefix and
     * so do not match.
     */
    private static long topicLines(EntityMaid maid) {
        return maid.getChatBubbleManager().getChatBubbles().stream()
                .filter(b -> b.text().key().startsWith("dialogue.touhou_little_maid_personality.glutton.")).count();
    }

    /**
     * Returns the newest bubble's key. It fails if the maid has said nothing yet.
     */
    private static String lastLine(EntityMaid maid) {
        var bubbles = maid.getChatBubbleManager().getChatBubbles();
        return bubbles.get(bubbles.size() - 1).text().key();
    }
}
