/*
 * Generates Ed25519 key pairs, stores keys as Base64 text, and signs and verifies the bytes of an
 * identity challenge. A signer builds the challenge with message from a player UUID, a server id
 * and a nonce, then signs it with sign. A verifier must rebuild identical bytes from the same
 * three inputs and check them with verify against a public key restored by decodePublicKey.
 * fingerprint gives a hex digest of the Base64 public key text. All members are static and no
 * state is kept between calls.
 */
package cn.ixvemex.touhou_little_maid_personality.identity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

public final class IdentityCrypto {
    public static final String ALGORITHM = "Ed25519";
    /**
     * Written with its length at the start of every message, so these signed bytes are tied to
     * this layout.
     */
    private static final byte[] MAGIC = "TLMP-ID-V1".getBytes(StandardCharsets.UTF_8);

    private IdentityCrypto() {
    }

    public static KeyPair generateKeyPair() throws Exception {
        return KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
    }

    public static String encodePublicKey(PublicKey publicKey) {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public static String encodePrivateKey(PrivateKey privateKey) {
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    /**
     * Expects the Base64 of an X.509 encoding, the form encodePublicKey produces. A null or empty
     * string, bad Base64 or bytes that are not an Ed25519 key all give null rather than an
     * exception.
     */
    public static PublicKey decodePublicKey(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            byte[] encoded = Base64.getDecoder().decode(base64);
            return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Expects the Base64 of the PKCS#8 form from encodePrivateKey. Returns null on empty or
     * failing input, as decodePublicKey does.
     */
    public static PrivateKey decodePrivateKey(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            byte[] encoded = Base64.getDecoder().decode(base64);
            return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike verify, failures here propagate to the caller.
     */
    public static byte[] sign(PrivateKey privateKey, byte[] message) throws Exception {
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(privateKey);
        signature.update(message);
        return signature.sign();
    }

    /**
     * Any null argument, an empty signature or a provider error gives false, so callers never see
     * an exception.
     */
    public static boolean verify(PublicKey publicKey, byte[] message, byte[] signatureBytes) {
        if (publicKey == null || message == null || signatureBytes == null || signatureBytes.length == 0) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(message);
            return signature.verify(signatureBytes);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Each variable field carries an int length in front, so field boundaries cannot shift. For a
     * server id of "abc" and a 32-byte nonce, the result is 4+10+4+3+16+4+32 = 73 bytes. A null id
     * becomes two zero longs, and a null server id or nonce becomes an empty field.
     */
    public static byte[] message(UUID playerId, String serverId, byte[] nonce) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC.length);
            out.write(MAGIC);

            byte[] server = (serverId == null ? "" : serverId).getBytes(StandardCharsets.UTF_8);
            out.writeInt(server.length);
            out.write(server);

            out.writeLong(playerId == null ? 0L : playerId.getMostSignificantBits());
            out.writeLong(playerId == null ? 0L : playerId.getLeastSignificantBits());

            byte[] challenge = nonce == null ? new byte[0] : nonce;
            out.writeInt(challenge.length);
            out.write(challenge);
            out.flush();
            return bytes.toByteArray();
        } catch (Throwable e) {
            throw new IllegalStateException("failed to build identity challenge message", e);
        }
    }

    public static String fingerprint(String publicKeyBase64) {
        if (publicKeyBase64 == null || publicKeyBase64.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(Base64.getDecoder().decode(publicKeyBase64));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // The mask is needed because bytes are signed. The byte 0xA3 is -93, and shifting
                // it right by 4 gives -6, which masks to 10 and prints as 'a'. The low nibble
                // prints as '3', so this byte yields "a3".
                out.append(Character.forDigit((value >> 4) & 0x0f, 16));
                out.append(Character.forDigit(value & 0x0f, 16));
            }
            // Always 64 lowercase hex characters for the 32-byte SHA-256 digest. Invalid Base64
            // instead returns "" from the catch.
            return out.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
