package com.dorsavia.passenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: runs the app (AppController, then the launcher MainActivity) under
 * Robolectric against the backend stand-in and prints what the main screen shows.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void start() {
        if (Boolean.getBoolean("launcher.login")) {
            loggedIn();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        System.out.println("---- main screen ----");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
