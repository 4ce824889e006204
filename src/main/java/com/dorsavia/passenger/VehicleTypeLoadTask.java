/*
 * Loads vehicle types from FleetManager on a background thread. Back on the main thread, it copies
 * them into the activity's list and refreshes the adapter. Loading is skipped when the activity is
 * closing. The loaded flag carries that outcome from doInBackground to onPostExecute, and
 * onVehicleTypesLoaded is called either way.
 */
package com.dorsavia.passenger;

import android.os.AsyncTask;

import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.VehicleType;

import java.util.List;

import utilslib.Logger;

/**
 * AsyncTask for loading vehicle type data from FleetManager
 */
class VehicleTypeLoadTask extends AsyncTask<Void, Void, Void> {
    final VehicleTypeSelectorActivity activity;
    private List<VehicleType> vehicleTypes;
    /**
     * Set only when doInBackground fetched the list. updateVehicleTypeList reads it to choose
     * between refilling the list and logging an error.
     */
    private boolean loaded = false;

    VehicleTypeLoadTask(VehicleTypeSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!activity.isClosing()) {
            vehicleTypes = FleetManager.getInstance(activity).getVehicleTypes();
            loaded = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        updateVehicleTypeList(result);
    }

    protected void updateVehicleTypeList(Void result) {
        if (loaded) {
            // Clearing, refilling and notifying all happen under the vehicleTypes lock, the lock
            // VehicleTypeAdapter.getView holds when reading items.
            synchronized (activity.vehicleTypes) {
                activity.vehicleTypes.clear();
                activity.vehicleTypes.addAll(vehicleTypes);
                activity.adapter.notifyDataSetChanged();
            }
        }
        else {
            Logger.error("[VEHICLETYPESELECTORACTIVITY] failed");
        }
        activity.onVehicleTypesLoaded();
    }
}
