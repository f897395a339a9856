package h;

import android.util.Log;

/**
 * 日志
 */
public class a_2 {

    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }
}
