package com.dorsavia.passenger.manager;

import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.EstimateRequester;

class NearbyDriversPoller implements Runnable {
	
	final FleetManager manager;
	
	NearbyDriversPoller(FleetManager mng) {
		this.manager = mng;
	}
	
	@Override
	public void run() {
		// Each run removes its own queued copies and re-posts once, so at most one poll stays
		// queued.
		Handler h = AppController.getInstance().getHandler();
		
		synchronized (this.manager.driverLocations) {
			// remove MY trackingtask job from the queue
			h.removeCallbacks(this);

			// only poll while the user is logged in
			if (UserAccountManager.getInstance(manager.context).getState() 
					!= UserAccountManager.STATE.LOGGED_IN) {
				// Returning here skips the re-post, so polling stops for good until startTracking
				// is called again.
				return;
			}
			
			LatLng center;
			
			// retrieve the mapcenter in a thread-safe way
			synchronized (this.manager.locationLock) {
				center = this.manager.mapCenter;
			}
			
			// if the map center is known, start polling
			if (center != null && (center.latitude != 0 || center.longitude != 0))
				EstimateRequester.fetchNearbyDrivers(this.manager.getFleetParams(), center, this.manager.nearbyDriversCallback);
			else
				utilslib.Logger.warn("nearby driver request skipped, map center coordinates not available");
			
			// enqueue it anyway for the next iteration
			h.postDelayed(this, 10000L);
		}
	}
}
