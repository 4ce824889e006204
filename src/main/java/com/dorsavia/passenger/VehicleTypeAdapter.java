/*
 * Turns the vehicle-type list into rows showing an icon, a name, the passenger capacity and the
 * luggage capacity. Rows use a view holder: a freshly inflated row gets its child views cached in
 * a VehicleTypeViewHolder stored as the view's tag, and a recycled row reuses that holder. Items
 * are read under the activity's vehicleTypes lock, the lock VehicleTypeLoadTask holds when it
 * refills that list. Missing data falls back to a default icon, the text "---" or an
 * unknown-status string.
 */
package com.dorsavia.passenger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.model.VehicleType;

import java.util.List;

import utilslib.Logger;

/**
 * ArrayAdapter for vehicle type list item data
 */
class VehicleTypeAdapter extends ArrayAdapter<VehicleType> {
    /** reference to the outer activity instance */
    final VehicleTypeSelectorActivity activity;

    /** inflater used throughout the adapter to inflate list item views */
    private LayoutInflater inflater;

    /**
     * A resource id of 0 is passed because getView inflates its own layout and never uses
     * ArrayAdapter's default row. The inflater is taken once from the adapter's context and reused
     * for every row.
     */
    public VehicleTypeAdapter(VehicleTypeSelectorActivity activity, Context context,
                              List<VehicleType> vehicleTypes) {
        super(context, 0, vehicleTypes);
        this.activity = activity;
        inflater = LayoutInflater.from(getContext());
    }

    /**
     * Looks up the four child views once per inflated row and stores the holder as the row's tag,
     * so reuse skips findViewById. The vehicleType argument is not read.
     */
    private VehicleTypeViewHolder bindViewHolder(View convertView, VehicleType vehicleType) {
        VehicleTypeViewHolder holder = new VehicleTypeViewHolder();
        holder.nameView = (TextView) convertView.findViewById(R.id.text_vehicle_type_list_item_name);
        holder.passengerCapacityView = (TextView) convertView
                .findViewById(R.id.text_vehicle_type_list_item_passenger_capacity);
        holder.luggageCapacityView = (TextView) convertView
                .findViewById(R.id.text_vehicle_type_list_item_luggage_capacity);
        holder.iconView = (ImageView) convertView.findViewById(R.id.icon_vehicle_type_list_item);
        convertView.setTag(holder);
        return holder;
    }

    /**
     * Ids are reported as unstable; VehicleTypeLoadTask clears and refills the list.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VehicleType vehicleType;
        // getItem reads the backing list, so the read holds the same lock as the refill in
        // VehicleTypeLoadTask.
        synchronized (activity.vehicleTypes) {
            vehicleType = getItem(position);
        }
        VehicleTypeViewHolder holder;
        // A null convertView means no recycled row is available. A new row is inflated using
        // parent for its layout params but is not attached to it.
        if (convertView == null) {
            Logger.debug("[VEHICLETYPESELECTORACTIVITY] inflating, pos=" + position + ", vehicleType = '"
                    + vehicleType.getId() + "'");
            convertView = inflater.inflate(R.layout.list_item_vehicle_type, parent, false);
            holder = bindViewHolder(convertView, vehicleType);
        } else {
            Logger.debug("[VEHICLETYPESELECTORACTIVITY] reusing, pos=" + position + ", vehicleType = '"
                    + vehicleType.getId() + "'");
            holder = (VehicleTypeViewHolder) convertView.getTag();
        }

        // The fleet config's icon for this id wins; without one, the bundled default vehicle icon
        // is shown.
        Drawable icon = activity.getConfig()
                .getVehicleIcon(vehicleType.getId());

        if (icon != null) {
            holder.iconView.setImageDrawable(icon);
        } else {
            holder.iconView.setImageDrawable(ContextCompat
                    .getDrawable(getContext(), R.drawable.ic_vehicle_type_blue));
        }
         
        // An explicit name wins. Otherwise the id "any" gets the localized any-vehicle label, and
        // every other unnamed type shows "---".
        String name = "---";
        if (vehicleType.hasName()) {
            name = vehicleType.getName();
        } else {
            // the "any" type has no name of its own
            if ("any".equals(vehicleType.getId())) {
                name = activity.getLocalizedString(R.string.any_vehicle);
            }
        }
        holder.nameView.setText(name);

        Integer passengerCapacity = null;
        if (vehicleType.hasMaxPassengers()) {
            passengerCapacity = vehicleType.getMaxPassengers();
        }
        // A known capacity is shown as a number, so 4 becomes "4". When it is unknown, "any" shows
        // "---" and other types show the unknown-status string.
        if (passengerCapacity == null) {
            if ("any".equals(vehicleType.getId())) {
                holder.passengerCapacityView.setText("---");
            } else {
                holder.passengerCapacityView.setText(R.string.booking_status_unknown);
            }
        } else {
            holder.passengerCapacityView.setText(passengerCapacity.toString());
        }

        Integer luggageCapacity = null;
        if (vehicleType.hasMaxLuggage()) {
            luggageCapacity = vehicleType.getMaxLuggage();
        }
        // Luggage follows the same rule as passenger capacity.
        if (luggageCapacity == null) {
            if ("any".equals(vehicleType.getId())) {
                holder.luggageCapacityView.setText("---");
            } else {
                holder.luggageCapacityView.setText(R.string.booking_status_unknown);
            }
        } else {
            holder.luggageCapacityView.setText(luggageCapacity.toString());
        }

        // Every field has been rewritten by this point, so a recycled row keeps no text or icon
        // from its previous item.
        return convertView;
    }

}
