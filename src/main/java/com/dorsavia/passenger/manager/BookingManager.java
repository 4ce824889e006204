package com.dorsavia.passenger.manager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.db.BookingDatabase;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.api.AddressApi;
import com.dorsavia.passenger.api.PaymentApi;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.util.CrashReporter;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.model.VehicleType;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns locally stored bookings, the draft booking, pending new-booking requests and
 * the tracking maps. It registers with the default EventBus for its whole lifetime, so the
 * instance is never collected once created.
 */
public class BookingManager {

    /**preference manager */
    private utilslib.SecurePreferences preferences;

    /**
     * Handle external object instantiations and making then manage the same
     * instance safely.
     */
    private static volatile BookingManager instance = null;

    /** holds bookings until original request id gives as the final id*/
    private Map newBookings = new HashMap<>();

    /** keeps tracking information for the bookings: bookingId -> phase */
    Map trackedPhases = new HashMap<>();

    /** timestamps for the tracked bookings: bookingId -> time */
    private Map trackedTimestamps = new HashMap<>();

    /** last route fetch times for the bookings on the way: bookingId -> time */
    private Map lastFetchTimes = new HashMap<>();

    /** lock object */
    Object lock = new Object();

    /** draft booking*/
    private Booking draftBooking = null;

    /** application context */
    Context context = null;

    /** link to booking tracking runnable */
    private Runnable trackingRunnable = new TrackingRunnable(this);

    /** database API */
    BookingDatabase database = null;


    /**
     * hide default constructor
     */
    private BookingManager(Context context) {

        // The application context is held so this long-lived singleton keeps no reference to an
        // activity.
        this.context = context.getApplicationContext();
        utilslib.KeyProvider keyProvider = utilslib.KeyProvider.getInstance(this.context);


        // The draft booking is persisted through these preferences, while booking rows go to the
        // database opened with the same key manager.
        preferences = new utilslib.SecurePreferences(this.context, keyProvider, "k");
        //open storage
        database = BookingDatabase.getInstance(this.context,
                keyProvider.getKey());

        //register this class to receive events
        EventBus.getDefault().register(this);

    }

