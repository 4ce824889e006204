package com.dorsavia.passenger.ui;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * ViewHolder class for country list items
 */
class ViewHolder {
    public ImageView flagView;
    public TextView nameView;
    public TextView codeView;
}
