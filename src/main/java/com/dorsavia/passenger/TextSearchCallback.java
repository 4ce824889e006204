package com.dorsavia.passenger;

import com.dorsavia.passenger.api.AutocompleteListener;
import com.dorsavia.passenger.model.AddressSuggestion;

import java.util.List;

import utilslib.Logger;

/**
 * Fills the result list of AddressSearchActivity with the suggestions for a query.
 */
class TextSearchCallback implements AutocompleteListener {

    final AddressSearchActivity activity;
    final String query;

    TextSearchCallback(AddressSearchActivity activity, String query) {
        this.activity = activity;
        this.query = query;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAutocompleteResult(List<AddressSuggestion> suggestions) {
        // a newer query is running; its reply hides the spinner
        if (!query.equals(activity.lastQuery)) {
            return;
        }
        activity.hideBusySpinner();
        if (suggestions == null) {
            Logger.warn("autocomplete failed for: " + query);
            return;
        }
        activity.results = suggestions;
        activity.adapter.clear();
        for (AddressSuggestion suggestion : suggestions) {
            activity.adapter.add(suggestion.getDescription());
        }
    }
}