    /**
     * Provides a singleton instance of this manager
     *
     * @return instance itself.
     */
    public static BookingManager getInstance(Context context) {
        // use double check approach here to make sure that it's thread safe
        if (instance == null) {
            // Double-checked locking works only because instance is volatile; without that,
            // another thread could see a partially built manager.
            synchronized (BookingManager.class) {
                if (instance == null) {
                    // The context of the first caller is the one kept; later callers' contexts are
                    // ignored.
                    instance = new BookingManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * sends a new booking to the server and keeps it until the request is answered
     */
    public int createBooking(final Booking booking) {

        utilslib.Logger.debug("[DORSAVIA] Start to create new booking");

        // A negative serial id means no request was sent, so nothing is queued. Otherwise the
        // booking waits in newBookings until the PAPI_BOOKINGS_POST_NEW response carrying the same
        // request id arrives.
        int serialId = EstimateRequester.createBooking(
                FleetManager.getInstance(context).getFleetParams(),
                UserAccountManager.getInstance(context).getAccount(),
                booking);


        //add booking to the map
        if (serialId >= 0) {
            newBookings.put(serialId, booking);
        }

        return serialId;
    }

    /**
     * cancels the given booking, the answer is handled by the callback
     */
    public int cancelBooking(final String bookingId, final String paymentToken) {

        utilslib.Logger.debug("");

        int serialId = -1;

        // The server answer goes to this callback rather than to the onEvent handler below.
        serialId = EstimateRequester.cancelBooking(
                FleetManager.getInstance(context).getFleetParams(),
                UserAccountManager.getInstance(context).getAccount(),
                bookingId, paymentToken, new CancelBookingCallback(this, bookingId));

        return serialId;
    }

    public void updateBookingStatus(String bookingId, String status) {
        // Locks the manager, not the database, so phase compare-and-save is atomic against other
        // status updates and draft changes.
        synchronized (this) {
            //load booking
            Booking booking = loadBooking(bookingId);
            if (booking != null) {

                //parse status
                Booking.PHASE newPhase = Booking.PHASE.fromString(status);
                // An unknown status string yields null and is logged, not applied.
                if (newPhase != null) {

                    //compare stuff
                    if (booking.getPhase() != newPhase) {
                        //update only if stuff changed
                        booking.setPhase(newPhase);


                        //means the booking is changed in the database
                        if (saveBooking(booking)) {

                            //update tracking state, if happened to be in the map
                            if (trackedPhases.containsKey(bookingId)) {
                                // Only bookings already tracked get their phase replaced. A status
                                // update never starts tracking by itself.
                                trackedPhases.put(bookingId, newPhase);
                            }

                            //broadcast update event
                            EventBus.getDefault().post(
                                    new BookingEvent(
                                            BookingEvent.TYPE.UPDATED, bookingId, -1));
                        }
                    } else {
                        utilslib.Logger.info("[DORSAVIA] ignoring booking status update, phase not updated");
                    }
                } else {
                    utilslib.Logger.error("[DORSAVIA] received invalid status from the backend");
                }
            } else {
                utilslib.Logger.warn("[DORSAVIA] received a status update for booking we don't have a local copy, fetching the missing booking...");
                // The fetched booking comes back later as PAPI_BOOKINGS_GET_SINGLE and is stored
                // there.
                EstimateRequester.getBooking(
                        FleetManager.getInstance(context).getFleetParams(),
                        UserAccountManager.getInstance(context).getAccount(),
                        bookingId);
            }
        }
    }

    /**
     * Adds a trackable booking to the tracked set and reschedules the tracking runnable to run at
     * once. Null or non-trackable bookings are only logged.
     */
    public void startTracking(final Booking booking) {

        //only trackable bookings
        if (booking != null && booking.isTrackable()) {

            //get the app handler
            final Handler handler = AppController.getInstance().getHandler();

            // trackedPhases doubles as the lock for all three tracking maps and for the runnable
            // queue.
            synchronized (trackedPhases) {
                //remove any previous runnable from the queue
                handler.removeCallbacks(trackingRunnable);
                if (trackedPhases.containsKey(booking.getId())) {
                    utilslib.Logger.info("[DORSAVIA] tracking is already running for the booking " + booking.getId());
                } else {
                    //put phase history
                    trackedPhases.put(booking.getId(), booking.getPhase());

                    //put initial timestamp
                    trackedTimestamps.put(booking.getId(), 0L);
                }

                // The runnable is removed and re-posted with zero delay even when the booking was
                // already tracked, so repeated calls never queue it twice.
                utilslib.Logger.debug("[DORSAVIA] tracking started");

                //post runnable to be executed
                AppController.getInstance().getHandler().postDelayed(
                        trackingRunnable, 0);
            }
        } else {
            utilslib.Logger.error("[DORSAVIA] invalid parameter");
        }
    }

    /**
     * Removes one booking from every tracking map. The runnable is cancelled only when no tracked
     * booking remains.
     */
    public void stopTracking(final String bookingId) {

        if (TextUtils.isEmpty(bookingId)) {
            utilslib.Logger.error("[DORSAVIA] invalid parameter");
        } else {

            //get the app handler
            final Handler handler = AppController.getInstance().getHandler();


            //remove booking from the map of tracked ones
            synchronized (trackedPhases) {
                trackedPhases.remove(bookingId);

                trackedTimestamps.remove(bookingId);

                lastFetchTimes.remove(bookingId);

                //check if there is no more trackable bookings
                if (trackedPhases.isEmpty()) {
                    utilslib.Logger.debug("[DORSAVIA] Tracking stopped, no trackable bookings");
                    handler.removeCallbacks(trackingRunnable);
                }
            }
        }
    }

    /**
     * Drops every tracked booking and cancels the runnable. It runs on logout.
     */
    public void stopAllTracking() {
        final Handler handler = AppController.getInstance().getHandler();
        synchronized (trackedPhases) {
            handler.removeCallbacks(trackingRunnable);
            trackedPhases.clear();
            trackedTimestamps.clear();
            lastFetchTimes.clear();
        }
    }

    /**
     * Updates the set of bookings on the way and fetches their routes
     * when they are stale.
     */
    final void updateTracking() {

        // Syncs lastFetchTimes with the tracked phases: only ON_THE_WAY bookings keep an entry,
        // and a null time marks one never fetched.
        synchronized (trackedPhases) {
            // Only the map values are changed here, not its keys, so iterating trackedPhases' key
            // set while doing so is allowed.
            for (String bookingId : (Set<String>) trackedPhases.keySet()) {

                Booking.PHASE phase = (Booking.PHASE) trackedPhases.get(bookingId);

                //special cases for handling different booking phases
                if (phase != Booking.PHASE.ON_THE_WAY) {

                    //if existed previously, remove
                    if (lastFetchTimes.containsKey(bookingId)) {
                        lastFetchTimes.remove(bookingId);
                    }
                } else {

                    //if not existed previously, add
                    if (!lastFetchTimes.containsKey(bookingId)) {
                        lastFetchTimes.put(bookingId, null);
                    }
                }
            }

            //fetch routes for tracked bookings if needed
            for (String bookingId : (Set<String>) lastFetchTimes.keySet()) {
                // fetchIfStale writes lastFetchTimes for a key that already exists. Replacing the
                // value does not disturb the key-set iteration.
                fetchIfStale(bookingId);
            }
        }
    }

    /**
     * Fetches a route when none was fetched yet or the last fetch is more than 120000 ms old.
     * Example: a route fetched at t=1,000,000 is refetched only after t=1,120,000.
     */
    private void fetchIfStale(String bookingId) {
        synchronized (trackedPhases) {
            Long lastTime = (Long) lastFetchTimes.get(bookingId);
            long currentTime = System.currentTimeMillis();
            // A null last time means the booking just entered ON_THE_WAY and needs a route at
            // once.
            if (lastTime == null || (lastTime + 120000L) < currentTime) {
                fetchRoute(bookingId, currentTime);
            }
        }
    }

    /**
     * The fetch time is recorded before any check, so a booking missing a driver location or
     * coordinates is not retried until 120 seconds pass. The caller must hold the trackedPhases
     * lock.
     */
    private void fetchRoute(String bookingId, long time) {
        //set new fetch time
        lastFetchTimes.put(bookingId, time);

        //get id and load booking from the database
        Booking booking = BookingManager.getInstance(context).loadBooking(bookingId);

        //make sure that booking exists
        if (booking != null && booking.hasDriverLocation() &&
                booking.getPhase() == Booking.PHASE.ON_THE_WAY) {

            //extract start/end locations
            Address start = booking.getPickupAddress();

            //make sure that pickup coordinates and destination coordinates exists
            if (start.hasLocation()) {

                LatLng startPoint = start.getLocation().getLatLng();
                // Without a destination with a location, no route request is made, but the fetch
                // time is still updated.
                if (booking.hasDropoffAddress()) {
                    Address end = booking.getDropoffAddress();

                    if (end.hasLocation()) {
                        LatLng endPoint = end.getLocation().getLatLng();

                        //send request & proceed with the callback
                        AddressApi.getRoute(
                                FleetManager.getInstance(context).getFleetParams(),
                                startPoint, endPoint, new EtaCallback(this, bookingId));
                    }
                }
            }
        }
    }

    /**
     * loads a draft booking from either the cache or the preferences in case
     * there is none in the cache. if no booking was found in the preferences
     * this creates a new empty booking draft and returns it
     *
     * @return booking instance if exists or an empty one otherwise
     */
    public Booking getDraftBooking() {
        // The draft is loaded at most once per process, and draft constraints are re-applied on
        // every read because fleet configuration may have changed.
        synchronized (this) {
            //if in memory booking does not exist, load from the preferences
            if (draftBooking == null) {
                //load last known draft
                String lastDraftJson = preferences.getString(
                        CPrefKeys.LAST_DRAFT_BOOKING.getKeyStr(), null);

                //if found, de-serialize
                if (!TextUtils.isEmpty(lastDraftJson)) {
                    // Corrupt stored JSON is reported and treated like no stored draft, so a fresh
                    // draft replaces it.
                    try {
                        draftBooking = Booking.fromJson(new JSONObject(lastDraftJson));
                    } catch (JSONException e) {
                        utilslib.Logger.error("de-serialization failed");
                        CrashReporter.report(e, "de-serialization failed");
                    }
                }
            }

            //if booking is not restored from the preferences, we should create it initially
            if (draftBooking == null) {
                utilslib.Logger.debug("[DORSAVIA] No persisted draft booking found");
                draftBooking = Booking.createDraft(context);
            }
            // Constraints may rewrite and persist the draft, which also posts
            // DRAFT_BOOKING_UPDATED from inside this getter.
            applyDraftConstraints();
        }
        return draftBooking;
    }

    /**
     * replaces draft booking with a new one and posted a notification about this
     */
    public void setDraftBooking(Booking newDraft) {
        // A null argument changes nothing but still posts the update event.
        synchronized (this) {
            if (newDraft != null) {

                //set the reference
                draftBooking = newDraft;

                //write to the disk
                String json = draftBooking.toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString();
                // commit writes synchronously while the manager lock is held.
                preferences.edit().putString(CPrefKeys.LAST_DRAFT_BOOKING.getKeyStr(), json).commit();
            }
        }

        //post draft update
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.DRAFT_BOOKING_UPDATED));
    }

    /**
     * resets the existing draft booking
     */
    private void resetDraftBooking() {

        // Replaces the draft with a fresh one but carries over the previous payment method, which
        // may be null.
        utilslib.Logger.debug("[DORSAVIA] clearing the draft booking");

        synchronized (this) {
            //get payment method
            CommonParams.PAYMENT_METHOD method = null;
            if (draftBooking != null) {
                method = draftBooking.getPaymentMethod();
            }

            //clear the existing draft booking
            draftBooking = Booking.createDraft(context);
            draftBooking.setPaymentMethod(method);
            // setDraftBooking already posts DRAFT_BOOKING_UPDATED, so the post below sends a
            // second event.
            setDraftBooking(draftBooking);
        }

        //post draft update
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.DRAFT_BOOKING_UPDATED));
    }

