/*
 * Stores boolean flags in the private "location.pref" shared preferences; GpsLocator writes the
 * user's GPS consent here.
 */
package app.location;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	public static final String KEY_AGREEMENT = "AGREEMENT";
	/**
	 * Static, so each new instance replaces the context that all instances use.
	 */
	static Context ctx;

	public PreferenceStore(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Returns defValue when the key is missing or reading it throws, for example when the key
	 * holds a non-boolean value.
	 */
	public boolean getValue(String key, boolean defValue) {
		SharedPreferences pref = ctx.getSharedPreferences("location.pref", 0);

		try {
			return pref.getBoolean(key, defValue);
		} catch (Exception ex) {
			return defValue;
		}
	}

	public void put(String key, boolean value) {
		SharedPreferences pref = ctx.getSharedPreferences("location.pref", 0);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(key, value);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

}
