/*
 * Tests start-up with a saved session, then logout, the left menu and a hidden tap sequence.
 * beforeInit runs while the application is not yet initialized. It registers this class to record
 * AppEvent types, creates an account on the backend with tokens valid for an hour, and stores it
 * in preferences with the logged-in flag. It then broadcasts a push for booking 4711, which must
 * be held in app.pendingIntent. Each test then waits for initialization or drives MainActivity's
 * menu. Results are read from served request counts, the shadowed NotificationManager,
 * preferences, started intents and toasts.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.backend.BackendStandIn;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.ui.LeftMenuFragment;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;


/** Start, log out and the left menu; the app starts with a user logged in before and a push waiting. */
public class StartAndMenuTest extends AppTestBase {

    /**
     * Appended in onEvent and read by waitFor conditions and asserts; the copy-on-write list lets
     * contains iterate safely while an add happens.
     */
    private final List<AppEvent.TYPE> events = new CopyOnWriteArrayList<AppEvent.TYPE>();
    private BackendStandIn.Account user;

    public void onEvent(AppEvent e) {
        events.add(e.type);
    }

    @Override
    protected void beforeInit() {
        // Registered before anything else, so INIT_DONE and LOGOUT are both recorded.
        EventBus.getDefault().register(this);
        user = backend.addAccount("Ann Rider", "ann@rider.example", "+447700900123", "secret1");
        user.accessToken = "at-" + user.pk;
        user.refreshToken = "rt-" + user.pk;
        // Both tokens expire an hour after setup, so the session stays valid throughout each test.
        user.accessExpires = user.refreshExpires = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
        // The account JSON holds pk, login_id and both tokens, all taken from the account just
        // created.
        String account = "{\"pk\":\"" + user.pk + "\",\"login_id\":\"" + user.loginId + "\",\"access_token\":\""
                + user.accessToken + "\",\"refresh_token\":\"" + user.refreshToken + "\"}";
        // commit writes synchronously, so the session is stored before the push is sent.
        app.getPreferences().edit().putString(CPrefKeys.USER_ACCOUNT.getKeyStr(), account)
                .putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), true).commit();
        idle(300);
        // The push for booking 4711 arrives before initialization; the asserts below show it is
        // held in pendingIntent instead of being handled.
        app.sendBroadcast(push(user.pk, "4711", "on_the_way"));
        idle(150);
        assertFalse(app.isInitialized());
        assertNotNull(app.pendingIntent);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startInitializesThenMainViewChecksVersionDaily() {
        // Initialization then runs; afterwards the app is registered on EventBus and the saved
        // login is active.
        waitFor(() -> events.contains(AppEvent.TYPE.INIT_DONE));
        assertTrue(EventBus.getDefault().isRegistered(app));
        assertTrue(UserAccountManager.getInstance(app).isLoggedIn());
        // the push that came before the initialization is handled by it
        waitFor(() -> notifications().getNotification("4711", 24) != null);

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // A logged-in user gets the LeftMenuFragment, the booking container and no login button.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_main_menu) instanceof LeftMenuFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_main_booking).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_main_login).getVisibility());
        String key = CPrefKeys.LAST_VERSION_CHECK_TIMESTAMP.getKeyStr();
        // Opening the main view stored a version-check time within the last minute.
        assertTrue(System.currentTimeMillis() - app.getPreferences().getLong(key, 0) < DateUtils.MINUTE_IN_MILLIS);
        long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        // A check time one hour old survives a resume, while one 25 hours old is replaced, so the
        // renewal threshold lies between those two ages.
        app.getPreferences().edit().putLong(key, hourAgo).commit();
        c.pause().resume();
        assertEquals(hourAgo, app.getPreferences().getLong(key, 0));
        long dayAgo = System.currentTimeMillis() - 25 * DateUtils.HOUR_IN_MILLIS;
        app.getPreferences().edit().putLong(key, dayAgo).commit();
        c.pause().resume();
        assertTrue(app.getPreferences().getLong(key, 0) > hourAgo);
    }

    @Test
    public void logoutStopsTrackingCancelsNotificationsAndClosesUserScreens() throws Exception {
        waitFor(() -> notifications().getNotification("4711", 24) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PaymentManagementActivity payment = Robolectric.buildActivity(PaymentManagementActivity.class).setup().get();
        // A saved and tracked incoming booking 4711 gives logout a booking to clear and a track
        // request to stop.
        Booking booking = Booking.fromJson(new JSONObject().put("pk", "4711").put("status", "incoming"));
        BookingManager.getInstance(app).saveBooking(booking);
        BookingManager.getInstance(app).startTracking(booking);
        waitFor(() -> served("GET /drivers/nearby") > 0 && served("POST /bookings/track") > 0);
        // Clearing the log resets the served counts, so later checks only see requests made after
        // this point.
        backend.log.clear();

        // Logging out from the menu must end the session and post LOGOUT. It also clears
        // notifications and bookings. The payment screen finishes while MainActivity stays open
        // and shows the login button.
        click(main, R.id.container_left_menu_logout);
        assertFalse(UserAccountManager.getInstance(app).isLoggedIn());
        assertTrue(events.contains(AppEvent.TYPE.LOGOUT));
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertTrue(BookingManager.getInstance(app).getAllBookings().isEmpty());
        assertTrue(payment.isFinishing());
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_main_login).getVisibility());
        // 31 s of idle spans several polling intervals; the fleet-params fetch afterwards shows
        // that requests are still served, so the missing nearby and track calls come from logout.
        idle(31000);
        FleetManager.getInstance(app).fetchFleetParams(null);
        waitFor(() -> served("GET /fleet/params") > 0);
        assertFalse(served("GET /drivers/nearby") > 0 || served("POST /bookings/track") > 0);
        // logged out, the payment item leads to the profile screen
        click(main, R.id.container_left_menu_payment);
        // Logged out, the payment menu item starts UserProfileActivity instead of the payment
        // screen.
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuItemsOpenScreensContactAndAbout() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the main view fetches bookings; after the log is cleared, the Home item fetches
        // them again.
        waitFor(() -> served("GET /bookings") > 0);
        backend.log.clear();
        click(main, R.id.container_left_menu_home);
        waitFor(() -> served("GET /bookings") > 0);
        click(main, R.id.container_left_menu_user_profile_header);
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.container_left_menu_payment);
        assertEquals(PaymentManagementActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The contact section starts collapsed, and its header toggles it. The email and phone
        // rows start SENDTO and DIAL intents carrying mailto: and tel: data built from the shown
        // values.
        assertEquals(View.GONE, main.findViewById(R.id.container_left_menu_contact_email).getVisibility());
        click(main, R.id.container_left_menu_contact_header);
        assertEquals("support@standin-cabs.example", text(main, R.id.link_left_menu_contact_email));
        assertEquals("+44 20 7946 0123", text(main, R.id.link_left_menu_contact_phone));
        click(main, R.id.container_left_menu_contact_email);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@standin-cabs.example", mail.getDataString());
        click(main, R.id.container_left_menu_contact_phone);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+44 20 7946 0123", dial.getDataString());
        click(main, R.id.container_left_menu_contact_header);
        assertEquals(View.GONE, main.findViewById(R.id.container_left_menu_contact_email).getVisibility());

        click(main, R.id.container_left_menu_about_header);
        // The about header toggles its details in the same way, showing the version text while
        // open.
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_left_menu_about_details).getVisibility());
        assertEquals("version 1.0", text(main, R.id.text_left_menu_about_version));
        click(main, R.id.container_left_menu_about_header);
        assertEquals(View.GONE, main.findViewById(R.id.container_left_menu_about_details).getVisibility());

        // a fleet without card payment gets no payment item
        FleetManager.getInstance(app).updateFromJson(new JSONObject().put("credit_card_payment_method_enabled", false));
        // After updateFromJson sets only the card-payment flag to false, a newly built
        // MainActivity hides the payment item.
        MainActivity cashOnly = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, cashOnly.findViewById(R.id.container_left_menu_payment).getVisibility());
    }

    @Test
    public void fivePromoThenVersionTapsSendTestEventTenCrash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // version taps before the promo taps do not count
        for (int i = 0; i < 5; i++) click(main, R.id.text_left_menu_about_version);
        // Five promo taps arm the counter; after them the fifth version tap shows the toast and
        // the tenth throws.
        for (int i = 0; i < 5; i++) click(main, R.id.image_login_promo);
        for (int i = 0; i < 4; i++) click(main, R.id.text_left_menu_about_version);
        // No toast after four version taps, which also shows the five taps made before the promo
        // taps were not counted.
        assertNull(ShadowToast.getTextOfLatestToast());
        click(main, R.id.text_left_menu_about_version);
        assertEquals("Test event sent", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 4; i++) click(main, R.id.text_left_menu_about_version);
        // The tenth tap throws a RuntimeException out of performClick with a fixed message, which
        // the test catches and checks.
        try {
            click(main, R.id.text_left_menu_about_version);
            fail("no test crash");
        } catch (RuntimeException e) {
            assertEquals("Intentional crash for testing crashlytics connection", e.getMessage());
        }
    }
}
