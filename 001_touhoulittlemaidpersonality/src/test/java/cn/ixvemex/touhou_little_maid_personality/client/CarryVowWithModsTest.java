package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** With the maid-spell mod and Iron's Spellbooks present: a carried maid of a linked hidden personality comes over. */
class CarryVowWithModsTest extends StartedGame {
    @AfterEach
    void defaults() throws IOException {
        PersonalityConfig.REPLACE_STARTER_MAID.set(false);
        Files.deleteIfExists(FMLPaths.GAMEDIR.get().resolve(CarryVowClient.COMPANION_FILE));
        Files.deleteIfExists(FMLPaths.GAMEDIR.get().resolve(CarryVowClient.SELECTED_FILE));
    }

    @Test
    void aCarriedMaidOfALinkedHiddenPersonalityReplacesTheStarterMaidWithHerBook() throws IOException {
        Files.writeString(FMLPaths.GAMEDIR.get().resolve(CarryVowClient.COMPANION_FILE),
                "[{\"dossierId\":\"d-1\",\"token\":\"t-1\",\"customName\":\"Patchy\",\"personality\":52}]", StandardCharsets.UTF_8);
        CarryVowClient.select("d-1");
        PersonalityConfig.REPLACE_STARTER_MAID.set(true);
        ServerPlayer owner = game.login("Owner");

        EntityMaid maid = spawnMaid(owner, 0, 64, 0);
        assertTrue(PersonalityLogic.hasPersonality(maid, 52));
        assertTrue(maid.getMainHandItem().is(TouhouLittleMaidPersonality.SAKURA_BOOK.get()));
    }
}
