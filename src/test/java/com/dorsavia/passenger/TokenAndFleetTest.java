package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsavia.android.passenger.R;
import com.dorsavia.backend.BackendStandIn;
import com.dorsavia.passenger.api.Endpoint;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.manager.UserAccountManager.STATE;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.model.VehicleType;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import utilslib.KeyProvider;

/** The token hold-back and refresh, fleet data and localized strings. */
public class TokenAndFleetTest extends AppTestBase {

    /**
     * Every reply that cb receives, whatever its status code; allOk counts and checks these.
     */
    final List<RequestFailedEvent> replies = new CopyOnWriteArrayList<RequestFailedEvent>();
    final List<AppEvent.TYPE> events = new CopyOnWriteArrayList<AppEvent.TYPE>();
    /**
     * One callback shared by every request of a test, so the replies of all of them gather in one
     * list.
     */
    final ServerCallback cb = new ServerCallback() {
        @Override
        protected void onResponse(RequestFailedEvent e) {
            replies.add(e);
        }
    };
    /**
     * tokenFailuresNotify and loginStepWaitAndStateSwitch change client_secret through toJson()
     * and expect the next token request to use the changed value.
     */
    BookingConfig config;

    /**
     * The EventBus calls this for each posted AppEvent once listen has registered this instance;
     * only the type is kept.
     */
    public void onEvent(AppEvent e) {
        events.add(e.type);
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
        config = FleetManager.getInstance(app).getFleetParams();
    }

    /** The queued notifications as "error|info message;" (no screen takes them here). */
    private String notices() {
        StringBuilder s = new StringBuilder();
        // Drains the queue, so a second call returns "" unless new notifications were queued; one
        // refused credentials error gives "error Unknown client credentials;".
        for (AlertDialogInfo n; (n = app.dequeueNotification()) != null; ) {
            s.append(n.isError ? "error " : "info ").append(n.message).append(';');
        }
        return s.toString();
    }

    private String fleetToken() {
        return app.getPreferences().getString(CPrefKeys.FLEET_ACCESS_TOKEN.getKeyStr(), null);
    }

    /**
     * Waits for exactly count replies in total, then asserts that every reply so far had status
     * 200, earlier ones included; a failure message shows the reply's type and JSON.
     */
    private void allOk(int count) {
        waitFor(() -> replies.size() == count);
        for (RequestFailedEvent e : replies) assertEquals(e.type + " " + e.json, 200, e.statusCode);
    }

    @Test
    public void requestsWaitForTheFleetToken() {
        // Two requests are made before any fleet token exists; the asserts below run before the
        // looper has turned, so both are still waiting behind a single started fetch.
        EstimateRequester.fetchVehicleTypes(config, cb);
        EstimateRequester.validateVoucher(config, "SAVE10", cb);
        assertNotNull(app.fleetTokenRequestId);
        assertEquals(2, app.requestsAwaitingToken.size());
        allOk(2);
        assertTrue(backend.fleetTokens.contains(fleetToken()));
        // One authorize call and one token call serve both requests, so the second request did not
        // start a fetch of its own.
        assertEquals(1, served("POST /oauth/authorize"));
        assertEquals(1, served("POST /oauth/token"));
        assertNull(app.fleetTokenRequestId);
        assertTrue(app.requestsAwaitingToken.isEmpty());

        // a token the backend no longer knows: fetched anew, the refused request resent with it
        String old = fleetToken();
        backend.fleetTokens.clear();
        EstimateRequester.fetchVehicleTypes(config, cb);
        allOk(3);
        assertTrue(backend.log.contains("GET /fleet/vehicle-types 401"));
        // Two authorizations in all: the 401 caused exactly one new fetch on top of the first one.
        assertEquals(2, served("POST /oauth/authorize"));
        assertNotEquals(old, fleetToken());
        // This renewal is silent, so no notification is queued.
        assertEquals("", notices());

        // the token calls are not held back behind a user-token refresh
        app.tokenRefreshId = 1;
        app.getPreferences().edit().putString(CPrefKeys.FLEET_ACCESS_TOKEN.getKeyStr(), "").commit();
        EstimateRequester.fetchVehicleTypes(config, cb);
        allOk(4);
        assertEquals(3, served("POST /oauth/authorize"));
    }

