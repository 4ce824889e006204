// Stand-in for the maker's utility library: thread checks.
package utilslib;

import android.os.Looper;

public final class ThreadUtils {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
