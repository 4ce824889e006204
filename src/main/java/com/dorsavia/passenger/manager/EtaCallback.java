/*
 * Turns a driving duration in seconds into an absolute ETA on a stored booking, then posts
 * ETA_UPDATE with request id -1 once the booking is saved; a null result is only logged.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.api.DurationCallback;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.model.Booking;

import de.greenrobot.event.EventBus;

class EtaCallback implements DurationCallback {

	final BookingManager manager;
	final String bookingId;

	EtaCallback(BookingManager booking_manager, String booking_id) {
		this.manager = booking_manager;
		this.bookingId = booking_id;
	}

	@Override
	public void onResult(Integer result) {
		if (result != null) {
			utilslib.Logger.debug("Received new eta for " + bookingId + ": " + result / 60 + " min " + result % 60 + " sec.");

			// Seconds become epoch milliseconds: a result of 125 logs "2 min 5 sec" and sets the
			// ETA to the current time plus 125000 ms.
			long eta = System.currentTimeMillis() + result * 1000;

			synchronized (manager.database) {
				Booking booking = BookingManager.getInstance(manager.context).loadBooking(bookingId);

				if (booking != null) {
					booking.setEtaTime(Long.valueOf(eta));

					// save
					if (manager.saveBooking(booking))
						EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ETA_UPDATE, bookingId, -1));
				}
			}
		} else {
			utilslib.Logger.info("[DORSAVIA] didn't got duration from google directions api");
		}
	}
}
