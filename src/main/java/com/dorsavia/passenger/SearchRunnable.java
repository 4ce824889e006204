/*
 * Posted runnable that runs AddressSearchActivity's performSearch.
 */
package com.dorsavia.passenger;

/**
 * Runs the scheduled address search.
 */
class SearchRunnable implements Runnable {

    final AddressSearchActivity activity;

    SearchRunnable(AddressSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.performSearch();
    }
}
