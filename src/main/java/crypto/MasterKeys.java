package crypto;

import android.content.Context;

import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Names SecurePrefs uses for androidx.security.crypto's MasterKey builder.
 */
public class MasterKeys {

    public enum KeyScheme {
        AES256_GCM
    }

    public static class MasterKeyBuilder {
        private final MasterKey.Builder builder;

        public MasterKeyBuilder(Context context) {
            builder = new MasterKey.Builder(context);
        }

        public MasterKeyBuilder setKeyScheme(KeyScheme keyScheme) {
            builder.setKeyScheme(MasterKey.KeyScheme.valueOf(keyScheme.name()));
            return this;
        }

        public MasterKey build() throws GeneralSecurityException, IOException {
            return builder.build();
        }
    }
}
