/*
 * Shows the fleet's vehicle types in a list and hands the picked one back to the caller. initViews
 * binds the adapter to vehicleTypes, shows the busy spinner and starts VehicleTypeLoadTask with
 * this activity, and onVehicleTypesLoaded hides the spinner again. A tap reads the entry under the
 * list's lock, puts its name into the result and finishes with a slide animation.
 */
package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.model.VehicleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the fleet's vehicle types; a pick returns RESULT_OK with "vt_id", the type's name or
 * "any".
 */
public class VehicleTypeSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /** the adapter's backing list, also its lock */
    final List<VehicleType> vehicleTypes = new ArrayList<VehicleType>();

    /**
     * Set in initViews and null before then.
     */
    VehicleTypeAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vehicle_type_selector;
    }

    @Override
    protected int getRootLayoutId() {
        return R.id.root_layout_vehicle_type_selector_activity;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        adapter = new VehicleTypeAdapter(this, this, vehicleTypes);
        ListView list = (ListView) findViewById(R.id.list_vehicle_types);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        showBusySpinner();
        new VehicleTypeLoadTask(this).execute();
    }

    void onVehicleTypesLoaded() {
        hideBusySpinner();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VehicleType vehicleType;
        // Synchronized on the list, its declared lock, so this read cannot interleave with other
        // code that holds the same lock.
        synchronized (vehicleTypes) {
            vehicleType = vehicleTypes.get(position);
        }
        Intent result = new Intent();
        result.putExtra("vt_id", vehicleType.getName());
        setResult(RESULT_OK, result);
        finish();
        // Called after finish so this slide pair replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
