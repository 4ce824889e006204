/*
 * Static helpers for error reporting. report writes the message and exception to the log and sends
 * both to Crashlytics. isReportingDisabled tests the debuggable flag of the running app.
 * getEnvironmentInfo builds a one-line text of the app version, Android release, API level, maker
 * and model.
 */
package com.dorsavia.passenger.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.dorsavia.passenger.AppController;

import utilslib.AppUtils;
import utilslib.Logger;

/**
 * Sends handled exceptions to the crash reporter and the log.
 */
public class CrashReporter {

    /** Reporting is off for debuggable builds. */
    public static boolean isReportingDisabled() {
        return (AppController.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void report(Throwable t, String message) {
        Logger.error(message + ": " + t);
        Crashlytics.log(message);
        Crashlytics.logException(t);
    }

    public static String getEnvironmentInfo(Context context) {
        return "app " + AppUtils.getAppVersion(context) + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + Build.MANUFACTURER + " " + Build.MODEL;
    }
}
