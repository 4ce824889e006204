/*
 * Lazily created singleton for the session. It reads and refreshes the login token through
 * TokenHelper using the fleet's client id, and cancels all notifications when a LOGOUT AppEvent
 * arrives on the EventBus. It also turns push messages into booking status updates and system
 * notifications. Push handling runs only for a logged-in account whose id matches the message's
 * passenger_pk. While it runs it holds a wake lock that the finally block releases.
 */
package com.dorsavia.passenger.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.MainActivity;
import com.dorsavia.passenger.util.CrashReporter;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.model.Booking;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import utilslib.Logger;
import utilslib.SecurePreferences;
import utilslib.KeyProvider;
import utilslib.TokenHelper;

public class SessionManager {
	
	
	/** User currently logged in? Cached once a token has been found. */
	boolean loggedIn = false;

	private String sessionToken = null;
	private volatile static SessionManager instance = null;	
	private Context context = null;
	private SecurePreferences storage;

	private SessionManager(Context ctx) {
		// Only the application context is stored, so the singleton does not keep the caller's
		// Activity alive.
		context = ctx.getApplicationContext();

		// Storage for our "special" settings
		KeyProvider settings = KeyProvider.getInstance(context);
		storage = new SecurePreferences(context, settings, "k");
		// Registration lets EventBus deliver AppEvents to onEvent, and nothing in this class
		// unregisters it.
		EventBus.getDefault().register(this);
	}

	/**
	 * Double-checked locking on a volatile field creates one instance from the first caller's
	 * context. Later context arguments are ignored.
	 */
	public static SessionManager getInstance(Context context) {

		if (instance == null) {
			synchronized (SessionManager.class) {
				if (instance == null)
					instance = new SessionManager(context);
			}
		}
		return instance;
	}

	public String getToken() {
		return TokenHelper.getToken(context, FleetManager.getInstance(context).getFleetParams().getClientId());
	}
	/**
	 * Within this class loggedIn is only ever set to true, so once a token has been seen, later
	 * calls skip the TokenHelper lookup.
	 */
	public boolean isLoggedIn() {
		if (!loggedIn)
			loggedIn = !TextUtils.isEmpty(TokenHelper.getToken(context, FleetManager.getInstance(context).getFleetParams().getClientId()));
		
		return loggedIn;
	}

	public void refreshToken() {
		
		// The refresh outcome goes to a TokenRefreshHandler that is given this manager.
		TokenHelper.refreshToken(context, FleetManager.getInstance(context).getFleetParams().getClientId(), new TokenRefreshHandler(this));

		

	}
	

	
	/**
	 * EventBus calls this for each posted AppEvent. Only LOGOUT has an effect, cancelling every
	 * notification this app has shown.
	 */
	public void onEvent(AppEvent data) {

		Logger.debug("Received AppEvent: " +data.type);

		switch (data.type) {
		case LOGOUT: {
			
			final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
			break;
		}
		}
	}
	
	
	
	/**
	 * When a push message is received, this method will be called
	 */
	
	public void onPushMessage(Intent messageIntent) {

		PowerManager.WakeLock wakeLock = null;
		try {

			final String type = messageIntent.getStringExtra("push_type");
			Logger.debug("GCM push_type: '" + type + "'");



			UserAccountManager uam = UserAccountManager.getInstance(context);
			// A push for a logged-out account returns before the wake lock is created, so finally
			// sees a null wakeLock.
			if (uam.getState() != UserAccountManager.STATE.LOGGED_IN) {
				Logger.debug("GCM push message ignored, user not logged in");
				return;
			}

			// Start a wakelock...
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The flags turn the screen on when the push arrives. acquire has no timeout, so only
			// the release in finally ends it.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "gcm_wakelock");
			wakeLock.acquire();

			Intent i;

			// Only handle self-owned push messages
			if (!uam.getAccount().getId().equals(messageIntent.getStringExtra("passenger_pk"))) {
				Logger.error("push message belongs to some other user");
				return;

			} else if ("booking-status-update".equals(type)) {

				String bookingId = messageIntent.getStringExtra("booking_pk");
				String newPhase = messageIntent.getStringExtra("new_booking_status");
				Logger.debug("Received a booking status update for " + bookingId + ": " + newPhase);
				// The local status is updated before any notification is built, so a notification
				// failure below does not lose the change.
				BookingManager.getInstance(context).updateBookingStatus(bookingId, newPhase);
				if (!bookingId.equals(AppController.getInstance().getFleetAccessToken())) {
					try{
						
							// Intent for opening the booking list, with the reservation shown
							i = new Intent(context, MainActivity.class);
							i.putExtra("m_book_id", bookingId);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// Using the booking id's hash as the request code separates
							// PendingIntents per booking. FLAG_UPDATE_CURRENT refreshes the extras
							// when the same booking is notified again.
							PendingIntent contentIntent = PendingIntent.getActivity(context, bookingId.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
							
							String phaseStr = AppController.getInstance().getLocalizedString(Booking.PHASE.fromString(newPhase).getStringResId());
							String title, shortContent, longContent;
							Booking booking = BookingManager.getInstance(context).loadBooking(bookingId);
							// A booking unknown locally is fetched and gets a generic title with
							// no body text.
							if( booking == null){
								longContent = null;
								title = AppController.getInstance().getLocalizedString(R.string.new_booking_dialog_title);
								BookingManager.getInstance(context).fetchBooking(bookingId);
								shortContent = String.format(Locale.getDefault(), 
										AppController.getInstance().getLocalizedString(R.string.booking_notifiy_ticker_fmt), phaseStr);
							}
							else{
								shortContent = String.format(Locale.getDefault(), 
										AppController.getInstance().getLocalizedString(R.string.booking_notifiy_ticker_fmt), phaseStr);
								title = AppController.getInstance().getLocalizedString(R.string.booking_notifiy_title);
								longContent = String.format(Locale.getDefault(),
										AppController.getInstance().getLocalizedString(R.string.booking_notifiy_info_fmt),booking.getReference(), phaseStr);
							}
			
								
							
							NotificationCompat.Builder mBuilder = 
							        new NotificationCompat.Builder(context)
							        .setSmallIcon(R.drawable.ic_launcher)
							        .setContentTitle(title);
							
							if(longContent != null) mBuilder.setContentText(longContent);
							mBuilder.setContentIntent(contentIntent)
									.setAutoCancel(true)
									.setTicker(shortContent);
							
							final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							// Each notification is tagged with the booking id and a fixed id, so a
							// booking keeps at most one entry and a new status replaces the old
							// one.
							mNotificationManager.cancel(bookingId, 24);
							mNotificationManager.notify(bookingId, 24, mBuilder.build());
					}
					catch (Exception e) {
						Logger.error("failed in creating a notification");
						CrashReporter.report(e, "failed in creating a notification");
					}

				}

			} else {

				// Unknown push types are only logged, and the wake lock taken above is still
				// released by finally.
				Logger.debug("unsupported message type ignored, type = " + type);

				return;
			}

		} finally {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		
	}

}
