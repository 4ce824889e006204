/*
 * Handles the server reply to a fleet parameters fetch. On success it deserializes the response
 * JSON into the manager's current parameters and persists them through setFleetParams; on error it
 * builds an alert from the server's error text. Either way it then reports the outcome to the
 * given callback, or posts a fleet-data-updated event when none was given.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.BookingConfig;

import de.greenrobot.event.EventBus;

class FleetParamsResponseHandler extends ServerCallback {
	
	final FleetManager fleetManager;
	final OperationCallback callback;
	
	FleetParamsResponseHandler(FleetManager mng, OperationCallback callback) {
		this.fleetManager = mng;
		this.callback = callback;
	}

	@Override
	protected void onResponse(RequestFailedEvent rfe) {
		AlertDialogInfo msg = null;
		boolean result = true;
		
		if (!rfe.isError()) {
			// attempt to deserialize the data field of the response and
			// store the updated params
			synchronized (this.fleetManager.prefs) {
				// Holding the prefs lock keeps the read, update and persist together; nested
				// locking in getFleetParams and setFleetParams re-enters the same monitor.
				BookingConfig fleetParams = this.fleetManager.getFleetParams();
				
				if (fleetParams.fromJson(rfe.json))
					fleetManager.setFleetParams(fleetParams);
			}
		} else {
			String errMsg = rfe.getErrorMessage(AppController.getInstance()
					.getLocalizedString(R.string.msg_unknown_error_body));
			
			msg = new AlertDialogInfo(null, errMsg, true, 3500, rfe.requestId);
			
			// On success, result stays true and msg stays null.
			result = false;
		}
		
		if (this.callback != null)
			this.callback.onResult(result, msg);
		else
			// if required, directly post the event that the fleet data was updated
			EventBus.getDefault().post(
					new AppEvent(AppEvent.TYPE.FLEET_DATA_UPDATED));
	}
}
