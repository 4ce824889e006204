// Stand-in for the app store's version service: the store is not here, so it knows no newer version.
package com.androidquery.service;

import android.app.Activity;

import utilslib.AppUtils;
import utilslib.Logger;

public class MarketService {
    private final Activity activity;

    public MarketService(Activity activity) {
        this.activity = activity;
    }

    public MarketService locale(String locale) {
        return this;
    }

    public MarketService level(int level) {
        return this;
    }

    /** Shows nothing: the store stand-in has no version newer than the installed one. */
    public void checkVersion() {
        Logger.info("[MARKET] the store stand-in has no version newer than " + AppUtils.getAppVersion(activity));
    }
}
