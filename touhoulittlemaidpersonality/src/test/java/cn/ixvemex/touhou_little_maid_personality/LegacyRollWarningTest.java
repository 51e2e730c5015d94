/*
 * Checks the legacy roll warning in a started game. A player online before anything is flagged
 * sees nothing. Noting legacy roll data, here twice, sends each online player one four-line
 * warning. A player who logs in later gets it too, and a second login event for that same player
 * adds nothing.
 */
package cn.ixvemex.touhou_little_maid_personality;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LegacyRollWarningTest extends StartedGame {
    @Test
    void eachPlayerIsWarnedOnceOnAFlaggedSave() {
        ServerPlayer online = game.login("Online");
        assertTrue(online.shownMessages().isEmpty(), "an unflagged save warns nobody");

        // Two notes in a row still give exactly four lines, so repeating the note does not warn
        // again.
        LegacyRollWarning.noteLegacyRollData();
        LegacyRollWarning.noteLegacyRollData();
        List<String> keys = online.shownMessages().stream().map(Component::key).toList();
        assertEquals(List.of("message.touhou_little_maid_personality.legacy_roll.title",
                "message.touhou_little_maid_personality.legacy_roll.detail",
                "message.touhou_little_maid_personality.legacy_roll.backup",
                "message.touhou_little_maid_personality.legacy_roll.continue"), keys);

        ServerPlayer later = game.login("Later");
        assertEquals(4, later.shownMessages().size(), "a player joining later is warned too");
        // The player is taken out of the player list and the level, and then the login event is
        // posted by hand. The count staying at four shows that the warning is shown once per
        // player.
        game.server().getPlayerList().getPlayers().remove(later);
        level.removeEntity(later);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(later));
        assertEquals(4, later.shownMessages().size(), "the warning is shown once per player");
    }
}
