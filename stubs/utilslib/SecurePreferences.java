// Stand-in for the maker's utility library: key-value preferences, kept in plain
// SharedPreferences named by the constructor's name argument.
package utilslib;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurePreferences {
    private final SharedPreferences prefs;

    public SecurePreferences(Context context, KeyProvider keyProvider, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public Editor edit() {
        return new Editor(prefs.edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }
    }
}
