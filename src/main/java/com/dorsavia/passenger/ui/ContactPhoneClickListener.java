/*
 * Click listener that opens the dialer with a tel URI for the stored number; ACTION_DIAL only
 * fills in the number and needs no call permission.
 */
package com.dorsavia.passenger.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer with the fleet's support number.
 */
class ContactPhoneClickListener implements View.OnClickListener {

    final LeftMenuFragment owner;
    final String phone;

    ContactPhoneClickListener(LeftMenuFragment owner, String phone) {
        this.owner = owner;
        this.phone = phone;
    }

    @Override
    public void onClick(View v) {
        owner.getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }
}
