/*
 * Keeps an encrypted SharedPreferences in a static field. The constructor opens the file with an
 * AES256_GCM master key, and the static saveString and loadString act on whichever instance was
 * built last. One instance must be constructed before either call; otherwise prefs is still null
 * and the call throws NullPointerException.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SecurePrefs {
    private static SharedPreferences prefs;
    public SecurePrefs(Context context) throws IOException, GeneralSecurityException {
        this.prefs = EncryptedSharedPreferences.create(
                context,
                "kr.co.zenmedor.lib.geofencing",
                new MasterKey
                        .Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * apply queues the write asynchronously, unlike the commit used by GeofencingPrefs.
     */
    public static void saveString(String key, String value){
        SharedPreferences.Editor  editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String loadString(String key){
        return prefs.getString(key, null);
    }

}
