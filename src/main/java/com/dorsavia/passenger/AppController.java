package com.dorsavia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.androidquery.service.MarketService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.ApiRequest;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.api.RequestFactory;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.util.CrashReporter;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.BookingConfig;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import utilslib.BaseApplication;
import utilslib.KeyProvider;
import utilslib.LocaleUtil;
import utilslib.Logger;
import utilslib.SecurePreferences;

/**
 * Application singleton. It owns the Volley queue, holds API requests back while fleet or user
 * tokens are fetched, queues user notifications and caches fleet configuration.
 */
public class AppController extends BaseApplication {

    // instance of AppController
    static AppController instance;

    /**
     * Volatile so that reads from any thread see the latest value without locking.
     */
    private static volatile long startTime = 0L;

    // Volley request queue
    private RequestQueue requestQueue;

    private Object configLock = new Object();

    private BookingConfig currentConfig;
    private BookingConfig pendingConfig;

    /**
     * Guards inFlightRequests, requestsAwaitingToken, pendingRefreshRequests and both token
     * request ids; all of these are changed together under this lock.
     */
    Object requestLock = new Object();
    // requests successfully started with Volley, while waiting for the response
    private Map inFlightRequests = new HashMap();

    // the request id of current fleet token related request
    volatile Integer fleetTokenRequestId = null;

    // requests waiting for a fleet-wide access token to be retrieved
    Map requestsAwaitingToken = new HashMap();

    // id of current pending refresh request
    volatile Integer tokenRefreshId = null;

    // pending requests stored while an access token refresh is executed
    Map pendingRefreshRequests = new HashMap();

    private AlertDialogInfo lastNotification;

    // queue for notifications (to be displayed to user using alerts/toasts)
    private List notificationQueue =  new ArrayList();

    // main handler
    private Handler mainHandler = new Handler();

    // variable used temporary save Intents for applying it independently of
    // the passenger mode state
    Intent pendingIntent = null;

    /** instance of the shared preferences container */
    private SecurePreferences preferences;

    /**
     * Set by the initialization task. scheduleInitialization refuses to run once it is true.
     */
    AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Fleet-wide access token.
     */
    private String fleetAccessToken = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startTime = System.currentTimeMillis();
        Logger.setTag("DORSAVIA");

