/*
 * Drives MainActivity against the `backend` object inherited from AppTestBase. Two bookings are
 * created through BookingManager, then the activity is started naming the older one. The test
 * checks the first map centre and closest-driver label, the bookings list, address picking through
 * AddressSearchActivity, the confirmation result, a phase change and a cancel. The class registers
 * itself on the default EventBus, so its two onEvent methods record every posted map centre and
 * count BookingEvents carrying exactly two ids. Steps must stay in order, because centers.get(0)
 * has to be the first centre and the listFetches count is cumulative for the whole test.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.MapCenterChangedEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.FareEstimate;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MainViewTest extends AppTestBase {

    /**
     * PADDINGTON serves as the pickup and also as the expected search location once it is picked,
     * while VICTORIA is only the drop-off.
     */
    static final Address PADDINGTON = new Address("Paddington Station", "Praed Street, London W2 1HU", 51.5154, -0.1755);
    static final Address VICTORIA = new Address("Victoria Station", "Victoria Street, London SW1E 5ND", 51.4952, -0.1441);

    /**
     * Centres are appended in arrival order, so index 0 is the first centre posted after
     * registration and the last entry is the latest.
     */
    final List<LatLng> centers = new ArrayList<LatLng>();

    /**
     * Counts two-id BookingEvents from registration on; the test waits for it to reach 3 and then
     * 4, so nothing may reset it in between.
     */
    final AtomicInteger listFetches = new AtomicInteger();

    public void onEvent(MapCenterChangedEvent e) {
        centers.add(e.center);
    }

    public void onEvent(BookingEvent e) {
        // Events with null ids or any other size are ignored, so only updates covering both
        // bookings this test creates are counted.
        if (e.bookingIds != null && e.bookingIds.size() == 2) listFetches.incrementAndGet();
    }

    /** a booking made through BookingManager; its id */
    private String book() throws Exception {
        // The POST count taken before booking does two jobs: the wait below can tell when this
        // call's request has been served, and it gives the position of the new key in the backend
        // map.
        int before = served("POST /bookings");
        // The booking is made with CASH, one passenger, phase INCOMING and a fare estimate parsed
        // from lenient JSON with unquoted keys and single quotes, which org.json accepts.
        BookingManager.getInstance(app).createBooking(Booking.create(FleetManager.getInstance(app).getFleetParams(),
                PADDINGTON, VICTORIA, null, PAYMENT_METHOD.CASH, null,
                FareEstimate.fromJson(new JSONObject("{formatted: '5.00 GBP', eta: 300}")), 1, 0, Booking.PHASE.INCOMING, null, null, null));
        waitFor(() -> served("POST /bookings") > before);
        // Reads the backend map under its lock; the key at index `before` is taken as the new
        // booking, so the first call (before 0) gets key 0 and the second (before 1) gets key 1,
        // provided the map keeps insertion order.
        synchronized (backend) {
            return new ArrayList<String>(backend.bookings.keySet()).get(before);
        }
    }

    private static String text(View row, int id) {
        // The id must name a TextView in the row, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void bookFromMainView() throws Exception {
        loggedIn();
        // Registered before any activity starts, so the first centre MainActivity posts lands at
        // index 0.
        EventBus.getDefault().register(this);
        // The two calls run in sequence, so older is the first booking key and newer the second.
        String older = book(), newer = book();
        // m_book_id names the older booking, which the list checks below expect at row 0.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("m_book_id", older)).setup();
        MainActivity m = c.get();

        // the map centre (the fleet's default location) is posted and nearby drivers are polled
        LatLng home = FleetManager.getInstance(app).getFleetParams().getDefaultLocation();
        assertEquals(home, centers.get(0));
        TextView eta = m.findViewById(R.id.text_main_driver_eta);
        // The label fills in asynchronously, so the test waits until it equals the localized
        // closest-driver text formatted with 2.
        waitFor(() -> eta.getText().toString().equals(String.format(app.getLocalizedString(R.string.main_closest_driver_eta), 2)));

        // the bookings with phase and ETA, the named one first
        ViewGroup list = m.findViewById(R.id.container_main_bookings);
        waitFor(() -> list.getChildCount() == 2);
        // A row's reference is the booking id with an R prefix; the named booking comes first even
        // though it was not created last.
        assertEquals("R" + older, text(list.getChildAt(0), R.id.text_booking_list_item_reference));
        assertEquals("R" + newer, text(list.getChildAt(1), R.id.text_booking_list_item_reference));
        assertEquals(app.getLocalizedString(R.string.booking_phase_incoming), text(list.getChildAt(0), R.id.text_booking_list_item_phase));
        // The ETA cell must have moved off the three-dash placeholder.
        assertNotEquals("---", text(list.getChildAt(0), R.id.text_booking_list_item_eta));

        // pickup and drop-off through AddressSearchActivity go into the draft
        int[] buttons = {R.id.button_main_pickup, R.id.button_main_dropoff};
        Address[] picked = {PADDINGTON, VICTORIA};
        // Each pass clicks a button, catches the AddressSearchActivity request, and delivers its
        // result between pause and resume, as happens when returning from another activity.
        for (int i = 0; i < 2; i++) {
            m.findViewById(buttons[i]).performClick();
            IntentForResult search = shadowOf(m).getNextStartedActivityForResult();
            assertEquals(AddressSearchActivity.class.getName(), search.intent.getComponent().getClassName());
            // The pickup search is centred on the home location, while the drop-off search is
            // centred on the pickup chosen in pass 0, because that pick has already moved the map.
            assertEquals(i == 0 ? home : PADDINGTON.getLocation().getLatLng(), search.intent.getParcelableExtra("asr_query_loc"));
            c.pause();
            // The picked address returns as a JSON string under asr_addr; after resume the button
            // shows its text.
            shadowOf(m).receiveResult(search.intent, Activity.RESULT_OK,
                    new Intent().putExtra("asr_addr", picked[i].toJson().toString()));
            c.resume();
            assertEquals(picked[i].getText(), ((TextView) m.findViewById(buttons[i])).getText().toString());
        }
        Booking draft = BookingManager.getInstance(app).getDraftBooking();
        assertEquals("Paddington Station", draft.getPickupAddress().getName());
        assertEquals("Victoria Station", draft.getDropoffAddress().getName());
        // After both picks the latest centre is the pickup, not the drop-off.
        assertEquals(PADDINGTON.getLocation().getLatLng(), centers.get(centers.size() - 1));

        // "book" opens the confirmation; the new booking of its result stays tracked after the list fetch of
        // the resume, and its phase change shows
        m.findViewById(R.id.button_main_book).performClick();
        IntentForResult confirm = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(ConfirmBookingActivity.class.getName(), confirm.intent.getComponent().getClassName());
        // The count must reach 3 before the result is delivered, so that the wait for 4 after
        // resume can only be met by the fetch the resume triggers.
        waitFor(() -> listFetches.get() == 3);
        c.pause();
        // cb_new_id returns newer, which is already listed at row 1, so tracking it must not add a
        // third row.
        shadowOf(m).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent().putExtra("cb_new_id", newer));
        c.resume();
        waitFor(() -> listFetches.get() == 4);
        // The phase changes only on the backend; 15000 ms of idle lets the app's refreshes load it
        // and redraw row 1.
        backend.setPhase(newer, "on_the_way");
        idle(15000);
        waitFor(() -> app.getLocalizedString(R.string.booking_phase_on_the_way)
                .equals(text(list.getChildAt(1), R.id.text_booking_list_item_phase)));

        // cancel from the list
        View row = list.getChildAt(1);
        // Cancelling row 1 must set its phase to cancelled, hide its cancel button and set the
        // backend status, which are checked in that order below.
        row.findViewById(R.id.button_booking_list_item_cancel).performClick();
        waitFor(() -> app.getLocalizedString(R.string.booking_phase_cancelled)
                .equals(text(list.getChildAt(1), R.id.text_booking_list_item_phase)));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.button_booking_list_item_cancel).getVisibility());
        // The backend map is read under the same lock as in book().
        synchronized (backend) {
            assertEquals("cancelled", backend.bookings.get(newer).json.optString("status"));
        }
    }
}
