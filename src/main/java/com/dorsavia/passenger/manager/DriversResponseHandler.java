/*
 * Handles the nearby-drivers server response for a FleetManager. It collects each driver's
 * location and stores an icon for it in the manager's driverInfoMap. It also picks the available
 * driver with the shortest valid ETA. It then writes the new location list, the chosen driver and
 * the update time under the lock on driverLocations, and posts DRIVER_INFO_AVAILABLE. Error
 * responses change nothing.
 */
package com.dorsavia.passenger.manager;

import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.NearbyDriver;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Logger;

class DriversResponseHandler extends ServerCallback
{
	final FleetManager fleetManager;

	DriversResponseHandler(FleetManager fleetManager) {
		this.fleetManager = fleetManager;
	}

	@Override
	protected void onResponse(RequestFailedEvent data)
	{
		// On an error response, statusInfo, the location list and the update time all keep their
		// previous values.
		if (!data.isError()) {
			final JSONArray driversArr = data.json.optJSONArray("drivers");

			try {
				Logger.debug("[FLEETMANAGER] : " + (driversArr == null ? null : driversArr.toString(4)));
			} catch (JSONException e) {
				Logger.debug("[FLEETMANAGER] : Could not convert Json to string Nearby driver call", e);
			}

			NearbyDriver closestDriver = null;

			if(driversArr != null && driversArr.length() >=0) {
				//parse the response
				List<LatLng> driversLocations = new ArrayList<LatLng>();
				for (int i = 0; i < driversArr.length(); i++) {
					JSONObject driverObj = driversArr.optJSONObject(i);
					NearbyDriver  driver_tmp = NearbyDriver.fromJson(driverObj);
					// Logging catches the NullPointerException from a null driver or location, so
					// one bad entry does not abort the loop.
					try {
						Logger.debug("[mTrackingUpdateListener] driver #" + i + "  LatLng: "
								+ driver_tmp.getLocation().getLatLng().toString() + " ETA=>" + driver_tmp.getEta());
					} catch (NullPointerException e) {
						Logger.debug("[FLEETMANAGER] npe ", e);
					}
					if(driver_tmp != null)
					{
						driversLocations.add(driver_tmp.getLocation().getLatLng());
						try{
							if(driver_tmp.hasVehicleType())
							{
								try {
									// Icons are keyed by LatLng, so drivers reported at the same
									// position share one entry and the later one wins. Any failure
									// in the vehicle-type lookup falls back to the blue cab
									// droplet.
									fleetManager.driverInfoMap.put(driver_tmp.getLocation().getLatLng(),
											fleetManager.getFleetParams().getVehicleIcon(driver_tmp.getVehicleType().getId()));

								}catch (Exception e) {
									Logger.debug("[FLEETMANAGER] error trying to save the vehicleType Icons", e);
									fleetManager.driverInfoMap.put(driver_tmp.getLocation().getLatLng(),
											ContextCompat.getDrawable(fleetManager.context, R.drawable.map_droplet_with_cab_blue));
								}
							}else{
								//no vehicleType found for this driver
								fleetManager.driverInfoMap.put(driver_tmp.getLocation().getLatLng(),
										ContextCompat.getDrawable(fleetManager.context, R.drawable.map_droplet_with_cab_blue));
							}
						}
						catch(Exception e){
							Logger.debug("[FLEETMANAGER] error during getting vehicleTypeIcons", e);
						}

						// Only available drivers with an ETA compete. A candidate replaces the
						// current pick only when it is strictly faster and not -1, and the bound
						// starts at 999999. For example, ETAs 5, 3, -1 in that order pick the
						// driver with 3, and ties keep the first.
						if (driver_tmp.hasEta() && driver_tmp.hasStatus() && driver_tmp.getStatus().equals(NearbyDriver.AVAILABLE)) {
							int etaShortest = 999999;
							if(closestDriver !=  null && closestDriver.hasEta())
							{
								etaShortest = closestDriver.getEta();
							}
							if(etaShortest > driver_tmp.getEta() && driver_tmp.getEta() != -1)
							{
								closestDriver = driver_tmp;
								Logger.debug("[mTrackingUpdateListener] found a driver with an arrival time:" + closestDriver.getEta());
							}
						}
					}
				}

				//update driver
				synchronized(fleetManager.driverLocations) {
					//update eta if available
					fleetManager.statusInfo =   closestDriver;
					// The list is refilled, not replaced, so every thread keeps locking the same object.
					fleetManager.driverLocations.clear();
					fleetManager.driverLocations.addAll(driversLocations);
					fleetManager.lastDriversUpdateTime = System.currentTimeMillis();
				}

				// Posted only after the shared fields have been updated, so subscribers see the
				// new list.
				EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.DRIVER_INFO_AVAILABLE));
			} else {
				// A response without a drivers array clears the chosen driver but leaves the last
				// location list and timestamp in place.
				fleetManager.statusInfo = null;
			}
		}
	}
}
