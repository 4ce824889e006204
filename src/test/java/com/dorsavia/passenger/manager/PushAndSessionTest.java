/*
 * Sends booking status pushes through the app's broadcast, built by push(), and checks the stored
 * booking's phase, the UPDATED BookingEvents and the notifications raised; the last test checks
 * SessionManager's token refresh. phaseAfterIncoming stores booking 4711 as incoming before each
 * push, so every phase check starts from INCOMING. receive idles the main looper briefly so that
 * the broadcast is handled before the caller asserts.
 */
package com.dorsavia.passenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorsavia.backend.BackendStandIn;
import com.dorsavia.passenger.AppTestBase;
import com.dorsavia.passenger.MainActivity;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.model.Booking;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages and the session token; the push before initialization is in StartAndMenuTest. */
public class PushAndSessionTest extends AppTestBase {

    private final List<BookingEvent> updates = new CopyOnWriteArrayList<BookingEvent>();

    /**
     * The EventBus calls this once a test registers the instance; only UPDATED events are kept.
     */
    public void onEvent(BookingEvent e) {
        if (e.type == BookingEvent.TYPE.UPDATED) updates.add(e);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void receive(Intent push) {
        app.sendBroadcast(push);
        // The broadcast is delivered on the main looper, so this idle runs it before the caller
        // reads the booking.
        idle(10);
    }

    private Booking.PHASE phaseAfterIncoming(Intent push) throws Exception {
        BookingManager.getInstance(app).storeBookingJson(
                new JSONObject().put("pk", "4711").put("reference", "R4711").put("status", "incoming"));
        receive(push);
        return BookingManager.getInstance(app).loadBooking("4711").getPhase();
    }

    @Test
    public void statusPushUpdatesBookingAndNotifiesWithLinkToIt() throws Exception {
        BackendStandIn.Account a = loggedIn();
        // Registered only after the login, so updates.get(0) is the push's update.
        EventBus.getDefault().register(this);
        assertEquals(Booking.PHASE.ON_THE_WAY, phaseAfterIncoming(push(a.pk, "4711", "on_the_way")));
        assertEquals("4711", updates.get(0).getBookingId());
        // The notification is tagged with the booking id under id 24, so each booking gets its own
        // entry.
        Notification n = notifications().getNotification("4711", 24);
        assertEquals("Booking update", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Booking R4711: Driver on the way", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("4711", open.getStringExtra("m_book_id"));
        // each booking's notification opens that booking
        BookingManager.getInstance(app).storeBookingJson(
                new JSONObject().put("pk", "4712").put("reference", "R4712").put("status", "incoming"));
        receive(push(a.pk, "4712", "on_the_way"));
        assertEquals("4712", shadowOf(notifications().getNotification("4712", 24).contentIntent).getSavedIntent().getStringExtra("m_book_id"));
        // The first notification's intent still carries 4711, so the second booking's notification
        // did not overwrite its extras.
        assertEquals("4711", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("m_book_id"));
    }

    @Test
    public void pushesForOthersOrWhileLoggedOutAreIgnored() throws Exception {
        BackendStandIn.Account a = loggedIn();
        // A passenger pk that is not the user's, a push_type other than booking-status-update, and
        // any push after logout each leave the booking INCOMING and show no notification.
        assertEquals(Booking.PHASE.INCOMING, phaseAfterIncoming(push("999", "4711", "arrived")));
        Intent other = push(a.pk, "4711", "arrived").putExtra("push_type", "promotion");
        assertEquals(Booking.PHASE.INCOMING, phaseAfterIncoming(other));
        UserAccountManager.getInstance(app).logout(false);
        assertEquals(Booking.PHASE.INCOMING, phaseAfterIncoming(push(a.pk, "4711", "arrived")));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void sessionTokenRefreshLogsTheSessionIn() {
        SessionManager session = SessionManager.getInstance(app);
        assertNull(session.getToken());
        assertFalse(session.isLoggedIn());
        // refreshToken sets the token at once, but loggedIn stays false until the main looper
        // runs; after 10 ms it is true, and a second refresh gives a different token.
        session.refreshToken();
        String token = session.getToken();
        assertNotNull(token);
        assertFalse(session.loggedIn);
        idle(10);
        // the refresh result is cached
        assertTrue(session.loggedIn);
        assertTrue(session.isLoggedIn());
        session.refreshToken();
        assertNotEquals(token, session.getToken());
    }
}
