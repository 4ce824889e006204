// Stand-in for the analytics service: logs the events it is given.
package com.crashlytics.android.answers;

import utilslib.Logger;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logEvent(String name) {
        Logger.info("[ANALYTICS] " + name);
    }

    public void logEvent(String name, EventAttributes attributes) {
        Logger.info("[ANALYTICS] " + name + " " + attributes);
    }
}
