package crypto;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Names SecurePrefs uses for androidx.security.crypto's EncryptedSharedPreferences.
 */
public class EncryptedPreferences {

    public enum SivScheme {
        AES256_SIV
    }

    public enum ValueScheme {
        AES256_GCM
    }

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
                                           SivScheme keyScheme, ValueScheme valueScheme)
            throws GeneralSecurityException, IOException {
        return EncryptedSharedPreferences.create(context, fileName, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.valueOf(keyScheme.name()),
                EncryptedSharedPreferences.PrefValueEncryptionScheme.valueOf(valueScheme.name()));
    }
}
