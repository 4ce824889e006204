// Stand-in for the crash-report service's kit: logs what it is given.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;
import utilslib.Logger;

public class Crashlytics extends Kit {
    private final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static void setString(String key, String value) {
        Logger.info("[CRASH REPORT] " + key + " = " + value);
    }

    /**
     * Only writes the stack trace to the log; the real Crashlytics records it as a non-fatal
     * report for upload.
     */
    public static void logException(Throwable t) {
        Logger.error("[CRASH REPORT] " + Log.getStackTraceString(t));
    }

    public static void log(String message) {
        Logger.info("[CRASH REPORT] " + message);
    }

    @Override
    public String toString() {
        return "Crashlytics(" + core + ")";
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
