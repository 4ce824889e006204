package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.EstimateRequester;

import java.util.ArrayList;

/**
 * Polls the tracked bookings (reply type PAPI_BOOKINGS_TRACK, handled by BookingManager), updates
 * the route fetches and re-posts itself while any booking is tracked.
 */
class TrackingRunnable implements Runnable {

	/** interval between two polls of the tracked bookings */
	static final long TRACKING_INTERVAL_MS = 15000L;

	final BookingManager manager;

	TrackingRunnable(BookingManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		synchronized (manager.trackedPhases) {
			if (manager.trackedPhases.isEmpty()) {
				return;
			}
			EstimateRequester.trackBookings(FleetManager.getInstance(manager.context).getFleetParams(),
					UserAccountManager.getInstance(manager.context).getAccount(),
					new ArrayList<String>(manager.trackedPhases.keySet()));
			manager.updateTracking();
			AppController.getInstance().getHandler().postDelayed(this, TRACKING_INTERVAL_MS);
		}
	}
}
