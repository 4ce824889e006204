/*
 * Checks that a nearby-drivers reply with status 200 but no drivers array leaves FleetManager with
 * no closest driver.
 */
package com.dorsavia.passenger.manager;

import static org.junit.Assert.assertNull;

import com.dorsavia.passenger.AppTestBase;
import com.dorsavia.passenger.api.Endpoint;
import com.dorsavia.passenger.event.MapCenterChangedEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;

/** A nearby-drivers reply without a drivers array. */
public class DriversReplyTest extends AppTestBase {

    @Test
    public void aReplyWithoutDriversClearsTheClosestDriver() {
        loggedIn();
        FleetManager fm = FleetManager.getInstance(app);
        EventBus.getDefault().post(new MapCenterChangedEvent(new LatLng(51.5074, -0.1278)));
        fm.startTracking();
        waitFor(() -> fm.getClosestDriver() != null);
        new DriversResponseHandler(fm).onResponse(new RequestFailedEvent(1, Endpoint.NEARBY_DRIVERS, 200, new JSONObject()));
        assertNull(fm.getClosestDriver());
    }
}
