/*
 * Home screen with the left menu, the draft booking's pickup and drop-off buttons, the closest
 * driver's ETA and a list of the user's bookings. Everything waits for AppController to be
 * initialized: showMainView runs on resume only then, and otherwise on the INIT_DONE, LOGIN or
 * LOGOUT events. For a logged-in user it fills the buttons from BookingManager's draft, posts the
 * map centre, starts fleet tracking and fetches the bookings. The reply to that fetch is matched
 * by request id and restarts tracking. Address search, booking confirmation, profile and payment
 * are separate activities, and their results come back through onActivityResult.
 */
package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.MapCenterChangedEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.NearbyDriver;
import com.dorsavia.passenger.ui.LeftMenuFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;
import utilslib.Logger;

/**
 * The launcher: left menu, pickup and drop-off of the draft booking, the closest driver's ETA and
 * the user's bookings. Stands in for the map: its centre is posted as MapCenterChangedEvent.
 */
public class MainActivity extends BaseActivity implements ActionCallback, View.OnClickListener {

    /**
     * Actions the left menu sends through onAction.
     */
    public enum ACTION { SHOW_MAIN_VIEW, SHOW_USER_PROFILE, SHOW_PAYMENT }

    /**
     * Request codes for startActivityForResult. onActivityResult treats any code other than
     * REQUEST_BOOK as an address result, either pickup or drop-off.
     */
    private static final int REQUEST_PICKUP = 1;
    private static final int REQUEST_DROPOFF = 2;
    private static final int REQUEST_BOOK = 3;

    private View loginButton;
    private View bookingContainer;
    private Button pickupButton;
    private Button dropoffButton;
    private TextView driverEtaText;
    private ViewGroup bookingList;

    /** the booking named by the m_book_id extra, listed first */
    private String shownBookingId;
    /** the pending fetch of the user's bookings */
    private int bookingsRequestId = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getRootLayoutId() {
        return R.id.root_layout_main_activity;
    }