    /**
     * applies appropriate constraints for the draft booking based on
     * the configuration available.
     */
    private void applyDraftConstraints() {
        // Brings the draft in line with the fleet configuration. The draft is persisted only when
        // a field changed, except that non-payment drafts are always rewritten.
        synchronized (this) {

            //do nothing if the booking is null
            if (draftBooking != null) {

                boolean requiresUpdate = false;

                //get config
                FleetManager fleetManager = FleetManager.getInstance(context);
                BookingConfig config = fleetManager.getFleetParams();

                //check vehicle type selection
                if (config.isVehicleTypeSelectionEnabled()) {

                    //check if there is any available type
                    if (fleetManager.getVehicleTypeCount() > 0) {
                        // The draft's vehicle type is replaced only when it has none, or when the
                        // fleet no longer offers a type with that name.
                        VehicleType vehicleType = fleetManager.getSelectedVehicleType();

                        //only when a vehicle type is selected
                        if (vehicleType != null) {

                            //validate the new vehicle type in the booking
                            if (!draftBooking.hasVehicleType() ||
                                    !fleetManager.hasVehicleType(draftBooking.getVehicleType().getName())) {
                                draftBooking.setVehicleType(vehicleType);
                                requiresUpdate = true;
                            }
                        }
                    }
                } else {

                    //selection is not available anymore, reset the vehicle type
                    if (draftBooking.hasVehicleType()) {
                        draftBooking.setVehicleType(null);
                        requiresUpdate = true;
                    }
                }

                //check passenger count selection
                if (config.isPassengerCountEnabled() && fleetManager.getVehicleTypeCount() > 0) {
                    if (draftBooking.hasPassengerCount()) {

                        //check the parameters
                        int passengerCount = draftBooking.getPassengerCount();

                        // Clamps to the fleet maximum first, then the configured minimum wins.
                        // Example: count 9, max 6, min 1 gives 6; count 0, min 1 gives 1.
                        if (passengerCount > fleetManager.getMaxPassengerCount()) {
                            passengerCount = fleetManager.getMaxPassengerCount();
                            draftBooking.setPassengerCount(passengerCount);
                            requiresUpdate = true;
                        }
                        // If the minimum exceeds the maximum, the result is the minimum.
                        if (passengerCount < config.getMinPassengerCount()) {
                            passengerCount = config.getMinPassengerCount();
                            draftBooking.setPassengerCount(passengerCount);
                            requiresUpdate = true;
                        }
                    } else {

                        //set the supported default
                        draftBooking.setPassengerCount(fleetManager.hasPassengerCapacity());
                        requiresUpdate = true;
                    }
                } else {

                    //selection is not available anymore, reset the booking
                    if (draftBooking.hasPassengerCount()) {
                        draftBooking.setPassengerCount(null);
                        requiresUpdate = true;
                    }
                }

                //check luggage count selection
                if (config.isLuggageCountEnabled() && fleetManager.getVehicleTypeCount() > 0) {
                    if (draftBooking.hasLuggageCount()) {

                        //check the parameters
                        int luggageCount = draftBooking.getLuggageCount();
                        // Same clamp order as the passenger count: the maximum first, then the
                        // minimum.
                        if (luggageCount > fleetManager.getMaxLuggageCount()) {
                            luggageCount = fleetManager.getMaxLuggageCount();
                            draftBooking.setLuggageCount(luggageCount);
                            requiresUpdate = true;
                        }
                        if (luggageCount < config.getMinLuggageCount()) {
                            luggageCount = config.getMinLuggageCount();
                            draftBooking.setLuggageCount(luggageCount);
                            requiresUpdate = true;
                        }
                    } else {

                        //set the supported default
                        draftBooking.setLuggageCount(fleetManager.hasLuggageCapacity());
                        requiresUpdate = true;
                    }


                } else {

                    //selection is not available anymore, reset the booking
                    if (draftBooking.hasLuggageCount()) {
                        draftBooking.setLuggageCount(null);
                        requiresUpdate = true;
                    }
                }

                //only run the payment configuration logic if the payment is required
                if (draftBooking.requiresPayment()) {

                    CommonParams.PAYMENT_METHOD method = draftBooking.getPaymentMethod();

                    //check if selected payment method is available
                    boolean methodUnavailable = false;

                    // Each line flags the current method only if it is that method and the config
                    // disables it. A null method is never flagged.
                    methodUnavailable = (!config.isCashEnabled() && (method == CommonParams.PAYMENT_METHOD.CASH));
                    methodUnavailable |= (!config.isCreditCardEnabled() && (method == CommonParams.PAYMENT_METHOD.CREDIT_CARD));
                    methodUnavailable |= (!config.isAccountEnabled() && (method == CommonParams.PAYMENT_METHOD.ACCOUNT));
                    methodUnavailable |= (!config.isPaypalAllowed() && (method == CommonParams.PAYMENT_METHOD.PAYPAL));
                    methodUnavailable |= (!config.isBitcoinEnabled() && (method == CommonParams.PAYMENT_METHOD.BITCOIN));

                    if (methodUnavailable) {
                        requiresUpdate = true;
                        draftBooking.setPaymentMethod(config.getDefaultPaymentMethod());
                    }

                } else {

                    //make sure the payment method is set to default
                    requiresUpdate = true;
                    // Bookings without payment are always reset to the default method and always
                    // rewritten.
                    draftBooking.setPaymentMethod(config.getDefaultPaymentMethod());
                }

                //write changes
                if (requiresUpdate) {
                    setDraftBooking(draftBooking);
                }
            }
        }
    }


