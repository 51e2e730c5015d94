/*
 * Checks the "carry vow" flow. A maid record saved in the game directory and selected on the
 * client makes the first starter maid spawned for its owner take that record's name and
 * personality. A player who already has such a maid and logs in again is told so. selectCarried
 * and clearCarried are shared with CarryVowWithModsTest, and clearCarried runs after each test so
 * no record, selection or config flag leaks into the next one.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CarryVowIntentTest extends StartedGame {
    /**
     * Translation key of the message that refuses a second vow. The tests count messages by this
     * key.
     */
    private static final String ALREADY_VOW = "touhou_little_maid_personality.carry.status.already_vow";

    /** The client's record of a carried maid, selected, with the starter maid to be replaced. */
    static void selectCarried(String name, int personality) throws IOException {
        Files.writeString(FMLPaths.GAMEDIR.get().resolve(CarryVowClient.COMPANION_FILE), "[{\"dossierId\":\"d-1\",\"token\":\"t-1\",\"customName\":\""
                + name + "\",\"personality\":" + personality + "}]", StandardCharsets.UTF_8);
        CarryVowClient.select("d-1");
        PersonalityConfig.REPLACE_STARTER_MAID.set(true);
    }

    @AfterEach
    void defaults() throws IOException {
        clearCarried();
    }

    /**
     * Undoes selectCarried: it switches the replace flag off and deletes both the record file and
     * the selection file. deleteIfExists keeps this from failing when a test never wrote them.
     */
    static void clearCarried() throws IOException {
        PersonalityConfig.REPLACE_STARTER_MAID.set(false);
        Files.deleteIfExists(FMLPaths.GAMEDIR.get().resolve(CarryVowClient.COMPANION_FILE));
        Files.deleteIfExists(FMLPaths.GAMEDIR.get().resolve(CarryVowClient.SELECTED_FILE));
    }

    @Test
    void theSelectedRecordReplacesTheFirstStarterMaidAndAVowedPlayerIsTold() throws IOException {
        selectCarried("Reimu", 3);
        ServerPlayer owner = game.login("Owner");
        LocalPlayer own = Minecraft.getInstance().player;

        // The maid spawned for the owner is the starter maid the selected record replaces. She
        // should carry the record's name and personality 3.
        EntityMaid maid = spawnMaid(owner, 0, 64, 0);
        assertEquals("Reimu", maid.getCustomName().getString());
        assertTrue(PersonalityLogic.hasPersonality(maid, 3));
        // The first login gets no refusal, because no vow maid existed before this one was
        // spawned.
        assertTrue(own.shownMessages().stream().noneMatch(c -> ALREADY_VOW.equals(c.key())));

        // A logout followed by a login asks again. The world now holds the vow maid, so exactly
        // one refusal is shown.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        assertEquals(1, own.shownMessages().stream().filter(c -> ALREADY_VOW.equals(c.key())).count(),
                "asking again in a world with a vow maid is refused");
    }

    @Test
    void anIntentIsDroppedWhenItsPlayerLogsOut() throws IOException {
        selectCarried("Reimu", 3);
        ServerPlayer owner = game.login("Owner");
        // The server-side logout drops the pending intent. The maid spawned afterwards gets no
        // custom name.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(owner));

        assertNull(spawnMaid(owner, 0, 64, 0).getCustomName(), "the starter maid stays a plain one");
    }
}
