/*
 * Checks that eternal vow records outlive the entity that held them. A new player object with the
 * owner's UUID, passed through the clone hook, still has the vow and the maid's id. A maid removed
 * as an intentional store hands her binding token to a fresh maid spawned nearby.
 */
package cn.ixvemex.touhou_little_maid_personality;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeHooks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The eternal vow's records outliving the bodies that carried them. */
class VowRecordsTest extends StartedGame {
    @Test
    void aRespawnedPlayerKeepsHisVowRecords() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        assertTrue(EternalVow.bind(maid, owner));
        // A new ServerPlayer with the owner's UUID plays the respawned body. The clone hook gets
        // the old player and the new one, and the vow records must reach the new one.
        ServerPlayer respawned = new ServerPlayer(game.server(), level, "Owner");
        respawned.setUUID(owner.getUUID());
        ForgeHooks.onPlayerClone(respawned, owner);
        assertTrue(EternalVow.hasVow(respawned));
        assertEquals(maid.getUUID(), EternalVow.vowedMaidId(respawned));
    }

    @Test
    void aFreshMaidNearTheLostVowMaidsLastSpotTakesUpHerVow() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid lost = spawnMaid(owner, 1, 64, 0);
        String token = EternalVow.getBindingToken(lost); // as the vow item made out to her has it
        assertTrue(EternalVow.bind(lost, owner));
        // The removal is marked as an intentional store before the discard. A fresh maid of the
        // same owner, two blocks away, is then bound, carries the same token and has a dossier id.
        EternalVowGuard.markIntentionalStore(lost);
        lost.discard();
        EntityMaid fresh = spawnMaid(owner, 3, 64, 0);
        assertTrue(EternalVow.isBound(fresh));
        assertEquals(token, EternalVow.peekBindingToken(fresh));
        assertFalse(EternalVowDossier.getDossierId(fresh).isEmpty());
    }
}