    /**
     * Writes are serialized on the database object.
     */
    public boolean saveBooking(Booking booking) {

        //write to db
        synchronized (database) {
            return database.save(booking);
        }
    }

    /**
     * Loads are not synchronized on the database, unlike the writes.
     */
    public Booking loadBooking(String bookingId) {
        return database.load(bookingId);
    }

    public List getAllBookings() {
        synchronized (database) {
            return database.getAll();
        }
    }

    public boolean storeBookingJson(JSONObject bookingJson) {
        synchronized (database) {
            return database.updateBooking(bookingJson);
        }
    }

    public void closeDatabase() {
        synchronized (database) {
            // The null check runs after synchronizing on the database, so a null database would
            // already have failed there.
            if (database != null) {
                database.close();
            }
        }
    }




    /**
     * Logout stops all tracking so no polling continues for the old account.
     */
    public void onEvent(AppEvent event) {

        utilslib.Logger.debug("type = " + event.type);

        if (event.type == AppEvent.TYPE.LOGOUT) {
            stopAllTracking();
            // the stored bookings belong to the account that logged out
            synchronized (database) {
                database.deleteAll();
            }
        }
    }


    /**
     * entry point for the client requested single booking fetch
     */
    public int fetchBooking(String bookingId) {
        // The response arrives as PAPI_BOOKINGS_GET_SINGLE.
        return EstimateRequester.getBooking(FleetManager.getInstance(context).getFleetParams(),
                UserAccountManager.getInstance(context).getAccount(), bookingId);
    }


