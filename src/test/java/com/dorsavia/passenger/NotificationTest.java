/*
 * Covers the notification queue kept by the application object, the notification fragment
 * MainActivity shows from it under the tag "notification", and BusySpinnerFragment. The first test
 * steps the clock with idle. In it one notification shows when a screen resumes, stays for its
 * display time and through a pause/resume, gives way to the next, and the next hides on a tap. The
 * second checks duplicate dropping directly on the queue, without any screen. The third checks
 * that the spinner is added once, that its badge animation depends on a prior progress-toast
 * request, and that hiding removes the spinner.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.ui.BusySpinnerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The notification queue and dialog, the busy spinner. */
public class NotificationTest extends AppTestBase {

    private static View shown(MainActivity main) {
        android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag("notification");
        // Returns null when no notification fragment is attached or it has no view, which is how
        // the tests see that nothing is showing.
        return f == null ? null : f.getView();
    }

    /**
     * Compares title, message, container background colour and the clear button's drawable
     * resource; the background must be a ColorDrawable or the cast fails.
     */
    private void assertShown(MainActivity main, String title, String message, int color, int icon) {
        View v = shown(main);
        assertEquals(title, ((TextView) v.findViewById(R.id.text_notification_title)).getText().toString());
        assertEquals(message, ((TextView) v.findViewById(R.id.text_notification_message)).getText().toString());
        assertEquals(main.getResources().getColor(color),
                ((ColorDrawable) v.findViewById(R.id.container_notification).getBackground()).getColor());
        assertEquals(icon, shadowOf(((ImageButton) v.findViewById(R.id.button_notification_clear)).getDrawable())
                .getCreatedFromResId());
    }

    @Test
    public void notificationsSlideInOneAfterAnotherAndHide() {
        // queued while no screen is open: shown when one resumes
        app.enqueueNotification(new AlertDialogInfo("Saved", "Your booking was saved", false, 3000, -1));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        idle(100);
        // Here a false third argument goes with the green checkmark style, and the later true one
        // with the red close style.
        assertShown(main, "Saved", "Your booking was saved", R.color.green, R.drawable.ic_checkmark_white);
        // Queued behind Saved with -1 as display time; it is still showing 61 s after it appears,
        // so it stays until tapped.
        app.enqueueNotification(new AlertDialogInfo(null, "No connection", true, -1, -1));
        // Two seconds after it appears, Saved (3000 ms) has not yet given way to the queued item.
        idle(2000);
        assertShown(main, "Saved", "Your booking was saved", R.color.green, R.drawable.ic_checkmark_white);
        // back from the background it is still shown
        c.pause().resume();
        idle(100);
        assertShown(main, "Saved", "Your booking was saved", R.color.green, R.drawable.ic_checkmark_white);
        // hidden after its display time, then the next one: no title is the generic error title
        idle(2000);
        // After 4.2 s of idle in all (100 + 2000 + 100 + 2000 ms), Saved is past its 3000 ms, and
        // the next item shows with the generic Error title because its own title is null.
        assertShown(main, "Error", "No connection", R.color.red, R.drawable.ic_close_white);
        idle(60000);
        assertShown(main, "Error", "No connection", R.color.red, R.drawable.ic_close_white);
        // A tap on the container dismisses it; one second later the fragment is gone and the queue
        // is empty.
        shown(main).findViewById(R.id.container_notification).performClick();
        idle(1000);
        assertNull(shown(main));
        assertFalse(app.hasNotifications());
    }

    @Test
    public void repeatsAreDroppedWhileQueued() {
        // a and b differ only in the boolean, so neither counts as a repeat of the other.
        AlertDialogInfo a = new AlertDialogInfo("T", "m", true, -1, -1);
        AlertDialogInfo b = new AlertDialogInfo("T", "m", false, -1, -1);
        app.enqueueNotification(a);
        // Equal to a in title, message and boolean but not in the two numbers, and it is dropped,
        // so those numbers play no part in the repeat check.
        app.enqueueNotification(new AlertDialogInfo("T", "m", true, 5000, 7));
        app.enqueueNotification(b);
        // This a follows b and is kept although an equal a is still queued, so only an item equal
        // to the one just queued before it is dropped.
        app.enqueueNotification(a);
        assertSame(a, app.dequeueNotification());
        assertSame(b, app.dequeueNotification());
        assertSame(a, app.dequeueNotification());
        assertNull(app.dequeueNotification());
        // once the queue is empty the same message is queued again
        app.enqueueNotification(a);
        assertSame(a, app.dequeueNotification());
    }

    @Test
    public void busySpinnerShowsOnceAndHides() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.support.v4.app.FragmentManager fm = main.getSupportFragmentManager();
        // The progress-toast request comes first; the second showBusySpinner below, made without
        // one, leaves the badge with no animation.
        main.showProgressToast(1000);
        main.showBusySpinner();
        // Runs the pending fragment transactions now, so the fragment list and views can be
        // inspected at once.
        fm.executePendingTransactions();
        int spinners = 0;
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            if (f instanceof BusySpinnerFragment) spinners++;
        }
        // Exactly one BusySpinnerFragment must be attached, and its spinner image must be
        // animating.
        assertEquals(1, spinners);
        assertNotNull(main.findViewById(R.id.image_busy_spinner).getAnimation());
        // the badge fades in by the given delay
        assertEquals(750, main.findViewById(R.id.container_busy_spinner_badge).getAnimation().getStartOffset());
        main.hideBusySpinner();
        fm.executePendingTransactions();
        // After hiding, the spinner image is no longer in the view tree.
        assertNull(main.findViewById(R.id.image_busy_spinner));
        main.showBusySpinner();
        fm.executePendingTransactions();
        assertNull(main.findViewById(R.id.container_busy_spinner_badge).getAnimation());
    }
}
