package com.dorsavia.passenger;

import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.FareEstimate;

import java.util.concurrent.TimeUnit;

/**
 * Applies a fare estimate reply: the estimate, the footer price and the ETA on the draft.
 */
class EstimateCallback extends ServerCallback {

    final ConfirmBookingActivity activity;

    EstimateCallback(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onResponse(RequestFailedEvent e) {
        // only the reply to the latest estimate request counts
        if (e.requestId != activity.pendingEstimateId || activity.isClosing()) {
            return;
        }
        FareEstimate estimate = e.isError() ? null : FareEstimate.fromJson(e.json.optJSONObject("estimate"));
        activity.fareEstimate = estimate;
        if (estimate == null) {
            activity.setFooterPriceText(null);
            // without a price only a prepaid booking stays disabled
            activity.setConfirmEnabled(true);
            return;
        }
        if (estimate.hasEta()) {
            synchronized (activity.booking) {
                activity.booking.setEtaTime(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(estimate.getEta()));
            }
        }
        activity.setFooterPriceText(estimate.getFormattedPrice());
    }
}
