package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

// handle the vehicle types response
class VehicleTypesResponseHandler extends ServerCallback {

		final FleetManager fleetManager;
		final CodeResultCallback callback;
		
		VehicleTypesResponseHandler(FleetManager mng, CodeResultCallback callback) {
			this.fleetManager = mng;
			this.callback = callback;
		}
		
		@Override
		protected void onResponse(RequestFailedEvent rfe) {
			// rv counts only the types the cache accepted, so it can be lower than the number of
			// entries in the response.
			int rv = 0;
			AlertDialogInfo msg = null;
			
			if (!rfe.isError()) {
				// attempt to deserialize the VehicleType objects
				// contained in the response object
				synchronized (fleetManager.vehicleTypes) {
					// clear the types and re-populate it with new data
					fleetManager.clearVehicleTypes();
					
					// read the result
					JSONArray vtypes = rfe.json.optJSONArray("vehicle_types");
					
					// An empty or missing array still clears the cache, so a successful response
					// with no types leaves the fleet with none.
					if (vtypes != null && vtypes.length() > 0) {		
						utilslib.Logger.debug("fetched " + vtypes.length() + " vehicle types");
						
						for (int i = 0; i < vtypes.length(); ++i) {
							JSONObject vt = vtypes.optJSONObject(i);
							
							// count only the vehicle types that were added successfully
							if (fleetManager.addVehicleType(vt))
								++rv;
						}
					}
					
					// create the aggregates
					fleetManager.updateCapacityLimits();
					
					utilslib.Logger.debug("Received " + rv + " vehicleTypes, maxPassengerCount = " + fleetManager.getMaxPassengerCount() + ", maxLuggageCount = " + fleetManager.getMaxLuggageCount());
				}
				
				// log if no vehicle type has been received
				if (fleetManager.getVehicleTypeCount() < 1) {
					utilslib.Logger.warn("no vehicle types available");
				}
			} else {
				if (rfe.isError()) {
					String errMsg = rfe
							.getErrorMessage(AppController.getInstance()
									.getLocalizedString(
											R.string.msg_unknown_error_body));
					
					msg = new AlertDialogInfo(null, errMsg, true, 3500,
							rfe.requestId);
				}
			}
			
			// The callback gets rv, which is 0 on failure; without a callback, the update event is
			// posted whatever the outcome.
			if (this.callback != null)
				this.callback.onCodeResult(rv, msg);
			else
				// if required, directly post the event that the vtypes were updated
				EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED));
		}
	}
