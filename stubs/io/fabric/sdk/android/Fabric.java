// Stand-in for the crash-report service's setup: keeps and logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;

import utilslib.Logger;

/**
 * with only logs the flag and kits and returns its argument; Fabric itself initializes the kits.
 */
public class Fabric {
    private final boolean debuggable;
    private final Kit[] kits;

    Fabric(boolean debuggable, Kit[] kits) {
        this.debuggable = debuggable;
        this.kits = kits;
    }

    public static Fabric with(Fabric fabric) {
        Logger.info("[CRASH REPORT] set up, debuggable=" + fabric.debuggable + ", kits " + Arrays.toString(fabric.kits));
        return fabric;
    }

    public static class Builder {
        private boolean debuggable;
        private Kit[] kits = new Kit[0];

        public Builder(Context context) {
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Fabric build() {
            return new Fabric(debuggable, kits);
        }
    }
}