        try {
            boolean disabled = false;
            boolean reportingDisabled = CrashReporter.isReportingDisabled();
            String pkg = getPackageName();
            // staging builds always keep crash reporting enabled
            if (pkg == null || !pkg.contains(".staging")) {
                disabled = reportingDisabled;
            }
            Logger.debug("[APP CONTROLLER] Fabric/Crashlytics disabled == " + disabled);
            Crashlytics crashlytics = new Crashlytics.Builder()
            .core(new CrashlyticsCore.Builder().disabled(disabled).build())
            .build();
            Fabric.with(new Fabric.Builder(this)
            .debuggable(false)
            .kits(crashlytics)
            .build());

            Answers.getInstance().logEvent("app started");

        } catch (Exception ex) {
            Logger.debug("[APP CONTROLLER] Initializing Crashlytics failed", ex);
        }
        try {
            // init fonts
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/OpenSans-Light.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build());

        } catch (Exception ex) {
            Logger.error("font initialization failed");
            CrashReporter.report(ex, "font initialization failed");
        }


        // Initialization runs 500ms later on the main handler, not inside onCreate.
        scheduleInitialization();
    }

    /**
     * Returns the instance of the {@link AppController} class
     */
    public static synchronized AppController getInstance() {
        return instance;
    }


    public long getStartTime() {
        return startTime;
    }

    public boolean isInitialized() {
        return initialized.get();
    }


    /**
     * Schedules the initialization of object references and other variables.
     *
     * This method should be called once.
     */
    private void scheduleInitialization() {
        if (initialized.get()) {
            throw new IllegalStateException("initialization should be done only once");
        }

        // use an initialization delay of half a second
        getHandler().postDelayed(new AppStarter(this), 500L);
    }

    public Handler getHandler() {
        return mainHandler;
    }

    public void enqueueNotification(AlertDialogInfo alert) {
        if (alert != null) {
            synchronized (notificationQueue) {
                // queue only not duplicated messages
                if (!alert.isSameAs(lastNotification)
                        || notificationQueue.size() == 0) {
                    notificationQueue.add(alert);
                }

                lastNotification = alert;
            }

            // The event is posted even when the alert was dropped as a duplicate.
            EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.NOTIFICATION_MESSAGE_AVAILABLE));
        }
    }

    /**
     * Returns true if this {@link AppController} has any notifications in the queue.
     */
    public boolean hasNotifications() {
        return notificationQueue.size() > 0;
    }

    public AlertDialogInfo dequeueNotification() {
        AlertDialogInfo alert = null;

        synchronized (notificationQueue) {
            if (notificationQueue.size() > 0) {
                alert = (AlertDialogInfo)notificationQueue.remove(0);
                // notification dequeued allow duplicates again
                if (notificationQueue.isEmpty()) {
                    lastNotification = null;
                }
            }
        } // end synchronized

        return alert;
    }

    public RequestQueue getRequestQueue() {
        // Locks on the singleton so that concurrent callers create only one RequestQueue.
        synchronized (instance) {
            // instantiate the RequestQueue
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            }
        }

        return requestQueue;
    }


    /**
     * Adds a {@link ApiRequest} to the request queue, or holds it back while
     * an access token retrieval or refresh is pending.
     */
    public void addToRequestQueue(ApiRequest r) {

        // Requests without an endpoint are rejected before any locking.
        if (r == null || r.endpoint == null) {
            Logger.error("[APP CONTROLLER] invalid parameter");
            return;
        }

        synchronized (requestLock) {
            // flag which indicates whether the given request should be enqueued instead
            // of executed right away
            boolean enqueue = false;

            // Only requests to the app's own API take part in the token hold-back logic; other
            // requests go straight to Volley.
            if (r.endpoint.isOurApi()) {
                // check pending requests, and queue this request if necessary
            	
            	// first check if request needs fleet access token
            	if (r.endpoint.acceptsFleetAccessToken()) {
            		
            		// While a fleet token fetch is running, the request waits in
            		// requestsAwaitingToken instead of starting a second fetch.
            		if (fleetTokenRequestId != null) {
                		// retrieval for token is in progress, queue this request
                		Logger.debug("[APP CONTROLLER] fleet access token retrieval in progress");                		
                		requestsAwaitingToken.put(r.id, r);
                		enqueue = true;
                	} else {
                		// check stored token value
                		String token = getPreferences().getString(CPrefKeys.FLEET_ACCESS_TOKEN.getKeyStr(), null);
                		if (TextUtils.isEmpty(token)) {
                			// we don't have a access token, start retrieval process
                			Logger.debug("[APP CONTROLLER] fleet access token missing, requesting a new");
                			requestsAwaitingToken.put(r.id, r);
                			// The first request that finds no stored fleet token starts the fetch.
                			// Later requests see fleetTokenRequestId set and only queue up.
                			requestFleetAccessToken(null);
                			enqueue = true;
                		} else {                		
                			// set the token value as URL parameter value
                			r.params.put("access_token", token);
                		}
                	} 
                } else {
                	// check if there is a pending refresh request
                	if (tokenRefreshId != null) {
                		// refresh token is pending, queue this request
                		Logger.info("[APP CONTROLLER] request "+r.id+
                				" queued, waiting for pending refresh request to finish");
                		pendingRefreshRequests.put(r.id, r);
                		enqueue = true;
                	} // end if
                } // end if
            }

            // build volley request and add it to request queue
            if (!enqueue) {
                try {
                    Request vr = RequestFactory.build(r);
                    getRequestQueue().add(vr);
                    // The request is recorded as in flight only after Volley accepted it. Token
                    // handlers look it up here by id in order to re-queue it.
                    inFlightRequests.put(r.id, r);

                } catch (UnsupportedEncodingException uee) {
                    String msg = "failed in building a volley request";
                    Logger.error(msg);
                    CrashReporter.report(uee, msg);
                    Logger.debug("[APP CONTROLLER] addToRequestQueue exception : ", uee);
                }
            }
        }

    }

    public void cancelInFlightRequest(int requestId) {
        // remove the request from the in-flight list
        synchronized (requestLock) {
            inFlightRequests.remove(requestId);
        }
    } // end method


    /**
     * Event fired when a request fails.
     * 
     * @param e the request failed event containing the request id
     */
    public void onEvent(RequestFailedEvent e) {
    	// A failed request is removed from inFlightRequests. Any handler that needs it must run
    	// before this event is handled.
    	cancelInFlightRequest(e.requestId);
    }

    /**
     * Fetches the fleet-wide access token.
     * 
     * @param e the request failed event which started this procedure, may be null
     */
    public void requestFleetAccessToken(RequestFailedEvent e) {
    	Logger.debug("Procedure for getting fleet access token started");
    	// start retrieval process
        synchronized(requestLock) {
			BookingConfig fleetParams = FleetManager.getInstance(this).getFleetParams();

			fleetTokenRequestId = EstimateRequester.requestFleetToken(fleetParams, new AuthCodeExchangeCallback(this, fleetParams, new AccessTokenRefreshCallback(this)));

			ApiRequest failedRequest = null;
			if (e != null) {
				// The failed request is moved to the awaiting queue only if it is still in flight
				// and the token fetch actually started.
				failedRequest = (ApiRequest) inFlightRequests.get(e.requestId);
			}
			if (fleetTokenRequestId != null && failedRequest != null) {
				Logger.debug("re-queuing the failed request with id "+e.requestId);
				// the token retrieval has been started, re-queue this request
				requestsAwaitingToken.put(e.requestId, failedRequest);

				// remove failed request from the inFlightRequests queue
				inFlightRequests.remove(e.requestId);
			}
        } //end synchronized
    }

    public void refreshAccessToken(RequestFailedEvent e) {

        synchronized(requestLock) {

            ApiRequest failedRequest = null;
            if (e != null) {
                failedRequest = (ApiRequest) inFlightRequests.get(e.requestId);
            }



            if (failedRequest != null) {
                // access token expired: start refresh procedure
                Logger.info("access token is expired, refreshing...");
                AccessTokenPersistCallback finalCb = new AccessTokenPersistCallback(this);

                String rt = UserAccountManager.getInstance(this).getAccount().getRefreshToken();

                BookingConfig fleetParams = FleetManager.getInstance(this).getFleetParams();

                // A null id means no refresh was started; the failed request then stays in
                // inFlightRequests. A refresh in progress is waited for, not started again.
                if (tokenRefreshId == null) {
                    tokenRefreshId = EstimateRequester.refreshAccessToken(fleetParams, rt, finalCb);
                }

                if (tokenRefreshId != null) {
                    Logger.debug("re-queuing the failed request with id "+e.requestId);
                    // access token is expired but we have started the refresh procedure
                    // re-queue this request
                    pendingRefreshRequests.put(e.requestId, failedRequest);

                    // remove failed request from the inFlightRequests queue
                    inFlightRequests.remove(e.requestId);
                }
            } else {
                // log the inconsistence state
                Logger.error("request "+e.requestId+" lost from the mPendingRequest queue.");
            }
        } //end synchronized

    }

    //
    // pending intent mechanism
    //

    public void setPendingIntent(Intent intent) {
        synchronized (AppController.this) {
            pendingIntent = intent;
        }
    }

    //
    // private preferences container
    //

    public SecurePreferences getPreferences() {
        synchronized (AppController.this) {
            if (preferences == null) {
                // Created lazily under the instance lock, so all callers share one
                // SecurePreferences.
                preferences = new SecurePreferences(this, KeyProvider.getInstance(this), "k");
            }
        }
        return preferences;
    }

    //
    // access token used by all fleets
    //

    public void setFleetAccessToken(String accessToken) {
        synchronized(this) {
            this.fleetAccessToken = accessToken;
        }
    }

    public String getFleetAccessToken() {
        return fleetAccessToken;
    }

    //
    // app event handler
    //

    public void onEventMainThread(AppEvent e) {
        Logger.debug("Received AppEvent: "+e.type);
        if (e.type == AppEvent.TYPE.FLEET_DATA_UPDATED) {
            // config changed, get the new one
            synchronized (configLock) {
                // The new config is only staged here; getFleetConfig swaps it in on its next call.
                pendingConfig = FleetManager.getInstance(this).getFleetParams();
            }

        }
    }

    //
    // handle Fleet parameters (i18n Strings)
    //

    public BookingConfig getFleetConfig() {
        synchronized (configLock) {
            // The first call loads the config; later calls adopt any staged config. Until then,
            // readers keep the previous config.
            if (currentConfig == null) {
                currentConfig = FleetManager.getInstance(this).getFleetParams();
            } else {
                if (pendingConfig != null){
                    currentConfig = pendingConfig;
                    pendingConfig = null;
                }
            }
        }

        return currentConfig;
    }



    /**
     * Obtains a translated variant of a certain string resource;
     * its language is given by the default locale in terms of language/country.<br/>
     * This method operates with localized fleet strings, 
     * considering the operator utilizes this feature.
     */
    public String getLocalizedString(int id) {
        String confValue = null;

        BookingConfig config = getFleetConfig();

        if (config != null) {
            // Lookup order: fleet-localized value for language, country and the resource entry
            // name, then the bundled resource string.
            String lang = Locale.getDefault().getLanguage().toLowerCase();
            String country = LocaleUtil.getCountryCode();

            // try locale using language and country
            if (TextUtils.isEmpty(lang)) {
                // no language, fall back to English
                Logger.info("wasn't able to get language code from the default locale, falling back to 'en'");
                lang = "en";
            }

            // get the string key (as string form) to be used for searches
            String key = getResources().getResourceEntryName(id);

            // get the value for this key and locale parameters
            confValue = config.getLocalizedValue(lang, country, key);
        }

        // return the translated value if found, or the resource string if not
        return confValue == null ? getString(id) : confValue;
    }

    /**
     * Makes sure the 'logged in' flag exists in the preferences; if writing it fails,
     * the preferences key is reset and the write is retried (at most 5 attempts).
     */
    final void applyLoginWorkaround() {
        SecurePreferences prefs = getPreferences();
        int counter = 0;
        boolean success;

        // Runs only when the key is missing; an existing value is never overwritten.
        if (!prefs.contains(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr())) {
            do {
                success = true;
                try {
                    prefs.edit()
                    .putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false)
                    .commit();
                } catch (Exception e) {
                    success = false;
                    Logger.warn("applying workaround needed");
                    CrashReporter.report(e, "applying workaround needed");
                    // A failed write resets the key provider before retrying, so later attempts
                    // use new key material.
                    KeyProvider.getInstance(this).reset();
                }
                counter ++;
            } while (counter < 5 && !success);

            if (!success) {
                Logger.error("failed in executing workaround");
            }
        }
    }

    /**
     * Checks the Play Store app version if the last execution is older than 24h.
     */
    public void checkAppVersion(Activity activity) {
        SecurePreferences prefs = getPreferences();
        long lastCheck = prefs.getLong(CPrefKeys.LAST_VERSION_CHECK_TIMESTAMP.getKeyStr(), 0);
        long curTime = System.currentTimeMillis();

        long oneDay = TimeUnit.HOURS.toMillis(24);

        // The timestamp is stored before the check runs, so a failed check still waits another
        // 24h.
        if (curTime - lastCheck > oneDay) {
            // check Play Store for app version
            prefs.edit().putLong(CPrefKeys.LAST_VERSION_CHECK_TIMESTAMP.getKeyStr(), curTime).commit();

            try {
                MarketService marketService = new MarketService(activity);
                marketService.locale(Locale.getDefault().toString());

                marketService.level(0)
                .checkVersion();
            } catch (Exception ex) {
                Logger.error("Version check failed");
                CrashReporter.report(ex, "Version check failed");
            }

        } else {
            Logger.debug("Last app version check done within 24h");
        }
    }

}
