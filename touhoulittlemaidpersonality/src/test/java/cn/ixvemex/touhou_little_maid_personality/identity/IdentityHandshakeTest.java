/*
 * Tests how logging in ties a player to a public key in IdentityLedger, and how MaidIdentity uses
 * that under the identity policy. With trust on first use, the first key a player presents is
 * registered and verifies him for the session. Under STRICT, ownership needs that verification,
 * while under OFF the UUID alone is enough.
 */
package cn.ixvemex.touhou_little_maid_personality.identity;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdentityHandshakeTest extends StartedGame {
    @AfterEach
    void defaultPolicy() {
        // The shared config is reset after each test so a STRICT policy or disabled first-use
        // trust cannot leak into later tests.
        PersonalityConfig.IDENTITY_POLICY.set(PersonalityConfig.IdentityPolicy.OFF);
        PersonalityConfig.IDENTITY_TOFU.set(true);
    }

    @Test
    void theFirstKeyAPlayerPresentsVerifiesHimForTheSession() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 0, 64, 0);
        assertTrue(MaidIdentity.isVerified(owner.getUUID()));
        assertEquals(LocalIdentity.ensureLoaded().publicKeyBase64(),
                IdentityLedger.get(game.server()).publicKeyOf(owner.getUUID()));

        PersonalityConfig.IDENTITY_POLICY.set(PersonalityConfig.IdentityPolicy.STRICT);
        assertTrue(MaidIdentity.isOwner(maid, owner));
        // Posting the logout event ends the session's verification, so under STRICT the same
        // player is no longer owner.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(owner));
        assertFalse(MaidIdentity.isOwner(maid, owner), "verification lasts one session");
    }

    @Test
    void anotherKeyUnderARegisteredNameIsNoOwnerUnderTheStrictPolicy() throws Exception {
        // This is the UUID that offline mode derives from the name "Owner", so the login below
        // receives this same id.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Owner".getBytes(StandardCharsets.UTF_8));
        // A freshly generated key, different from the local one, is registered first, so the key
        // that the login presents does not match it.
        String registered = IdentityCrypto.encodePublicKey(IdentityCrypto.generateKeyPair().getPublic());
        IdentityLedger.get(game.server()).register(id, registered, 1L);

        ServerPlayer impostor = game.login("Owner");
        EntityMaid maid = spawnMaid(impostor, 0, 64, 0);
        assertFalse(MaidIdentity.isVerified(impostor.getUUID()));
        assertEquals(registered, IdentityLedger.get(game.server()).publicKeyOf(id), "the registered key stays");
        assertTrue(MaidIdentity.isOwner(maid, impostor), "with the policy off the UUID alone counts");
        PersonalityConfig.IDENTITY_POLICY.set(PersonalityConfig.IdentityPolicy.STRICT);
        assertFalse(MaidIdentity.isOwner(maid, impostor));
    }

    @Test
    void withoutTrustOnFirstUseANewPlayerStaysUnregistered() {
        PersonalityConfig.IDENTITY_TOFU.set(false);
        ServerPlayer newcomer = game.login("Newcomer");
        assertFalse(MaidIdentity.isVerified(newcomer.getUUID()));
        assertFalse(IdentityLedger.get(game.server()).isRegistered(newcomer.getUUID()));
    }
}
