/*
 * Turns Base64 cipher text and a key string into plain bytes in one static call, with a new Cipher
 * each time so callers share no cipher state. Every bad input ends in GeneralSecurityException:
 * empty or null text, a key under 32 bytes, text that is not Base64, and a wrong key or damaged
 * data, which surfaces from doFinal as a padding or block-size error.
 */
package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the push protocol's encrypted payload fields ("enc": "PVK", keyed by the device's PSID;
 * "PBK", keyed by the app key). The scheme: AES-256 in CBC mode with PKCS#5 padding; the key is
 * the first 32 bytes of the key text in UTF-8 (a 16-character key is doubled to 32 by the caller),
 * the IV is the first 16 bytes of that key, and the cipher text is Base64 (standard alphabet).
 */
public final class AesDecryptor {
    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 16;

    private AesDecryptor() {
    }

    /**
     * @param base64Cipher the Base64 cipher text (line breaks and spaces are ignored)
     * @param key          at least 32 characters' worth of UTF-8 bytes; only the first 32 count
     * @return the plain bytes (UTF-8 text in the push payloads)
     */
    public static byte[] decryptFromBase64(String base64Cipher, String key) throws GeneralSecurityException {
        if (base64Cipher == null || base64Cipher.isEmpty()) {
            throw new GeneralSecurityException("no cipher text");
        }
        // The length is checked in bytes, not characters: sixteen characters that take two UTF-8
        // bytes each already give 32 bytes and pass.
        byte[] keyText = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        if (keyText.length < KEY_BYTES) {
            throw new GeneralSecurityException("key shorter than " + KEY_BYTES + " bytes");
        }
        byte[] keyBytes = new byte[KEY_BYTES];
        // Bytes past the 32nd are ignored, so two keys that share their first 32 bytes decrypt
        // alike.
        System.arraycopy(keyText, 0, keyBytes, 0, KEY_BYTES);
        byte[] iv = new byte[IV_BYTES];
        System.arraycopy(keyBytes, 0, iv, 0, IV_BYTES);

        byte[] cipherBytes;
        try {
            // Removing whitespace lets wrapped Base64 decode with the basic decoder, which rejects
            // line breaks.
            cipherBytes = Base64.getDecoder().decode(base64Cipher.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("cipher text is not Base64", e);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(cipherBytes);
    }
}
