/*
 * Thin AsyncTask: doInBackground calls fetchVehicleTypesSync on a worker thread, passing the
 * callback through unchanged, and returns no result.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

/** Runs FleetManager.fetchVehicleTypesSync off the main thread. */
class FetchVehicleTypesTask extends AsyncTask<Void, Void, Void> {

	final FleetManager fleetManager;
	final CodeResultCallback callback;

	FetchVehicleTypesTask(FleetManager fleetManager, CodeResultCallback callback) {
		this.fleetManager = fleetManager;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		fleetManager.fetchVehicleTypesSync(callback);
		return null;
	}
}
