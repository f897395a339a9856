/*
 * Thin wrapper that sends debug messages to Android's Log.d.
 */
package h;

import android.util.Log;

/**
 * 日志
 */
public class LogUtil {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
