/*
 * Static string store over a private SharedPreferences file named app_data. init must run before
 * put or get, which use the field directly.
 */
package h;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地键值存储
 */
public class KeyValueStore {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_data", Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        // apply writes to disk in the background, but get sees the new value immediately.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * @return 存的值，没有时为 ""
     */
    public static String get(String key) {
        return preferences.getString(key, "");
    }
}
