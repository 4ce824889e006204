package com.dorsavia.passenger;

import android.os.Bundle;

/**
 * Actions the left menu asks its host screen to run.
 */
public interface ActionCallback {
    void onAction(MainActivity.ACTION action, Bundle args);
}