    @Test
    public void expiredUserTokenIsRefreshedAndRequestsResent() throws Exception {
        BackendStandIn.Account a = loggedIn();
        UserAccountManager uam = UserAccountManager.getInstance(app);
        String old = a.accessToken;
        a.accessExpires = 0;
        EstimateRequester.getCards(config, uam.getAccount(), cb);
        EstimateRequester.getCards(config, uam.getAccount(), cb);
        // both are refused as expired before the main looper starts the refresh
        awaitServed("GET /cards", 2);
        // After a single refresh, both refused card requests are answered with 200, and the new
        // token is in both the account and the stored USER_ACCOUNT preference.
        allOk(2);
        assertNotEquals(old, a.accessToken);
        assertEquals(a.accessToken, uam.getAccount().getAccessToken());
        assertTrue(app.getPreferences().getString(CPrefKeys.USER_ACCOUNT.getKeyStr(), "").contains(a.accessToken));
        // Both refresh markers are cleared once the resent requests are done.
        assertNull(app.tokenRefreshId);
        assertTrue(app.pendingRefreshRequests.isEmpty());
        assertEquals("", notices());
    }

    @Test
    public void tokenFailuresNotify() throws Exception {
        // fleet credentials refused: notified, the hold-back released, the waiting request kept
        config.toJson().put("client_secret", "wrong");
        EstimateRequester.fetchVehicleTypes(config, cb);
        waitFor(app::hasNotifications);
        assertEquals("error Unknown client credentials;", notices());
        assertNull(app.fleetTokenRequestId);
        // The failed fetch cleared fleetTokenRequestId but kept the vehicle-types request waiting,
        // neither dropping it nor answering it.
        assertEquals(1, app.requestsAwaitingToken.size());
        config.toJson().put("client_secret", BackendStandIn.CLIENT_SECRET);
        // With the right secret back, the voucher request starts a new fetch, and allOk(2) shows
        // that the kept request was sent along with it.
        EstimateRequester.validateVoucher(config, "SAVE10", cb);
        allOk(2);

        // replies without a code or token count as failures
        String backendDown = app.getString(R.string.msg_error_in_backend_connection);
        // Marks a token fetch as running so the callbacks below have one to end; a 200 reply with
        // an empty auth_code, and one without a token, each clear it and queue the backend
        // connection error.
        app.fleetTokenRequestId = 1;
        new AuthCodeExchangeCallback(app, config, null).onResponse(
                new RequestFailedEvent(1, Endpoint.FLEET_AUTH_CODE, 200, new JSONObject("{\"auth_code\":\"\"}")));
        assertNull(app.fleetTokenRequestId);
        assertEquals("error " + backendDown + ";", notices());
        app.fleetTokenRequestId = 2;
        new AccessTokenRefreshCallback(app).onResponse(
                new RequestFailedEvent(2, Endpoint.FLEET_ACCESS_TOKEN, 200, new JSONObject()));
        assertNull(app.fleetTokenRequestId);
        assertEquals("error " + backendDown + ";", notices());

        // the user's refresh token refused
        BackendStandIn.Account a = loggedIn();
        a.refreshToken = "revoked";
        a.accessExpires = 0;
        EstimateRequester.getCards(config, UserAccountManager.getInstance(app).getAccount(), cb);
        waitFor(app::hasNotifications);
        assertEquals("error The refresh token was refused;", notices());
        // The refused refresh also clears tokenRefreshId.
        assertNull(app.tokenRefreshId);
    }

