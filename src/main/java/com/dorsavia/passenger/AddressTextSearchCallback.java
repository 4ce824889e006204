/*
 * Receives the text-search result used when no place details were found for a suggestion. It
 * returns the result the same way the details path does: the suggestion's name is set on it, it
 * goes back as JSON under asr_addr, and the activity closes with a slide animation.
 */
package com.dorsavia.passenger;

import android.app.Activity;
import android.content.Intent;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.AddressTextSearchListener;
import com.dorsavia.passenger.model.AddressSuggestion;
import com.dorsavia.passenger.model.TextSearchResult;

import utilslib.Logger;

class AddressTextSearchCallback implements AddressTextSearchListener {

    final AddressSearchActivity activity;
    final AddressSuggestion address;

    AddressTextSearchCallback(AddressSearchActivity activity, AddressSuggestion address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void onTextSearchResult(TextSearchResult location) {
        try {
            activity.hideBusySpinner();
            // There is no further fallback here. Only a warning is logged, and the activity stays
            // open with its spinner hidden.
            if (location == null) {
                Logger.warn("[runAddressTextSearch] No detailed address results for the search: "
                        + address.getName());
            } else {
                Logger.debug("[runAddressTextSearch] Received address details: "
                        + location.getLocation().toString());
                location.setName(address.getName());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("asr_addr",
                        location.toJson().toString());
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } catch (Exception e) {
            // Exceptions are logged together with their stack trace and are not rethrown.
            Logger.error("failed", e);
        }
    }
}
