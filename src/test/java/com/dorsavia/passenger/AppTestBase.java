package com.dorsavia.passenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorsavia.backend.BackendStandIn;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.manager.UserAccountManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;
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
        waitFor(app::isInitialized);
    }

    @After
    public void stopApp() throws Exception {
        backend.stop();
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

    protected BackendStandIn.Account loggedIn() {
        BackendStandIn.Account a = backend.addAccount("Ann Rider", "ann@rider.example", "+447700900123", "secret1");
        UserAccountManager uam = UserAccountManager.getInstance(app);
        uam.login(a.loginId, a.password);
        waitFor(() -> uam.getState() == UserAccountManager.STATE.LOGGED_IN);
        return a;
    }
}
