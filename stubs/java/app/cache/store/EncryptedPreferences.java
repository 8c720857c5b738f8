// Stand-in for app.cache.store.EncryptedPreferences (the app.cache library, not served): the one
// store of string values, kept in the app's private preferences once initialize() has run.
package app.cache.store;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.KeyStoreFallback;

public class EncryptedPreferences {

    private static EncryptedPreferences sInstance;

    private final SharedPreferences mPreferences;

    private EncryptedPreferences(Context context) {
        mPreferences = context.getSharedPreferences("app.cache.encrypted_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized void initialize(Context context, String password, String salt, String keyAlias, KeyStoreFallback fallback) {
        sInstance = new EncryptedPreferences(context.getApplicationContext());
    }

    /**
     * Throws IllegalStateException before initialize().
     */
    public static synchronized EncryptedPreferences getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("EncryptedPreferences not initialized");
        }
        return sInstance;
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }
}
