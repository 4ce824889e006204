// Stand-in for the maker's utility library: static logging over android.util.Log.
package utilslib;

import android.util.Log;

public final class Logger {
    private static String tag = "APP";

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void debug(String message) {
        Log.d(tag, message);
    }

    public static void debug(String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public static void info(String message) {
        Log.i(tag, message);
    }

    public static void warn(String message) {
        Log.w(tag, message);
    }

    public static void error(String message) {
        Log.e(tag, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
