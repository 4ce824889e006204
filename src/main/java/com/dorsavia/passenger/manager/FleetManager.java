package com.dorsavia.passenger.manager;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;
import com.javadocmd.simplelatlng.LatLngTool;
import com.javadocmd.simplelatlng.util.LengthUnit;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.cache.VehicleTypeCache;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.LocationUpdatedEvent;
import com.dorsavia.passenger.event.MapCenterChangedEvent;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.model.NearbyDriver;
import com.dorsavia.passenger.model.VehicleType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FleetManager {

	/**
	 * Data older than this is treated as stale: the nearby-driver getters return an empty array or
	 * null once 60000 ms have passed since lastDriversUpdateTime.
	 */
	final static long DRIVERS_DATA_CACHE_LIFETIME_MS = DateUtils.MINUTE_IN_MILLIS; // one minute

	// bundled default fleet parameters, used when nothing is stored in the prefs
	private static final String DEFAULT_FLEET_PARAMS_JSON = "{\n\"name\": \"Example Taxi Company\",\n\"moto\": \"Get your private taxi in no time!\",\n\"alternative_pickup_pin_label\": null,\n\"support_email\": \"sales@fleet.example\",\n\"support_phone\": \"+44 20 7946 0000\",\n\"dropoff_mode\": 2,\n\"minimum_allowed_pickup_time_offset_in_minutes\": 0,\n\"maximum_allowed_pickup_time_offset_in_minutes\": 20160,\n\"cash_payment_method_enabled\": true,\n\"credit_card_payment_method_enabled\": true,\n\"account_payment_method_enabled\": false,\n\"paypal_payment_method_enabled\": false,\n\"bitcoin_payment_method_enabled\": false,\n\"payment_gateway_operator\": \"braintree\",\n\"payment_gateway_url\": \"https://addons.fleet.example/sample/braintree/checkout.php\",\n\"payment_gateway_clientside_encryption_key\": \"YOUR_PAYMENT_GATEWAY_ENCRYPTION_KEY\",\n\"payment_mode\": 1,\n\"onboarding_mode\": 0,\n\"passenger_adjustment_option_enabled\": true,\n\"min_passenger_count\" : 0,\n\"luggage_adjustment_option_enabled\": true,\n\"min_luggage_count\" : 0,\n\"vehicle_type_selection_enabled\": true,\n\"vehicle_type_any_enabled\": true,\n\"voucher_enabled\": true,\n\"min_voucher_length\": 1,\n\"max_voucher_length\": 8,\n\"driver_notes_enabled\": true,\n\"max_notes_length\": 256,\n\"default_location_latitude\": 51.5073509,\n\"default_location_longitude\": -0.1277583,\n\"booking_tracking_enabled\": true,\n\"booking_tracking_url\": \"https://addons.fleet.example/sample/booking-tracking/api.php\",\n\"track_nearby_cabs_enabled\": false,\n\"tos_must_accept_on_signup\": true,\n\"tos_url\": \"http://www.fleet.example/tos\",\n\"api_url\": \"https://api.fleet.example\",\n\"browser_api_key\": \"YOUR_BROWSER_API_KEY\",\n\"google_api_client_id\": \"YOUR_GOOGLE_API_CLIENT_ID\",\n\"google_api_private_key\": \"YOUR_GOOGLE_API_PRIVATE_KEY\",\n\"gcm_sender_id\": \"YOUR_GCM_SENDER_ID\",\n\"maps_api_key_android\": null,\n\"android_remote_monitoring_enabled\": true,\n\"android_remote_monitoring_api_key\": \"YOUR_REMOTE_MONITORING_API_KEY\",\n\"fleet_api_key\":\"YOUR_FLEET_API_KEY\",\n\"client_id\":\"YOUR_CLIENT_ID\",\n\"client_secret\":\"YOUR_CLIENT_SECRET\"\n}";

	// Context that holds the application
	Context context;

	// thread safe singleton instance
	private static volatile FleetManager instance = null;

	// all the preferences belonging to the application
	// are stored here in a thread-safe way. Use prefs.edit() to retrieve an editor.
	utilslib.SecurePreferences prefs;

	// fleet parameters
	private BookingConfig fleetParams;

	// vehicle types belonging to the fleet
	VehicleTypeCache vehicleTypes;

	// fleet status data
	NearbyDriver statusInfo = null;

	// drivers nearby, most recenlty polled locations
	List driverLocations = new ArrayList();
	/**
	 * Shares the driverLocations lock and the freshness check with driverLocations;
	 * getNearbyDriverInfo returns this map itself, not a copy.
	 */
	HashMap driverInfoMap;

	// time when driver locations were last updated
	long lastDriversUpdateTime = 0;

	// lock for the location to ensure a happens-before from writes
	Object locationLock = new Object();

	// last known device location
	private Location lastLocation;

	// current map center
	LatLng mapCenter = new LatLng(0, 0);

	// flag indicating whether the driver tracking task is running
	private AtomicBoolean trackingRunning = new AtomicBoolean(false);

	// periodically polls for nearby drivers while tracking is running
	private Runnable trackingTask = new NearbyDriversPoller(this);;

	// updates drivers on the map
	ServerCallback nearbyDriversCallback = new DriversResponseHandler(this);;

	// only one drivers fetch may ever be in progress
	private AtomicBoolean fetchInProgress = new AtomicBoolean(false);

	// maximum capacities over the fleet's vehicle types, computed lazily
	private Integer maxPassengerCount = null;
	private Integer maxLuggageCount = null;

	/**
	 * Private so that getInstance is the only way in. Registers with the default EventBus, so this
	 * instance receives location and map-center events for the life of the process.
	 */
	private FleetManager(final Context context) {
		// only hold to the application context
		this.context = context.getApplicationContext();
		// retrieve preferences
		final utilslib.KeyProvider settingsStore = utilslib.KeyProvider.getInstance(this.context);

		// there should be a single point where decisions are made around how to
		// request for preferences set by the user or keys which may need to be loaded from
		// local strore (such as fleet parameters after reloading the application).
		prefs = new utilslib.SecurePreferences(this.context, settingsStore, "k");

		// fleet parameters from the prefs if they exist
		fleetParams = getFleetParams();

		// cab types loaded from prefs (if they exist)
		vehicleTypes = VehicleTypeCache.getInstance(this.context, settingsStore.getPreferences());

		// Registration happens before driverInfoMap is assigned, so a handler that reads that map
		// during construction would see null.
		EventBus.getDefault().register(this);

		driverInfoMap = new HashMap();
	}

	public static FleetManager getInstance(Context context) {
		// The first check skips the lock once the instance exists; because the field is volatile,
		// a thread never sees a partly built object.
		if (instance == null) {
			// synchronized on the class object ensures thread-safe singleton
			synchronized (FleetManager.class) {
				// double-checked locking
				if (instance == null) {
					instance = new FleetManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Lazily builds fleetParams under the prefs lock. Stored prefs JSON wins; if it is missing or
	 * fromJson rejects it, the bundled defaults are applied to the same object. A JSONException is
	 * only logged, and the partly filled object is still returned.
	 */
	public BookingConfig getFleetParams() {
		utilslib.Logger.debug("[FLEETMANAGER] getFleetParams called");

		// thread safe retrieval of the fleet parameters
		synchronized (prefs) {
			// if the fleet params is null, replace them with an empty object
			if (fleetParams == null) {
				// Assigned before parsing, so later calls return this object even if both sources
				// fail, and no retry takes place.
				fleetParams = BookingConfig.create();
				// populate them from the serialized JSON in the prefs,
				// or from the bundled defaults
				try {
					// look it up from preferences
					String prefsJson = prefs.getString(
							CPrefKeys.FLEET.getKeyStr(), null);
					if (!TextUtils.isEmpty(prefsJson)) {
						// The early return skips the defaults entirely; if fromJson returns false,
						// the defaults are applied over whatever it already set.
						if (fleetParams.fromJson(new JSONObject(prefsJson))) {
							utilslib.Logger.debug("[FLEETMANAGER] app setting successfully updated from the cache");
							return fleetParams;
						}
						utilslib.Logger.error("[FLEETMANAGER]  Update from prefs failed");
					}
					// try assets
					String assetJson = DEFAULT_FLEET_PARAMS_JSON;
					if (!TextUtils.isEmpty(assetJson)) {
						JSONObject json = new JSONObject(
								assetJson);
						utilslib.Logger.debug("[FLEETMANAGER] Fleet params JSON loaded");
						// try to deserialize from the JSON asset
						if (!fleetParams.fromJson(json)) 
							utilslib.Logger.error("[FLEETMANAGER]  Update from assets failed");
					} else {
						utilslib.Logger.error("[FLEETMANAGER] No fleet params found, from the assets");
					}
				} catch (JSONException e) {
					utilslib.Logger.debug("[FLEETMANAGER] getFleetParam deserialization failed", e);
				}
			}
		}
		return fleetParams;
	}

	/**
	 * Replaces the in-memory params and writes them synchronously with commit(), so the next cold
	 * start reads the same values back from prefs.
	 */
	public void setFleetParams(BookingConfig params) {
		// thread safe setting of the fleet parameters
		// commits the params in a non-asynchronous way to prefs
		synchronized (prefs) {
			fleetParams = params;
			prefs.edit()
					.putString(CPrefKeys.FLEET.getKeyStr(), params.toJson().toString())
					.commit();
		}
	}

	/**
	 * Applies the JSON over the existing params and persists the result. If getFleetParams has
	 * never run, fleetParams is still null here and fromJson would throw.
	 */
	public void updateFromJson(JSONObject json) {
		// thread safe setting of the fleet parameters
		// commits the params in a non-asynchronous way directly to prefs
		synchronized (prefs) {
			if(json!=null&&!TextUtils.isEmpty(json.toString())) {
				fleetParams.fromJson(json);				
				prefs.edit()
				.putString(CPrefKeys.FLEET.getKeyStr(), fleetParams.toJson().toString())
				.commit();
			}
		}
	}

	/**
	 * Unlike updateFromJson, this change lives only in memory and is lost on restart unless
	 * setFleetParams is called afterwards.
	 */
	public void mergeFleetParams(JSONObject json) {
		// thread safe merging of the fleet parameters, not persisted to prefs
		synchronized (prefs) {
			
			if(json!=null&&!TextUtils.isEmpty(json.toString())) {
				fleetParams.merge(json);				
			}
		}
	}

	/**
	 * Fetches the fleet parameters from the server.
	 * 
	 * @param callback
	 *            if non-null, this callback is executed after the request
	 *            returns, otherwise, app event is posted.
	 */
	public void fetchFleetParams(OperationCallback callback) {
		// getFleetParams is passed so the request is built from the current config, which loads
		// the defaults if needed.
		EstimateRequester.fetchFleetParams(getFleetParams(),new FleetParamsResponseHandler(this, callback));
	}

	/**
	 * The cached max is computed once and stays until updateCapacityLimits runs again. It is null
	 * when there are no vehicle types, and 0 when none of them sets a passenger count.
	 */
	public Integer getMaxPassengerCount() {
		synchronized (vehicleTypes) {
			// returns the fleet's maximum passenger count.
			// if no vehicle types are available, returns null

			if (maxPassengerCount == null) {
				updateCapacityLimits();
			}

			return maxPassengerCount;
		}
	}

	/**
	 * @return 1 if at least one passenger fits into the fleet's vehicle
	 *         types, 0 otherwise.
	 */
	public int hasPassengerCapacity() {
		Integer n = getMaxPassengerCount();
		// Null and 0 both mean no capacity, so callers get a plain 0/1 flag.
		return (n != null && n >= 1) ? 1 : 0;
	}

	public Integer getMaxLuggageCount() {
		synchronized (vehicleTypes) {
			// returns the fleet's maximum luggage count.
			// if no vehicle types are available, returns null

			if (maxLuggageCount == null) {
				updateCapacityLimits();
			}

			return maxLuggageCount;
		}
	}

	/**
	 * @return 1 if at least one piece of luggage fits into the fleet's
	 *         vehicle types, 0 otherwise.
	 */
	public int hasLuggageCapacity() {
		Integer n = getMaxLuggageCount();
		return (n != null && n >= 1) ? 1 : 0;
	}

	public boolean isVehicleTypeSelectable() {
		// Needs at least two cached types. getVehicleTypeCount counts only the cache, so the
		// injected "any" type never counts toward this.
		return (getVehicleTypeCount() > 1 && getFleetParams().isVehicleTypeSelectionEnabled());
	}

	/**
	 * Recomputes the maximum passenger and luggage counts over all vehicle types.
	 */
	final void updateCapacityLimits() {
		// Uses getVehicleTypes, which may prepend "any". The loop only counts types whose
		// hasMaxPassengers or hasMaxLuggage flag is on. Example: capacities 4 and 7 with
		// luggage unset give maxPassengerCount 7 and maxLuggageCount 0.
		synchronized (vehicleTypes) {
			List vTypes = this.getVehicleTypes();

			// only proceed, if we have vehicle types
			if (vTypes.isEmpty()) {
				maxPassengerCount = null;
				maxLuggageCount = null;

				// skip through
				return;
			}

			int _maxPassengers = 0;
			int _maxLuggage = 0;

			for (Iterator it = vTypes.iterator(); it.hasNext();) {
				VehicleType vt = (VehicleType) it.next();

				if (vt.hasMaxPassengers() && vt.getMaxPassengers() > _maxPassengers) {
					_maxPassengers = vt.getMaxPassengers();
				}
				if (vt.hasMaxLuggage() && vt.getMaxLuggage() > _maxLuggage) {
					_maxLuggage = vt.getMaxLuggage();
				}
			}

			maxPassengerCount = _maxPassengers;
			maxLuggageCount = _maxLuggage;

		}
	}

	public void fetchVehicleTypes(CodeResultCallback callback) {
		new FetchVehicleTypesTask(this, callback).execute();

	}

	/** should always be run from a background thread! */
	public void fetchVehicleTypesSync(CodeResultCallback callback) {
		// The request runs in the calling thread, so calling this on the main thread fails fast
		// instead of blocking the UI.
		if (utilslib.ThreadUtils.isMainThread()) {
			throw new RuntimeException("should be run from the background thread!");
		}

		EstimateRequester.fetchVehicleTypes(getFleetParams(),new VehicleTypesResponseHandler(this,callback));
	}

	/**
	 * Adds a VehicleType retrieved from a server response to the internal vehicle
	 * type cache
	 */
	public boolean addVehicleType(JSONObject p) {
		synchronized (vehicleTypes) {
			return vehicleTypes.add(p);
		}
	}

	/** thread-safely returns the count of vehicle types held. */
	public int getVehicleTypeCount() {
		synchronized (vehicleTypes) {
			return vehicleTypes.getCount();
		}
	}

	public VehicleType getSelectedVehicleType() {
		synchronized (vehicleTypes) {
			// Fallback order: the user's selection, then "any" if the fleet allows it, then the
			// cache default, which may itself be null.
			VehicleType selectedType = vehicleTypes.getSelected();

			// fix for case if vehicle type any is enabled
			if (selectedType == null && getFleetParams().isVehicleTypeAnyEnabled()) {
				selectedType = VehicleType.any();
			}

			// one more check and fix
			if (selectedType == null) {
				selectedType = vehicleTypes.getDefault();
			}

			return (selectedType);
		}
	}

	/**
	 * The cache is read under the lock, but the "any" entry is added outside it, and only when
	 * more than one real type exists. Example: three cached types give a list of four with "any"
	 * at index 0. The add works only if getAll returns a mutable list.
	 */
	public List getVehicleTypes() {
		List vTypes;

		synchronized (vehicleTypes) {
			vTypes = vehicleTypes.getAll();
		}

		// inject the "any" vehicle type in front, if the user is allowed to select any car type
		// and there is not only one vehicle in the fleet.
		if (fleetParams != null && fleetParams.isVehicleTypeAnyEnabled()) {
			if (vTypes != null && vTypes.size() > 1) {
				utilslib.Logger.debug("injecting VehicleType any");

				vTypes.add(0, VehicleType.any());
			} else {
				utilslib.Logger.debug("skipping injection of VehicleType any, not enough vehicles in the fleet");
			}
		}

		return (vTypes);
	}

	/**
	 * Retrieves a VehicleType instance from the cache that matches the given
	 * name or null.
	 */
	public VehicleType getVehicleTypeByName(String name) {
		if (TextUtils.isEmpty(name)) {
			// return null for an empty name
			utilslib.Logger.error("invalid parameter");

			return null;
		}

		// check for the "any" vehicle type which (according to the definition)
		// is not in the cache
		if ("any".equals(name) && fleetParams != null
				&& fleetParams.isVehicleTypeAnyEnabled()) {
			return VehicleType.any();
		}

		synchronized (vehicleTypes) {
			return (vehicleTypes.get(name));
		}
	}

	/**
	 * Returns if this FM instance holds a vehicle type by the given name.
	 */
	public boolean hasVehicleType(String name) {
		if (TextUtils.isEmpty(name)) {
			// return false for an empty name
			utilslib.Logger.error("invalid parameter");

			return false;
		}

		// check for the "any" vehicle type which (according to the definition)
		// is not in the cache
		if ("any".equals(name) && fleetParams != null
				&& fleetParams.isVehicleTypeAnyEnabled()) {
			return true;
		}

		synchronized (vehicleTypes) {
			return (vehicleTypes.contains(name));
		}

	}

	/** thread-safely clear the internal vehicle type map */
	public void clearVehicleTypes() {
		// The null check can never take effect: synchronizing on a null vehicleTypes would already
		// have thrown.
		synchronized (vehicleTypes) {
			if (vehicleTypes != null) {
				vehicleTypes.clear();
			}
		}
	}

	public void onEvent(final LocationUpdatedEvent ev) {
		synchronized (locationLock) {
			this.lastLocation = ev.location;
		}
	}

	/**
	 * Observes map location updates and schedules a data fetch if necessary.
	 */
	public void onEvent(final MapCenterChangedEvent ev) {
		utilslib.Logger.debug("new map center: " + ev.center.toString());

		com.javadocmd.simplelatlng.LatLng previousCenter = null;
		com.javadocmd.simplelatlng.LatLng latLng = new com.javadocmd.simplelatlng.LatLng(ev.center.latitude,ev.center.longitude);
		
		// Reading the old center and storing the new one under one lock keeps the distance check
		// consistent with concurrent readers such as the poller.
		synchronized (locationLock) {
			previousCenter = new com.javadocmd.simplelatlng.LatLng(this.mapCenter.latitude,this.mapCenter.longitude);
			this.mapCenter = ev.center;
		}

		// refresh the map if the distance between the new and former center
		// seem to get
		// far enough
		if (this.trackingRunning.get()
				&& previousCenter != null
				&& LatLngTool.distance(previousCenter,latLng,LengthUnit.KILOMETER) > 100.0) {
			utilslib.Logger
					.debug("map location changed more than GUI_MAX_RADIUS_FOR_NEARBY_DRIVERS_SHOWN_KM");

			// resets the tracker and issues a new fetch
			startTracking();
		}
	}

	/**
	 * Idempotent: any queued poll is removed and exactly one immediate poll is posted, whether or
	 * not tracking was already running, so repeated calls never stack up pollers.
	 */
	public void startTracking() {
		Handler h = AppController.getInstance().getHandler();

		synchronized (driverLocations) {
			// remove all pending tracking tasks
			h.removeCallbacks(trackingTask);

			if (!trackingRunning.compareAndSet(false, true)) {
				// remove all tasks enqueued from the tracking task
				h.removeCallbacks(trackingTask);

				utilslib.Logger
						.debug("tracking was already running, removed the old pending tasks");
			} else {
				// log
				utilslib.Logger.debug("tracking started");
			}

			// post task to the queue to execute immediately
			AppController.getInstance().getHandler()
					.postDelayed(trackingTask, 0);
		}
	}

	public void stopTracking() {
		Handler h = AppController.getInstance().getHandler();

		// The flag is cleared and the queue emptied under the same lock the poller runs under, so
		// a poll in progress cannot re-post itself after this returns.
		synchronized (driverLocations) {
			// atomically set tracking to false
			this.trackingRunning.set(false);

			// ensure that events are removed from the handler queue and none
			// stays in it
			h.removeCallbacks(trackingTask);

		}
	}

	public LatLng[] getNearbyDriverLocations() {
		synchronized (driverLocations) {
			long currentTime = System.currentTimeMillis();

			// if the driver data is newer than the defined lifetime
			// then return it
			if (currentTime - lastDriversUpdateTime < DRIVERS_DATA_CACHE_LIFETIME_MS) {
				return ((LatLng[]) driverLocations.toArray(new LatLng[driverLocations.size()]));
			}

			// else return an empty array
			utilslib.Logger.warn("driver tracking result too old");

			return new LatLng[0];
		}
	}

	public HashMap getNearbyDriverInfo() {

		synchronized (driverLocations) {
			long currentTime = System.currentTimeMillis();

			// if the driver data is newer than the defined lifetime
			// then return it
			if (currentTime - lastDriversUpdateTime < DRIVERS_DATA_CACHE_LIFETIME_MS) {
				return (driverInfoMap);
			}

			return null;
		}
	}

	public int getFleetStatus() {
		synchronized (driverLocations) {
			// Returns -1 when there is no status info or it carries no status.
			return (null == statusInfo || !statusInfo.hasStatus()) ? -1
					: statusInfo.getStatus();
		}
	}

	public NearbyDriver getClosestDriver() {
		synchronized (driverLocations) {
			return statusInfo;
		}
	}

}
