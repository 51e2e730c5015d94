/*
 * Tests IdentityLedger's first-key-wins registry and its persistence through level data storage,
 * and tests IdentityCrypto signing. A signature is checked against messages that each change one
 * of the player, the server id or the nonce, and against a different key; every one of these
 * checks must fail.
 */
package cn.ixvemex.touhou_little_maid_personality.identity;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdentityLedgerTest extends StartedGame {
    @Test
    void firstKeyWinsUntilResetAndSurvivesASave() {
        UUID player = UUID.randomUUID();
        IdentityLedger ledger = IdentityLedger.get(game.server());
        String serverId = ledger.serverId();

        // register returns true only for a player's first key; a second key and a blank key both
        // return false.
        assertTrue(ledger.register(player, "key-a", 1000L));
        assertFalse(ledger.register(player, "key-b", 2000L), "a second key must not replace the first");
        assertFalse(ledger.register(UUID.randomUUID(), " ", 1L), "a blank key is refused");

        // After the data storage is saved and the ledger is fetched again by level, the key, the
        // first-seen time and the server id must all still read back.
        level.getDataStorage().save();
        IdentityLedger reloaded = IdentityLedger.get(level);
        assertEquals("key-a", reloaded.publicKeyOf(player));
        assertEquals(1000L, reloaded.firstSeenMillisOf(player));
        assertEquals(serverId, reloaded.serverId());

        // reset removes the entry and returns true once; a second reset finds nothing and returns
        // false.
        assertTrue(reloaded.reset(player));
        assertFalse(reloaded.isRegistered(player));
        assertNull(reloaded.publicKeyOf(player));
        assertFalse(reloaded.reset(player));
    }

    @Test
    void signatureHoldsOnlyForTheSameKeyPlayerServerAndNonce() throws Exception {
        KeyPair keys = IdentityCrypto.generateKeyPair();
        UUID player = UUID.randomUUID();
        byte[] nonce = {1, 2, 3};
        byte[] signature = IdentityCrypto.sign(keys.getPrivate(), IdentityCrypto.message(player, "server-1", nonce));
        // The public key goes through encode and then decode before use, so verification also
        // covers the string form that register is given elsewhere.
        var publicKey = IdentityCrypto.decodePublicKey(IdentityCrypto.encodePublicKey(keys.getPublic()));

        assertTrue(IdentityCrypto.verify(publicKey, IdentityCrypto.message(player, "server-1", nonce), signature));
        assertFalse(IdentityCrypto.verify(publicKey, IdentityCrypto.message(player, "server-2", nonce), signature));
        assertFalse(IdentityCrypto.verify(publicKey, IdentityCrypto.message(UUID.randomUUID(), "server-1", nonce), signature));
        assertFalse(IdentityCrypto.verify(publicKey, IdentityCrypto.message(player, "server-1", new byte[]{9}), signature));
        assertFalse(IdentityCrypto.verify(IdentityCrypto.generateKeyPair().getPublic(),
                IdentityCrypto.message(player, "server-1", nonce), signature));
        // decodePublicKey returns null for text that is not a valid encoded key, instead of
        // throwing.
        assertNull(IdentityCrypto.decodePublicKey("not base64!"));
        // The fingerprint of an encoded key is 64 characters long, while an empty input gives an
        // empty string.
        assertEquals(64, IdentityCrypto.fingerprint(IdentityCrypto.encodePublicKey(keys.getPublic())).length());
        assertEquals("", IdentityCrypto.fingerprint(""));
    }
}
