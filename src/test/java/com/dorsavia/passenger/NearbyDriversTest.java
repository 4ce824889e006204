/*
 * Checks how FleetManager polls GET /drivers/nearby, using the served-request counts of the
 * inherited backend. The first test measures the ten-second spacing from activity start and shows
 * that logout stops polling even when startTracking is called again. The second shows that a small
 * map-centre move waits for the regular poll while a large one polls at once. Time moves with idle
 * on SystemClock uptime, and counts are read after quiet().
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.event.MapCenterChangedEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.NearbyDriver;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NearbyDriversTest extends AppTestBase {

    /**
     * Request key passed to served() for every count in this class.
     */
    private static final String NEARBY = "GET /drivers/nearby";

    @Test
    public void nearbyDriversArePolledEveryTenSecondsWhileLoggedIn() throws Exception {
        loggedIn();
        // Taken before the activity is built, so the 9.5 s point below is measured from when
        // polling starts.
        long start = SystemClock.uptimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FleetManager fm = FleetManager.getInstance(app);
        waitFor(() -> fm.getClosestDriver() != null);
        // Each of the five driver locations has an info entry, and none of them is null.
        assertEquals(5, fm.getNearbyDriverLocations().length);
        Map<?, ?> icons = fm.getNearbyDriverInfo();
        assertEquals(5, icons.size());
        assertFalse(icons.containsValue(null));
        // the stand-in's closest available driver is 250 m away: 91 s
        assertEquals(91, fm.getClosestDriver().getEta());
        // With an available closest driver the fleet status is AVAILABLE, and the ETA label is
        // formatted with 2 for the 91 s estimate.
        assertEquals(NearbyDriver.AVAILABLE.intValue(), fm.getFleetStatus());
        assertEquals(String.format(app.getString(R.string.main_closest_driver_eta), 2),
                ((TextView) main.findViewById(R.id.text_main_driver_eta)).getText().toString());

        // Idles up to 9.5 s after start, where only the first request has been served; 500 ms more
        // reaches 10 s and the second poll.
        idle(start + 9500 - SystemClock.uptimeMillis());
        quiet();
        assertEquals(1, served(NEARBY));
        idle(500);
        waitFor(() -> served(NEARBY) == 2);

        // After logout, startTracking is called again, and 20 s, two full intervals, still add no
        // request.
        UserAccountManager.getInstance(app).logout(false);
        fm.startTracking();
        idle(20000);
        quiet();
        assertEquals(2, served(NEARBY));
    }

    @Test
    public void mapCentreMovedFarRestartsPolling() throws Exception {
        loggedIn();
        FleetManager fm = FleetManager.getInstance(app);
        // The centre is posted before tracking starts, so the first poll already uses it.
        EventBus.getDefault().post(new MapCenterChangedEvent(new LatLng(51.5074, -0.1278)));
        long start = SystemClock.uptimeMillis();
        fm.startTracking();
        waitFor(() -> fm.getClosestDriver() != null);
        // 50 km: the next regular poll takes the new centre
        EventBus.getDefault().post(new MapCenterChangedEvent(new LatLng(51.95, -0.1278)));
        // A second after the move of about 50 km, no extra request has been made.
        idle(1000);
        quiet();
        assertEquals(1, served(NEARBY));
        // 220 km: polled at once
        EventBus.getDefault().post(new MapCenterChangedEvent(new LatLng(53.48, -2.24)));
        // The first returned location moves north of 53 degrees latitude, so the drivers were
        // fetched around the new centre.
        waitFor(() -> fm.getNearbyDriverLocations()[0].latitude > 53);
        assertEquals(2, served(NEARBY));
        // Both polls fall well inside one 10 s interval, so the second cannot be the regular one.
        assertTrue(SystemClock.uptimeMillis() - start < 9000);
    }
}
