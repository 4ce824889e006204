package com.dorsavia.passenger.api;

import com.dorsavia.passenger.model.AddressSuggestion;

import java.util.List;

public interface AutocompleteListener {
    /** suggestions is null when the request failed */
    void onAutocompleteResult(List<AddressSuggestion> suggestions);
}
