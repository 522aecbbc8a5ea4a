/*
 * Encrypts and decrypts short strings with AES-256 in GCM mode, using one key per install. The key
 * is created on first use and cached in a static field afterwards. init must record a context
 * before the first encrypt or decrypt, because getKey reads and writes the key in
 * SharedPreferences through it. Each encryption draws a fresh 12-byte IV and prepends it to the
 * ciphertext and tag before Base64 encoding.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of short texts (the widget location code). The key is made once per install
 * and kept in the app's SharedPreferences. Output is Base64 of IV followed by ciphertext.
 * decrypt throws for text that was not made by encrypt, e.g. a plain code.
 */
public class CryptoUtil {

    private static final String PREF_NAME = "crypto_util";
    private static final String KEY_SECRET = "KEY_SECRET";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static Context appContext;
    /**
     * Filled by the first getKey call and shared by encrypt and decrypt from then on.
     */
    private static SecretKey secretKey;

    /**
     * Must run once before encrypt/decrypt; WidgetConfigStore does it on every access.
     */
    public static synchronized void init(Context context) {
        // Only the first context is kept; later calls do nothing.
        if (appContext == null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    public static String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV for every call keeps GCM's IV unique under the one key, and makes the
        // same text encrypt differently each time.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        // Layout is 12 IV bytes, then the ciphertext, then the 16-byte tag that doFinal appends.
        // For example, a 5-byte text gives 12+5+16 = 33 bytes, which is 44 Base64 characters.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText) throws Exception {
        // Base64.decode throws IllegalArgumentException on text that is not Base64.
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        // 28 bytes (12 IV plus 16 tag) is the size of an encrypted empty string, so anything
        // shorter cannot have come from encrypt.
        if (in.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new GeneralSecurityException("not an encrypted text");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 12 bytes of the input.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, in, 0, IV_LENGTH));
        // A wrong key or a text that is not ours fails the GCM tag check and throws.
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Synchronized so that two first calls cannot each generate and store a different key.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        if (secretKey != null) {
            return secretKey;
        }
        if (appContext == null) {
            throw new IllegalStateException("CryptoUtil.init(Context) was not called");
        }

        SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_SECRET, null);
        byte[] raw;
        if (stored == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            raw = keyGenerator.generateKey().getEncoded();
            // commit is synchronous, so the key is on disk before any text is encrypted with it.
            prefs.edit().putString(KEY_SECRET, Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        } else {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        }
        secretKey = new SecretKeySpec(raw, "AES");
        return secretKey;
    }
}