    @Override
    protected boolean needsUser() {
        return false;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // The menu fragment is added only on first creation. After a recreation the fragment
        // manager restores the existing one, and adding again would stack a second menu.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container_main_menu, new LeftMenuFragment()).commit();
        }
        loginButton = findViewById(R.id.button_main_login);
        loginButton.setOnClickListener(this);
        bookingContainer = findViewById(R.id.container_main_booking);
        pickupButton = (Button) findViewById(R.id.button_main_pickup);
        pickupButton.setOnClickListener(this);
        dropoffButton = (Button) findViewById(R.id.button_main_dropoff);
        dropoffButton.setOnClickListener(this);
        findViewById(R.id.button_main_book).setOnClickListener(this);
        driverEtaText = (TextView) findViewById(R.id.text_main_driver_eta);
        bookingList = (ViewGroup) findViewById(R.id.container_main_bookings);
        // Id taken from the launching intent; refreshBookings moves the matching row to the top
        // and highlights it.
        shownBookingId = getIntent().getStringExtra("m_book_id");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent; the new id takes effect on the
        // next refreshBookings.
        setIntent(intent);
        shownBookingId = intent.getStringExtra("m_book_id");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app version is checked on every resume, before the main view is drawn.
        AppController.getInstance().checkAppVersion(this);
        // the managers are used once the app's initialization is done (INIT_DONE)
        if (AppController.getInstance().isInitialized()) {
            showMainView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppController.getInstance().isInitialized()) {
            // Fleet tracking runs only while this screen is resumed. This is guarded like
            // onResume, because the managers are not used before initialization.
            FleetManager.getInstance(this).stopTracking();
        }
    }

    /**
     * Rebuilds the screen from the managers. A logged-out user sees only the login button and
     * tracking stops. For a logged-in user, the cached bookings are listed at once, and the
     * fetch's request id is kept so that the BookingEvent handler can recognise its reply.
     */
    private void showMainView() {
        boolean loggedIn = UserAccountManager.getInstance(this).isLoggedIn();
        loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        bookingContainer.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (!loggedIn) {
            FleetManager.getInstance(this).stopTracking();
            return;
        }
        Booking draft = BookingManager.getInstance(this).getDraftBooking();
        pickupButton.setText(draft.hasPickupAddress() ? draft.getPickupAddress().getText()
                : getLocalizedString(R.string.generic_pickup));
        dropoffButton.setText(draft.hasDropoffAddress() ? draft.getDropoffAddress().getText()
                : getLocalizedString(R.string.generic_dropoff));
        FleetManager fleetManager = FleetManager.getInstance(this);
        // Posted on every rebuild so that map listeners follow the draft pickup, or the fleet
        // default when there is none.
        EventBus.getDefault().post(new MapCenterChangedEvent(getMapCenter()));
        fleetManager.startTracking();
        showDriverEta();
        refreshBookings();
        bookingsRequestId = BookingManager.getInstance(this).fetchAllBookings();
    }

    /** the draft's pickup, else the fleet's default location */
    private LatLng getMapCenter() {
        Booking draft = BookingManager.getInstance(this).getDraftBooking();
        if (draft.hasPickupAddress() && draft.getPickupAddress().hasLocation()) {
            return draft.getPickupAddress().getLocation().getLatLng();
        }
        return getConfig().getDefaultLocation();
    }

    private void showDriverEta() {
        NearbyDriver driver = FleetManager.getInstance(this).getClosestDriver();
        // The ETA is in seconds and is rounded up to whole minutes: adding 59 before dividing by
        // 60 turns 61 s into 2, 60 s into 1 and 0 s into 0.
        driverEtaText.setText(driver != null && driver.hasEta()
                ? String.format(getLocalizedString(R.string.main_closest_driver_eta), (driver.getEta() + 59) / 60)
                : getLocalizedString(R.string.main_no_driver));
    }

    private void refreshBookings() {
        // The list is rebuilt from scratch each time from BookingManager's cached bookings.
        bookingList.removeAllViews();
        List bookings = BookingManager.getInstance(this).getAllBookings();
        for (Object o : bookings) {
            Booking booking = (Booking) o;
            View row = getLayoutInflater().inflate(R.layout.list_item_booking, bookingList, false);
            ((TextView) row.findViewById(R.id.text_booking_list_item_reference)).setText(booking.getReference());
            ((TextView) row.findViewById(R.id.text_booking_list_item_phase)).setText(booking.getPhase() == null
                    ? "---" : getLocalizedString(booking.getPhase().getStringResId()));
            ((TextView) row.findViewById(R.id.text_booking_list_item_eta)).setText(booking.hasEtaTime()
                    ? DateFormat.getTimeFormat(this).format(new Date(booking.getEtaTime())) : "---");
            View cancelButton = row.findViewById(R.id.button_booking_list_item_cancel);
            // Cancel appears only on trackable bookings. The booking id is stored in the button's
            // tag, and onClick reads it back to cancel.
            cancelButton.setVisibility(booking.isTrackable() ? View.VISIBLE : View.GONE);
            cancelButton.setTag(booking.getId());
            cancelButton.setOnClickListener(this);
            // The booking named in the intent goes first with the flash background, while the
            // other rows keep the manager's order. A booking with a null id never matches.
            if (booking.getId() != null && booking.getId().equals(shownBookingId)) {
                row.setBackgroundResource(R.color.menu_item_flash);
                bookingList.addView(row, 0);
            } else {
                bookingList.addView(row);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_main_login:
                onAction(ACTION.SHOW_USER_PROFILE, null);
                break;
            case R.id.button_main_pickup:
            case R.id.button_main_dropoff:
                Intent intent = new Intent(this, AddressSearchActivity.class);
                // The search is centred on the same point as the map: the draft pickup, or else
                // the fleet default.
                intent.putExtra("asr_query_loc", getMapCenter());
                startActivityForResult(intent, v.getId() == R.id.button_main_pickup ? REQUEST_PICKUP : REQUEST_DROPOFF);
                break;
            case R.id.button_main_book:
                startActivityForResult(new Intent(this, ConfirmBookingActivity.class), REQUEST_BOOK);
                break;
            case R.id.button_booking_list_item_cancel:
                // The id comes from the tag set in refreshBookings; the list is redrawn when the
                // resulting BookingEvent arrives.
                BookingManager.getInstance(this).cancelBooking((String) v.getTag(), null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or a result without data leaves everything unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        BookingManager manager = BookingManager.getInstance(this);
        if (requestCode == REQUEST_BOOK) {
            // ConfirmBookingActivity returns the new booking's id under "cb_new_id"; that booking
            // is loaded and tracked.
            manager.startTracking(manager.loadBooking(data.getStringExtra("cb_new_id")));
        } else {
            try {
                // The address arrives as JSON text under "asr_addr". If it cannot be read, the
                // error is logged and the draft is left as it was.
                Address address = Address.fromJson(new JSONObject(data.getStringExtra("asr_addr")));
                Booking draft = manager.getDraftBooking();
                // The draft is edited under its own lock, as the other booking edits are, and then
                // handed back through setDraftBooking.
                synchronized (draft) {
                    if (requestCode == REQUEST_PICKUP) {
                        draft.setPickupAddress(address);
                    } else {
                        draft.setDropoffAddress(address);
                    }
                }
                manager.setDraftBooking(draft);
            } catch (JSONException e) {
                Logger.error("address result unreadable");
            }
        }
    }

    @Override
    public void onAction(ACTION action, Bundle args) {
        boolean loggedIn = UserAccountManager.getInstance(this).isLoggedIn();
        // A logged-out user asking for payment gets the profile screen instead. SHOW_MAIN_VIEW,
        // and any other action, only refreshes the main view, and only once initialized.
        if (action == ACTION.SHOW_USER_PROFILE || (action == ACTION.SHOW_PAYMENT && !loggedIn)) {
            startActivity(new Intent(this, UserProfileActivity.class));
        } else if (action == ACTION.SHOW_PAYMENT) {
            startActivity(new Intent(this, PaymentManagementActivity.class));
        } else if (AppController.getInstance().isInitialized()) {
            showMainView();
        }
    }

    @Override
    public void onEventMainThread(AppEvent e) {
        super.onEventMainThread(e);
        // A change in login state or the end of initialization rebuilds the whole view; new driver
        // info only updates the ETA line.
        if (e.type == AppEvent.TYPE.INIT_DONE || e.type == AppEvent.TYPE.LOGIN || e.type == AppEvent.TYPE.LOGOUT) {
            showMainView();
        } else if (e.type == AppEvent.TYPE.DRIVER_INFO_AVAILABLE) {
            showDriverEta();
        }
    }

    /**
     * Ignored while logged out; otherwise every BookingEvent redraws the list.
     */
    public void onEventMainThread(BookingEvent e) {
        if (UserAccountManager.getInstance(this).isLoggedIn()) {
            if (e.type == BookingEvent.TYPE.UPDATED && e.requestId == bookingsRequestId) {
                // the fetch stops tracking the bookings it updates: keep the trackable ones tracked
                BookingManager manager = BookingManager.getInstance(this);
                // Every cached booking is passed to startTracking, whatever its state.
                for (Object o : manager.getAllBookings()) {
                    manager.startTracking((Booking) o);
                }
            }
            refreshBookings();
        }
    }
}
