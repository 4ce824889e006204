package com.dorsavia.passenger.api;

import com.dorsavia.passenger.event.RequestFailedEvent;

/** Receives the reply of a request, success or failure, on the main thread. */
public class ServerCallback {

    protected void onResponse(RequestFailedEvent e) {
    }
}
