package com.dorsavia.passenger;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * ViewHolder class for lists item representing vehicle types
 */
class VehicleTypeViewHolder {
    /** view containing the name of the vehicle type */
    public TextView nameView;
    /** view containing passenger capacity */
    public TextView passengerCapacityView;
    /** view containing luggage capacity */
    public TextView luggageCapacityView;
    /** view containing the icon of the vehicle type */
    public ImageView iconView;
}
