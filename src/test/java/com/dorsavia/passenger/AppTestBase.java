package com.dorsavia.passenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorsavia.backend.BackendStandIn;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.BookingConfig;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the backend stand-in on 127.0.0.1, points the app's fleet settings at it and lets the app
 * (AppController, as Robolectric creates it from the manifest) run its own initialization.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendStandIn backend;
    protected AppController app;

    @Before
    public void startApp() {
        backend = BackendStandIn.start();
        app = AppController.getInstance();
        app.getSharedPreferences("k", 0).edit()
                .putString(CPrefKeys.FLEET.getKeyStr(), backend.fleetParams().toString()).commit();
        beforeInit();
        waitFor(app::isInitialized);
    }

    /** Runs before the app's initialization (500 ms after start) has been let run. */
    protected void beforeInit() {
    }

    @After
    public void stopApp() throws Exception {
        backend.stop();
        BookingManager.getInstance(app).closeDatabase();
        // the app's singletons and the default EventBus outlive a test in Robolectric's sandbox
        for (String name : new String[] {"manager.FleetManager", "manager.BookingManager",
                "manager.SessionManager", "manager.UserAccountManager", "manager.DeviceManager",
                "manager.CardManager", "db.BookingDatabase", "cache.VehicleTypeCache"}) {
            resetStatics(Class.forName("com.dorsavia.passenger." + name));
        }
        resetStatics(EventBus.class);
    }

    private static void resetStatics(Class<?> type) throws Exception {
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.getType() == type) {
                f.set(null, null);
            } else if (Map.class.isAssignableFrom(f.getType()) && f.get(null) != null) {
                ((Map<?, ?>) f.get(null)).clear();
            }
        }
    }

    /** Runs the main looper (its clock moving with real time) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the main looper run for the given simulated time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A booking status push as the push service stand-in broadcasts it. */
    protected static Intent push(String passengerPk, String bookingPk, String status) {
        return new Intent("com.dorsavia.passenger.PUSH").putExtra("push_type", "booking-status-update")
                .putExtra("passenger_pk", passengerPk).putExtra("booking_pk", bookingPk)
                .putExtra("new_booking_status", status);
    }

    /** How many requests of the call ("GET /cards") the stand-in has served. */
    protected int served(String call) {
        synchronized (backend.log) {
            return (int) backend.log.stream().filter(s -> s.startsWith(call + " ")).count();
        }
    }

    /** Waits, the main looper standing still, until the stand-in has served n requests of the call. */
    protected void awaitServed(String call, int n) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; served(call) < n && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }

    /** Lets a request the app should not have sent reach the stand-in (the main looper standing still). */
    protected static void quiet() throws InterruptedException {
        Thread.sleep(200);
    }

    /** Records every EventBus event posted from now on. */
    protected static List<Object> recordEvents() {
        Recorder r = new Recorder();
        EventBus.getDefault().register(r);
        return r.events;
    }

    public static class Recorder {
        final List<Object> events = new CopyOnWriteArrayList<Object>();

        public void onEvent(Object e) {
            events.add(e);
        }
    }

    protected BackendStandIn.Account loggedIn() {
        BackendStandIn.Account a = backend.addAccount("Ann Rider", "ann@rider.example", "+447700900123", "secret1");
        UserAccountManager uam = UserAccountManager.getInstance(app);
        uam.login(a.loginId, a.password);
        // logged in, and the login's card sync answered
        BookingConfig config = FleetManager.getInstance(app).getFleetParams();
        waitFor(() -> uam.getState() == UserAccountManager.STATE.LOGGED_IN
                && (!config.isCardRequired() || config.isCardSynced()));
        return a;
    }
}
