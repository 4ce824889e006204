/*
 * Sends the payment of a booking through EstimateRequester with the user's access token. The
 * booking id, the given transaction id and the booking's card id go in the JSON body, and the
 * request id is returned.
 */
package com.dorsavia.passenger.api;

import android.content.Context;

import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.model.UserAccount;

/** Pays a prepaid booking; the reply is of type PAPI_BOOKINGS_UPDATE_PAYMENT. */
public class PaymentApi {

    public static int submitPayment(Context context, BookingConfig config, UserAccount user, Booking booking,
            String transactionId, ServerCallback callback) {
        return EstimateRequester.send(EstimateRequester.request(Endpoint.PAPI_BOOKINGS_UPDATE_PAYMENT, config, user,
                EstimateRequester.json("pk", booking.getId(), "transaction_id", transactionId,
                        "card_token", booking.getCardId()), callback));
    }
}
