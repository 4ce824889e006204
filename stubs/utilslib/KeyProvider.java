// Stand-in for the maker's utility library: random key material kept in the plain app preferences.
package utilslib;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class KeyProvider {
    private static final String KEY = "key_material";
    private final SharedPreferences prefs;

    private KeyProvider(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static KeyProvider getInstance(Context context) {
        return new KeyProvider(context.getApplicationContext());
    }

    public void reset() {
        synchronized (KeyProvider.class) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            prefs.edit().putString(KEY, hex.toString()).commit();
        }
    }

    public String getKey() {
        synchronized (KeyProvider.class) {
            if (!prefs.contains(KEY)) {
                reset();
            }
            return prefs.getString(KEY, null);
        }
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }
}