    /**
     * entry point for the client requested bookings fetch
     */
    public int fetchAllBookings() {
        // Requests up to 40 bookings from offset 0. The response is processed by
        // BookingUpdateTask.
        return EstimateRequester.getBookings(
                FleetManager.getInstance(context).getFleetParams(),
                UserAccountManager.getInstance(context).getAccount(),
                null, 40, 0);
    }

    /**
     * handles the responses of the booking requests
     */
    public void onEvent(RequestFailedEvent event) {


        if (UserAccountManager.getInstance(context).getState() !=
                UserAccountManager.STATE.LOGGED_IN) {
            utilslib.Logger.debug("[DORSAVIA] ignoring event, because not logged in");
            return;
        }

        int requestId = event.requestId;

        utilslib.Logger.debug("[DORSAVIA] new booking post processing started with type: "
                + event.type + " db not null: " + (database != null));

        // Nothing is processed without an event type and an open database.
        if (event.type != null && database != null) {
            switch (event.type) {
                case PAPI_BOOKINGS_POST_NEW:
                    utilslib.Logger.debug("[DORSAVIA] new booking payment started started");
                    if (!event.isError()) {

                        //check if this booking id is in the list
                        if (newBookings.containsKey(requestId)) {
                            utilslib.Logger.debug("[DORSAVIA] new booking with requestId " + requestId + " confirmed");

                            Booking booking = (Booking) newBookings.get(requestId);
                            // The transaction id is read before applyUpdate may overwrite booking
                            // fields, so payment uses the value sent with the request.
                            String transactionId = booking.getTransactionId();
                            // If applyUpdate reports no change, the booking stays in newBookings
                            // and no NEW event is sent, yet the draft is still reset below.
                            if (booking.applyUpdate(event.json.optJSONObject("booking"),
                                    System.currentTimeMillis())) {
                                //means the booking is changed in the database
                                if (BookingManager.getInstance(context).saveBooking(booking)) {
                                    //remove requestId from flag list
                                    newBookings.remove(requestId);

                                    //broadcast the new booking
                                    EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.NEW, booking.getId(), requestId));
                                }

                                //now also do a payment processing if needed
                                if (CommonParams.PAYMENT_MODE.PREPAID.equals(FleetManager.getInstance(context).getFleetParams().getPaymentMode()) &&
                                        CommonParams.PAYMENT_METHOD.CREDIT_CARD.equals(booking.getPaymentMethod())) {

                                    //now do payment processing
                                    if (booking.hasCost() == false || booking.isPaid() == true) {
                                        //nothing to pay or already paid
                                        utilslib.Logger.error("[DORSAVIA] No cost for prepaid booking or " +
                                                "booking is paid! This booking will never be paid, " +
                                                "because of loss of mNewBookings queue, it will stay for ever in draft state");

                                        // Entry is dropped only when nothing is payable. Otherwise
                                        // it stays until payment completes or is handled
                                        // elsewhere.
                                        if (newBookings.containsKey(requestId)) {
                                            newBookings.remove(requestId);
                                        }

                                    } else {

                                        //following method sends a request and processed at the callback
                                        PaymentCallback callback = new PaymentCallback(BookingManager.this);

                                        //now do a payment processing
                                        UserAccount account = UserAccountManager.getInstance(context).getAccount();

                                        //submit the process
                                        PaymentApi.submitPayment(context, FleetManager.getInstance(context).getFleetParams(), account, booking, transactionId, callback);
                                    }
                                }


                            }

                            //now clear the draft booking
                            resetDraftBooking();
                        } else {
                            utilslib.Logger.info("[DORSAVIA] received a booking belonging to the user even while was not in the mNewBookings");
                            // A response for a request not in newBookings is stored as a new
                            // booking. No payment is attempted for it.
                            Booking booking = Booking.fromJson(event.json.optJSONObject("booking"));

                            //means the booking is changed in the database
                            if (BookingManager.getInstance(context).saveBooking(booking)) {

                                //broadcast the new booking
                                EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.NEW, booking.getId(), requestId));

                            }
                            //here only if we are booking prepaid by creditcard.
                            if (CommonParams.PAYMENT_MODE.PREPAID.equals(FleetManager.getInstance(context).getFleetParams().getPaymentMode()) &&
                                    CommonParams.PAYMENT_METHOD.CREDIT_CARD.equals(booking.getPaymentMethod())) {

                                utilslib.Logger.error("[DORSAVIA] This booking will never be paid, " +
                                        "because of loss of mNewBookings queue, it will stay for ever in draft state");
                            }
                        }


                    } else {

                        // On error the pending entry is dropped and both a BookingEvent and a user
                        // dialog are emitted.
                        utilslib.Logger.debug("[DORSAVIA] new booking removed from db because of an error.");

                        //remove from the pending bookings
                        newBookings.remove(requestId);

                        //post error
                        EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, (Set) null, requestId));
                        //poping up an error message!
                        AppController.getInstance().enqueueNotification(new AlertDialogInfo(null, event.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body)),
                                true, -1, requestId));
                    }
                    break;
                case PAPI_BOOKINGS_GET_SINGLE: {

                    utilslib.Logger.debug("[DORSAVIA] booking get single requested");
                    boolean success = false;
                    if (!event.isError()) {

                        //de-serialize booking
                        JSONObject bookingJson = event.json.optJSONObject("booking");
                        // Fails with an ERROR event when the response has no booking object or
                        // storing it fails.
                        if (bookingJson != null && BookingManager.getInstance(context).storeBookingJson(bookingJson)) {

                            //extract id
                            String bookingId = bookingJson.optString("pk");

                            //if in tracked map, fetch
                            synchronized (trackedPhases) {
                                // A fresh tracked booking may need a route, subject to the
                                // 120-second rule.
                                if (trackedPhases.containsKey(bookingId)) {
                                    fetchIfStale(bookingId);
                                }
                            }

                            //send update event
                            EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.UPDATED, bookingId, event.requestId));
                            success = true;
                        }
                    }

                    //send error event
                    if (!success) {
                        EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, (Set) null, event.requestId));
                    }
                    break;
                }
                case PAPI_BOOKINGS_GET_ALL:
                    utilslib.Logger.debug("[DORSAVIA] booking get all requested");
                    // Bulk updates run in an AsyncTask instead of the event thread.
                    new BookingUpdateTask(BookingManager.this, event).execute();
                    break;
                case PAPI_BOOKINGS_UPDATE_PAYMENT:

                    utilslib.Logger.debug("[DORSAVIA] BOOKING UPDATE PAYMENT");
                    try {
                        Log.i("DORSAVIA", "[PAYPAL] answer from server: " + event.json.toString(4));
                    } catch (JSONException e) {
                        Log.e("DORSAVIA", "[PAYPAL] Could not parse the answer: ", e);

                    }
                    if (event.isError()) {
                        EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, (Set) null, event.requestId));
                    } else {
                        EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.UPDATED, (Set) null, event.requestId));
                    }

                    break;

                case PAPI_BOOKINGS_CANCEL:
                    // Cancellations are answered through CancelBookingCallback, so this type is
                    // only logged.
                    utilslib.Logger.error("[DORSAVIA] Should not end up here, cancellation are handled by listener");
                    break;
                case PAPI_BOOKINGS_TRACK:
                    if (!event.isError()) {

                        //load bookings
                        JSONArray bookingsArray = event.json.optJSONArray("bookings");

                        //log
                        utilslib.Logger.debug("[DORSAVIA] received " + (bookingsArray != null ? bookingsArray.length() : 0) + " tracking updates");

                        //iterate over the update
                        if (bookingsArray != null) {
                            for (int i = 0; i < bookingsArray.length(); ++i) {
                                // An entry that is not an object gives null and is passed to
                                // storeBookingJson as is.
                                JSONObject bookingJson = bookingsArray.optJSONObject(i);


                                //store the updated stuff
                                if (BookingManager.getInstance(context).storeBookingJson(bookingJson)) {

                                    //extract id
                                    String bookingId = bookingJson.optString("pk");

                                    //if in tracked map, take the polled phase and fetch
                                    synchronized (trackedPhases) {
                                        if (trackedPhases.containsKey(bookingId)) {
                                            trackedPhases.put(bookingId, loadBooking(bookingId).getPhase());
                                            fetchIfStale(bookingId);
                                        }
                                    }

                                    //send a booking event
                                    EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.UPDATED, bookingId, event.requestId));
                                } else {
                                    utilslib.Logger.warn("[DORSAVIA] ignoring a failed booking update for the booking:\n" + bookingJson);
                                }
                            }
                        }
                    } else {
                        utilslib.Logger.info("[DORSAVIA] Error with request of type PAPI_BOOKINGS_TRACK, requestId =" + event.requestId);
                        EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, (Set) null, event.requestId));
                    }
                    break;
                default:

                    utilslib.Logger.info("[DORSAVIA] Response of type " + event.type + "not handled here");

                    break;

            }

        } else {
            utilslib.Logger.debug("[DORSAVIA] new booking post processing ended with failed repsonse");
        }

    }


}
