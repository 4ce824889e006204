package com.dorsavia.passenger.api;

public interface DurationCallback {
    /** seconds is null when there is no duration */
    void onResult(Integer seconds);
}
