/*
 * Runs commands through the started game and checks their output. A vow query for a named player
 * gets an answer. A talk command with no player target, and an effect command naming imprisonment,
 * are refused with translation keys.
 */
package cn.ixvemex.touhou_little_maid_personality;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersonalityCommandsTest extends StartedGame {
    @Test
    void theConsoleAsksAfterAPlayersVowAndTalkNeedsAPlayer() {
        game.login("Owner");
        List<String> query = game.runCommand("tlmp vow query Owner");
        // More than one line, with none starting with Unknown, shows the query parsed and
        // answered. The lines themselves are the failure message.
        assertTrue(query.size() > 1 && query.stream().noneMatch(line -> line.startsWith("Unknown")), query::toString);
        assertEquals(List.of("command.touhou_little_maid_personality.requires_player_target"), game.runCommand("tlmp talk"));
    }

    @Test
    void aCommandNamingImprisonmentIsRefusedBeforeItRuns() {
        assertEquals(List.of("message.touhou_little_maid_personality.effect_command_unavailable"),
                game.runCommand("effect give @s touhou_little_maid_personality:imprisonment"));
    }
}
