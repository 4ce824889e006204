/*
 * Click listener that starts a SENDTO intent with a mailto URI for the stored address; the owner
 * must be attached to an activity, or getActivity returns null.
 */
package com.dorsavia.passenger.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens a mail to the fleet's support address.
 */
class ContactEmailClickListener implements View.OnClickListener {

    final LeftMenuFragment owner;
    final String email;

    ContactEmailClickListener(LeftMenuFragment owner, String email) {
        this.owner = owner;
        this.email = email;
    }

    @Override
    public void onClick(View v) {
        owner.getActivity().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }
}
