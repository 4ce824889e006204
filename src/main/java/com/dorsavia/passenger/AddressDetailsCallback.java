/*
 * Receives the place-details lookup for an address suggestion in AddressSearchActivity. With no
 * details, it hands the same suggestion to the activity's text search as a fallback. With details,
 * it copies the suggestion's name onto the result, returns the result to the caller as JSON and
 * closes the activity with a slide animation. Any exception thrown on the way is caught and
 * logged.
 */
package com.dorsavia.passenger;

import android.app.Activity;
import android.content.Intent;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.AddressDetailsListener;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.AddressSuggestion;

import utilslib.Logger;

class AddressDetailsCallback implements AddressDetailsListener {

    final AddressSearchActivity activity;
    final AddressSuggestion address;

    AddressDetailsCallback(AddressSearchActivity activity, AddressSuggestion address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void onAddressDetails(Address location) {
        try {
            // The spinner is hidden before branching, so both the fallback and the result path
            // start with it off.
            activity.hideBusySpinner();
            if (location == null) {
                // we fall back to the TextSearch API when the details API returns no result
                Logger.warn("[runAddressDetailsSearch] No detailed address results for the search: "
                        + address.getName());
                Logger.debug("[runAddressDetailsSearch] we fallback to the Textsearch API");
                activity.runAddressTextSearch(address);
            } else {
                Logger.debug("[runAddressDetailsSearch] Received address details: "
                        + location.getLocation().toString());
                // The details result takes the suggestion's name, so the caller sees that name
                // rather than whatever the details lookup returned.
                location.setName(address.getName());
                Intent resultIntent = new Intent();
                // The caller reads the result under the key "asr_addr": the address as JSON,
                // including the name set just above.
                resultIntent.putExtra("asr_addr",
                        location.toJson().toString());
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
                // Called after finish() so that the slide animation applies to closing this
                // activity.
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } catch (Exception e) {
            Logger.error("[runAddressDetailsSearch] failed");
        }
    }

}
