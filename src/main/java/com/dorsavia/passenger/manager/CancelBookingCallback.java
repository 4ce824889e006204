/*
 * Handles the server's answer to a booking cancellation. On success it marks the stored booking
 * CANCELLED, saves it, and posts UPDATED only if the save worked. On failure it posts ERROR with a
 * null id set and enqueues an alert with no title. Both the event and the alert carry the request
 * id taken from the response.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_MODE;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.Booking;

import de.greenrobot.event.EventBus;

import java.util.Set;

class CancelBookingCallback extends ServerCallback {
	final BookingManager manager;
	final String bookingId;

	CancelBookingCallback(BookingManager manager, String id) {
		this.manager = manager;
		this.bookingId = id;
	}

	@Override
	protected void onResponse(RequestFailedEvent r) {
		final int request_id = r.requestId;
		
		if (!r.isError()) {
			// report
			utilslib.Logger.debug("[DORSAVIA] cancel booking with requestId " + request_id + " confirmed");

			// update the booking phase
			Booking booking = manager.loadBooking(bookingId);

			// A booking absent from the database is only logged; no event is posted, so listeners
			// waiting on this request id receive nothing.
			if (booking != null) {
				booking.setPhase(Booking.PHASE.CANCELLED);

				// save
				if (manager.saveBooking(booking)) {
					// notify about the canceled booking
					EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.UPDATED, booking.getId(), request_id));
				}

				// This runs whether or not the save succeeded. For a prepaid fleet and a card-paid
				// booking it shows an attention alert whose text is r.getErrorMessage, with the
				// booking-cancel string as the fallback argument.
				if (FleetManager.getInstance(manager.context).getFleetParams().getPaymentMode() == PAYMENT_MODE.PREPAID && booking.getPaymentMethod() == PAYMENT_METHOD.CREDIT_CARD) {
					String error_message = r.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.booking_cancel_message));
					AppController.getInstance().enqueueNotification(new AlertDialogInfo(AppController.getInstance().getLocalizedString(R.string.title_attention), error_message, true, -1, r.requestId));
				}
			} else {
				utilslib.Logger.error("[DORSAVIA] Cancelled booking was not found from the db, id = " + bookingId);
			}

		} else {
			utilslib.Logger.debug("[DORSAVIA] cancel booking with requestId " + request_id + " failed");
			EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, (Set<String>) null, request_id));

			AppController.getInstance().enqueueNotification(new AlertDialogInfo(null, r.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body)), true, -1, request_id));
		}
	}
}
