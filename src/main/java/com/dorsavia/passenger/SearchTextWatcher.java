/*
 * Watches the address search field and, after every edit, leaves the timing of the next search to
 * the activity's scheduleSearch; the other two hooks do nothing.
 */
package com.dorsavia.passenger;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Schedules a (throttled) search on every change of the search input.
 */
class SearchTextWatcher implements TextWatcher {

    final AddressSearchActivity activity;

    SearchTextWatcher(AddressSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once for each change, including changes made in code.
        activity.scheduleSearch();
    }
}
