/*
 * Checks how BookingManager and BookingDatabase fetch, update, cancel, track and store bookings
 * against a local backend, using the helpers of AppTestBase (loggedIn, recordEvents, waitFor,
 * idle, quiet, served). book() creates bookings directly over HTTP, as another device would, so
 * the app learns of them only by fetching. Events recorded from the bus are counted per type and
 * booking id with count(), and request counts come from served(). The tracking tests move the
 * looper clock with idle and idleTo, so the polling schedule can be checked against exact uptimes
 * measured from the moment tracking starts.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.dorsavia.backend.BackendStandIn;
import com.dorsavia.passenger.db.BookingDatabase;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Booking;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;

public class BookingsTest extends AppTestBase {

    /**
     * Every toJson comparison in bookingJsonRoundTrip uses this device form, so the expected JSON
     * holds the fields a stored booking keeps.
     */
    private static final Booking.SERIALIZATION_TARGET DEVICE = Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE;
    /**
     * Keys as served() counts them, a method followed by a path.
     */
    private static final String TRACK = "POST /bookings/track", ROUTE = "GET /geo/route";

    @Test
    public void bookingsAreFetchedUpdatedAndCancelled() throws Exception {
        BackendStandIn.Account a = loggedIn();
        String first = book(a), second = book(a);
        BookingManager bm = BookingManager.getInstance(app);
        List<Object> events = recordEvents();
        bm.fetchAllBookings();
        // The fetch is asynchronous, so the test waits for the last booking's UPDATED event before
        // reading the list.
        waitFor(() -> count(events, BookingEvent.TYPE.UPDATED, second) > 0);
        // The booking made later is listed first.
        assertEquals(Arrays.asList(second, first), ids(bm.getAllBookings()));
        // A fetch announces each booking once, so these counts are a baseline for the status
        // checks below.
        assertEquals(1, count(events, BookingEvent.TYPE.UPDATED, first));
        assertEquals(Booking.PHASE.INCOMING, bm.loadBooking(first).getPhase());

        // status updates: a change is stored and told, a repeat or an unknown status is not
        bm.updateBookingStatus(first, "arrived");
        bm.updateBookingStatus(first, "arrived");
        bm.updateBookingStatus(first, "lost");
        assertEquals(Booking.PHASE.ARRIVED, bm.loadBooking(first).getPhase());
        // There are two events: one from the fetch and one from the first "arrived". The repeated
        // "arrived" and the unknown "lost" add none.
        assertEquals(2, count(events, BookingEvent.TYPE.UPDATED, first));
        // a booking not stored here is fetched on its own
        String third = book(a);
        // The third booking was made after the fetch, so the manager holds no copy of it and has
        // to fetch it before it can report the phase.
        bm.updateBookingStatus(third, "incoming");
        waitFor(() -> count(events, BookingEvent.TYPE.UPDATED, third) > 0);
        assertEquals(Booking.PHASE.INCOMING, bm.loadBooking(third).getPhase());

        bm.cancelBooking(second, null);
        // The fetch already gave the second booking one UPDATED, so a second one means the cancel
        // reply was applied.
        waitFor(() -> count(events, BookingEvent.TYPE.UPDATED, second) > 1);
        assertEquals(Booking.PHASE.CANCELLED, bm.loadBooking(second).getPhase());
        // The backend's own record confirms the cancel reached the server, not only the local
        // copy.
        assertEquals("cancelled", backend.bookings.get(second).json.getString("status"));

        // The server now holds "completed" while the app still holds ARRIVED, so the server
        // refuses the cancel.
        backend.setPhase(first, "completed");
        bm.cancelBooking(first, null);
        // A null id makes count() match an ERROR event for any booking.
        waitFor(() -> count(events, BookingEvent.TYPE.ERROR, null) > 0);
        assertEquals(Booking.PHASE.ARRIVED, bm.loadBooking(first).getPhase());
        // The refusal text from the server reaches the user as a queued notification.
        assertEquals("The booking is completed and can no longer be cancelled", app.dequeueNotification().message);
        // Only a new fetch brings the server's COMPLETED phase into the local copy, and the list
        // still holds all three bookings.
        bm.fetchAllBookings();
        waitFor(() -> bm.loadBooking(first).getPhase() == Booking.PHASE.COMPLETED);
        assertEquals(3, bm.getAllBookings().size());
    }

    @Test
    public void aBookingsReplyAfterLogoutIsIgnored() throws Exception {
        book(loggedIn());
        BookingManager bm = BookingManager.getInstance(app);
        bm.fetchAllBookings();
        // the reply waits for the main looper, which runs again after the logout
        awaitServed("GET /bookings", 1);
        UserAccountManager.getInstance(app).logout(false);
        // Ten rounds of 100 ms give the delayed reply time to be delivered and handled. The list
        // must still be empty afterwards.
        for (int i = 0; i < 10; i++) {
            idle(100);
            quiet();
        }
        assertTrue(bm.getAllBookings().isEmpty());
    }

    @Test
    public void trackedBookingOnTheWayGetsARouteEtaEveryTwoMinutes() throws Exception {
        BackendStandIn.Account a = loggedIn();
        String pk = book(a);
        BookingManager bm = BookingManager.getInstance(app);
        List<Object> events = recordEvents();
        bm.fetchAllBookings();
        // The first UPDATED comes from the fetch. The start time is taken just before tracking, so
        // later idleTo targets line up with the poll schedule.
        waitFor(() -> count(events, BookingEvent.TYPE.UPDATED, pk) == 1);
        long start = SystemClock.uptimeMillis();
        bm.startTracking(bm.loadBooking(pk));
        // Starting tracking polls at once, which gives the second UPDATED.
        waitFor(() -> count(events, BookingEvent.TYPE.UPDATED, pk) == 2);
        quiet();
        // The booking is still incoming, so no route is asked for.
        assertEquals(0, served(ROUTE));

        backend.setPhase(pk, "on_the_way");
        // The poll at 15 s sees on_the_way and asks for a route, which yields the first
        // ETA_UPDATE.
        idleTo(start + 15000);
        waitFor(() -> count(events, BookingEvent.TYPE.ETA_UPDATE, pk) == 1);
        // the route from pickup to drop-off takes the stand-in 618 s
        long routeEta = bm.loadBooking(pk).getEtaTime();
        long eta = routeEta - System.currentTimeMillis();
        // The ETA is 618 s after the route reply, so the time left must lie between 610 s and 618
        // s. The range leaves up to 8 s for time spent in the test.
        assertTrue(String.valueOf(eta), eta > 610000 && eta <= 618000);

        // polls every 15 s; the route waits 2 minutes
        idleTo(start + 29500);
        quiet();
        // At 29.5 s only the polls at 0 s and 15 s have been served.
        assertEquals(2, served(TRACK));
        idleTo(start + 30000);
        // The poll at 30 s gives the fourth UPDATED (fetch, 0 s, 15 s, 30 s).
        waitFor(() -> count(events, BookingEvent.TYPE.UPDATED, pk) == 4);
        quiet();
        // The route is not asked for again within two minutes, so the ETA stays the one from the
        // first route.
        assertEquals(1, served(ROUTE));
        assertEquals(routeEta, (long) bm.loadBooking(pk).getEtaTime());
        // The manager's private map of last route times is reached by reflection, so the
        // two-minute window can be crossed without idling two minutes.
        Field f = BookingManager.class.getDeclaredField("lastFetchTimes");
        f.setAccessible(true);
        Map<String, Long> lastFetchTimes = (Map<String, Long>) f.get(bm);
        // Backdated to 119 s ago, which is just inside the window, so the poll at 45 s updates the
        // booking but asks for no route.
        lastFetchTimes.put(pk, System.currentTimeMillis() - 119000);
        idleTo(start + 45000);
        waitFor(() -> count(events, BookingEvent.TYPE.UPDATED, pk) == 5);
        quiet();
        assertEquals(1, served(ROUTE));
        // Backdated to 121 s ago, so the poll at 60 s asks for the route again and gives the
        // second ETA_UPDATE. By then there have been five track requests, at 0, 15, 30, 45 and 60
        // s.
        lastFetchTimes.put(pk, System.currentTimeMillis() - 121000);
        idleTo(start + 60000);
        waitFor(() -> count(events, BookingEvent.TYPE.ETA_UPDATE, pk) == 2);
        assertEquals(5, served(TRACK));
    }

    @Test
    public void trackingStops() throws Exception {
        BackendStandIn.Account a = loggedIn();
        String one = book(a), two = book(a);
        BookingManager bm = BookingManager.getInstance(app);
        bm.fetchAllBookings();
        waitFor(() -> bm.getAllBookings().size() == 2);
        bm.startTracking(bm.loadBooking(one));
        bm.startTracking(bm.loadBooking(two));
        // The first track request is served once both bookings are tracked.
        waitFor(() -> served(TRACK) == 1);
        bm.stopTracking(one);
        // One booking is still tracked, so the 15 s poll still runs and makes the count 2.
        idle(15000);
        waitFor(() -> served(TRACK) == 2);
        bm.stopTracking(two);
        // With nothing tracked, 30 s pass without another request.
        idle(30000);
        quiet();
        assertEquals(2, served(TRACK));

        // Tracking a completed booking and tracking null both start nothing, so the count stays at
        // 2 after a second.
        bm.updateBookingStatus(two, "completed");
        bm.startTracking(bm.loadBooking(two));
        bm.startTracking(null);
        idle(1000);
        quiet();
        assertEquals(2, served(TRACK));
        bm.startTracking(bm.loadBooking(one));
        // Tracking again polls at once.
        waitFor(() -> served(TRACK) == 3);
        // Logging out ends the polling, so no request follows in the next 30 s.
        UserAccountManager.getInstance(app).logout(false);
        idle(30000);
        quiet();
        assertEquals(3, served(TRACK));
    }

    @Test
    public void bookingJsonRoundTrip() throws Exception {
        // The booking sets every field the device form keeps, so the round trip must give back
        // exactly these keys and values.
        JSONObject json = new JSONObject("{pk: '12', reference: 'R12', status: 'on_the_way',"
                + " pickup: {name: 'A', text: 'A Street', lat: 51.5, lng: -0.1}, dropoff: {name: 'B', text: 'B Road',"
                + " lat: 51.6, lng: -0.2}, pickup_time: 1700000000000, payment_method: 'credit_card', card_token: 'card-7',"
                + " passengers: 2, luggage: 1, vehicle_type: {id: 'sedan', name: 'Sedan', max_passengers: 4, max_luggage: 2},"
                + " notes: 'ring twice', voucher: 'SAVE10', load_duration: 300, eta: 1700000600000, cost: 12.5,"
                + " currency: 'GBP', paid: true, transaction_id: 'tx-1', driver_location: {lat: 51.51, lng: -0.11}}");
        Booking b = Booking.fromJson(json);
        assertJson(json, b.toJson(DEVICE));
        // The copy has its own notes: changing them leaves the original unchanged.
        Booking copy = b.copy();
        assertJson(json, copy.toJson(DEVICE));
        copy.setNotes("knock");
        assertEquals("ring twice", b.getNotes());

        // an update takes what the server sets and keeps the rest, the app's own ETA included
        assertFalse(b.applyUpdate(null, 0));
        assertFalse(b.applyUpdate(new JSONObject("{pk: '12', status: 'on_the_way', paid: true}"), 0));
        // Status, cost, paid and driver_location are taken from the update, but the server's eta
        // is not. The expected JSON below keeps eta at 1700000600000.
        assertTrue(b.applyUpdate(new JSONObject("{pk: '12', status: 'arrived', eta: 1700000900000, cost: 14,"
                + " paid: false, driver_location: {lat: 51.52, lng: -0.12}}"), 0));
        JSONObject want = new JSONObject(json.toString()).put("status", "arrived")
                .put("cost", 14.0).put("paid", false).put("driver_location", new JSONObject("{lat: 51.52, lng: -0.12}"));
        assertJson(want, b.toJson(DEVICE));

        BookingDatabase db = BookingDatabase.getInstance(app, "k");
        assertTrue(db.save(Booking.fromJson(json)));
        assertJson(json, db.load("12").toJson(DEVICE));
        // A new draft is not saved.
        assertFalse(db.save(Booking.createDraft(app)));
        assertFalse(db.updateBooking(null));
        // An update without a pk is refused.
        assertFalse(db.updateBooking(new JSONObject("{status: 'arrived'}")));
        assertTrue(db.updateBooking(new JSONObject("{pk: '12', status: 'completed'}")));
        assertJson(new JSONObject(json.toString()).put("status", "completed"), db.load("12").toJson(DEVICE));
        // Updates for pks not yet stored are accepted and create entries.
        assertTrue(db.updateBooking(new JSONObject("{pk: '9', status: 'incoming'}")));
        assertTrue(db.updateBooking(new JSONObject("{pk: '100', status: 'incoming'}")));
        // The bookings were stored as 12, 9 and 100 but are listed as 100, 12, 9, so the order
        // follows the pk and not the order of insertion.
        assertEquals(Arrays.asList("100", "12", "9"), ids(db.getAll()));
    }

    private static void idleTo(long uptimeMillis) {
        // Idles for whatever is left until an absolute uptime, so the waits are measured from a
        // fixed start and do not add up drift.
        idle(uptimeMillis - SystemClock.uptimeMillis());
    }

    /** a booking made on the backend, as from another device; its pk */
    private String book(BackendStandIn.Account a) throws Exception {
        // The access token goes in the query string. The body below is lenient JSON with unquoted
        // keys and single quotes.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.getBaseUrl() + "/bookings?access_token="
                + a.accessToken).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{pickup: {name: 'King\\'s Cross', text: 'Euston Road', lat: 51.5308, lng: -0.1238},"
                + " dropoff: {name: 'Paddington', text: 'Praed Street', lat: 51.5154, lng: -0.1755},"
                + " payment_method: 'cash', passengers: 1, luggage: 0}").getBytes("UTF-8"));
        // The "\\A" delimiter makes the whole response a single token.
        Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(in.next()).getJSONObject("booking").getString("pk");
    }

    /**
     * Counts events of one type for one booking. The id matches either the event's own booking id
     * or an entry in its bookingIds list, so an event about several bookings counts once for each.
     * A null id counts every event of that type, and objects that are not BookingEvents are
     * skipped.
     */
    private static int count(List<Object> events, BookingEvent.TYPE type, String id) {
        int n = 0;
        for (Object o : events) {
            if (o instanceof BookingEvent && ((BookingEvent) o).type == type && (id == null
                    || id.equals(((BookingEvent) o).getBookingId())
                    || ((BookingEvent) o).bookingIds != null && ((BookingEvent) o).bookingIds.contains(id))) {
                n++;
            }
        }
        return n;
    }

    private static List<String> ids(List<Booking> bookings) {
        List<String> ids = new ArrayList<String>();
        for (Booking b : bookings) {
            ids.add(b.getId());
        }
        return ids;
    }

    /**
     * Compares the key sets, recurses into nested objects and compares every other value by its
     * string form, so 14 and 14.0 differ. Keys that only one side has fail the first assert.
     */
    private static void assertJson(JSONObject want, JSONObject got) throws Exception {
        TreeSet<String> keys = keys(want);
        assertEquals(keys, keys(got));
        for (String k : keys) {
            if (want.get(k) instanceof JSONObject) {
                assertJson(want.getJSONObject(k), got.getJSONObject(k));
            } else {
                assertEquals(k, String.valueOf(want.get(k)), String.valueOf(got.get(k)));
            }
        }
    }

    private static TreeSet<String> keys(JSONObject o) {
        // The sorted set makes the key comparison independent of order.
        TreeSet<String> keys = new TreeSet<String>();
        for (Iterator<String> it = o.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        return keys;
    }
}
