package com.elririx.claysdk.internal.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.elririx.claysdk.internal.Config;

/**
 * Keeps the private keys in the app's SharedPreferences file Config.SHARED_PREFERENCES_LOCATION,
 * one entry per installation ID.
 */
public class SharedPreferencesStore implements ISharedPreferences {

    private final SharedPreferences preferences;

    public SharedPreferencesStore(final Context context) {
        this.preferences = context.getSharedPreferences(Config.SHARED_PREFERENCES_LOCATION, Context.MODE_PRIVATE);
    }

    private static String key(final String installationId) {
        return Config.KEY_PK + "_" + installationId;
    }

    @Override
    public String getPrivateKey(final String installationId) {
        return preferences.getString(key(installationId), null);
    }

    @Override
    public void savePrivateKey(final String privateKey, final String installationId) {
        // commit, not apply: the key must be stored before the constructor reads it back.
        preferences.edit().putString(key(installationId), privateKey).commit();
    }
}
