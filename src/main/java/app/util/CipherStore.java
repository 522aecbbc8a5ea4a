/*
 * Hands out a single shared instance whose decrypt and getkey calls always throw
 * GeneralSecurityException. Callers therefore take their fallback paths every time.
 */
package app.util;

import android.content.Context;

import java.security.GeneralSecurityException;

/**
 * The push library's symmetric store key: it would decrypt the legacy encrypted preferences
 * (<package>.PUSH_CONFIG_40) and give the key of "PBK"-encrypted push payloads. That key is hidden
 * in the app and is not decoded here, so every member refuses with GeneralSecurityException; the
 * callers then keep the raw values (migration) or the text as received (PBK payloads).
 */
public final class CipherStore {
    private static CipherStore instance;

    private CipherStore() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance. The context
     * argument plays no part in the result.
     */
    public static synchronized CipherStore getInstance(Context context) {
        if (instance == null) {
            instance = new CipherStore();
        }
        return instance;
    }

    /** @throws GeneralSecurityException always: the store key is not available */
    public String decrypt(String text) throws GeneralSecurityException {
        throw new GeneralSecurityException("the app's store key is not available");
    }

    /** @throws GeneralSecurityException always: the store key is not available */
    public String getkey() throws GeneralSecurityException {
        throw new GeneralSecurityException("the app's store key is not available");
    }
}