    @Test
    public void loginStepWaitAndStateSwitch() throws Exception {
        BackendStandIn.Account a = backend.addAccount("Ann Rider", "ann@rider.example", "+447700900123", "secret1");
        UserAccountManager uam = UserAccountManager.getInstance(app);
        // the login request waits for a fleet token that never comes: the step times out
        config.toJson().put("client_secret", "wrong");
        uam.login(a.loginId, a.password);
        // waitFor runs the looper until the timed-out step queues the generic unknown-error
        // notice; notices() drains the queue on every try.
        waitFor(() -> notices().equals("error " + app.getString(R.string.msg_unknown_error_body) + ";"));
        assertEquals(STATE.HAS_LOGIN_ID, uam.getState());
        // No LOGIN event is posted: the failed step did not announce a login.
        assertFalse(events.contains(AppEvent.TYPE.LOGIN));

        // one step forward at a time, never back
        Method sw = UserAccountManager.class.getDeclaredMethod("switchState", UserAccountManager.class, STATE.class);
        sw.setAccessible(true);
        // From HAS_LOGIN_ID, jumping to LOGGED_IN is refused (false) and the next state is
        // accepted (true); going back or repeating the current state is refused.
        assertEquals(false, sw.invoke(null, uam, STATE.LOGGED_IN));
        assertEquals(true, sw.invoke(null, uam, STATE.HAS_ACCESS_TOKEN));
        assertEquals(false, sw.invoke(null, uam, STATE.HAS_LOGIN_ID));
        assertEquals(true, sw.invoke(null, uam, STATE.LOGGED_IN));
        assertEquals(false, sw.invoke(null, uam, STATE.LOGGED_IN));
        assertEquals(STATE.LOGGED_IN, uam.getState());
    }

    @Test
    public void fleetDataAndLocalizedStrings() throws Exception {
        FleetManager fm = FleetManager.getInstance(app);
        // There are no types before the fetch; afterwards the list holds four entries with "any"
        // first, while the stored array holds three and getVehicleTypeCount later reports 3.
        assertEquals(0, fm.getVehicleTypeCount());
        fm.fetchVehicleTypes(null);
        waitFor(() -> events.contains(AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED));
        List<?> types = fm.getVehicleTypes();
        assertEquals(4, types.size());
        assertEquals("any", ((VehicleType) types.get(0)).getId());
        assertTrue(fm.hasVehicleType("any"));
        assertEquals(Integer.valueOf(7), fm.getMaxPassengerCount());
        assertEquals(Integer.valueOf(5), fm.getMaxLuggageCount());
        assertEquals(3, new JSONArray(KeyProvider.getInstance(app).getPreferences().getString("vehicle_types", "[]")).length());

        // The default locale gives "Any cab" and the UK locale "Any taxi"; finally restores the
        // locale so that a failed assert cannot leak it into other tests.
        assertEquals("Any cab", app.getLocalizedString(R.string.any_vehicle));
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        try {
            assertEquals("Any taxi", app.getLocalizedString(R.string.any_vehicle));
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("Attention", app.getLocalizedString(R.string.title_attention));
        // The fetched settings carry an en text for any_vehicle, which then wins over the built-in
        // one; the new moto value reaches the stored FLEET preference.
        backend.fleetParams().put("moto", "Faster than ever")
                .put("localized_strings", new JSONObject("{\"en\":{\"any_vehicle\":\"Whatever comes\"}}"));
        fm.fetchFleetParams(null);
        waitFor(() -> events.contains(AppEvent.TYPE.FLEET_DATA_UPDATED));
        assertEquals("Whatever comes", app.getLocalizedString(R.string.any_vehicle));
        assertTrue(app.getPreferences().getString(CPrefKeys.FLEET.getKeyStr(), "").contains("Faster than ever"));

        // the app settings of a login add the icons of all vehicle types
        assertNull(fm.getFleetParams().getVehicleIcon("estate"));
        loggedIn();
        assertNotNull(fm.getFleetParams().getVehicleIcon("estate"));

        // failed fetches report their error and keep the data
        backend.stop();
        List<String> results = new CopyOnWriteArrayList<String>();
        fm.fetchVehicleTypes((code, error) -> results.add(code + " " + error.message));
        fm.fetchFleetParams((ok, error) -> results.add(ok + " " + error.message));
        waitFor(() -> results.size() == 2);
        String unknown = app.getString(R.string.msg_unknown_error_body);
        assertTrue(results.toString(), results.contains("0 " + unknown) && results.contains("false " + unknown));
        assertEquals(3, fm.getVehicleTypeCount());
        assertTrue(fm.getFleetParams().toJson().toString().contains("Faster than ever"));
    }
}
