/*
 * Applies a bookings response to the local database off the UI thread, then posts one BookingEvent
 * carrying the response's request id. That event is UPDATED with the ids whose update succeeded,
 * or ERROR with a null set when the response is an error. The whole pass holds manager.lock, and
 * trackedPhases is locked inside it, so this code takes the two locks in the order lock, then
 * trackedPhases.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class BookingUpdateTask extends AsyncTask<Void, Void, Void> {
	final BookingManager manager;
	final RequestFailedEvent response;

	BookingUpdateTask(BookingManager manager, RequestFailedEvent response) {
		this.manager = manager;
		this.response = response;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return updateBookings(params);
	}

	protected Void updateBookings(Void... params) {
		synchronized (manager.lock) {
			if (!response.isError()) {
				final Set<String> updatedBookings = new HashSet<String>();

				// process the response
				final JSONArray bookings = response.json.optJSONArray("bookings");

				// A missing or non-array "bookings" key gives null and skips the loop, yet UPDATED
				// is still posted, with an empty set.
				if (bookings != null) {
					utilslib.Logger.debug("[DORSAVIA] received " + bookings.length() + " bookings");

					for (int i = 0; i < bookings.length(); i++) {
						final JSONObject booking = bookings.optJSONObject(i);

						// execute the update
						if (manager.database.updateBooking(booking)) {
							final String bookingId = booking.optString("pk");

							// stop tracking the phase of an updated booking
							synchronized (manager.trackedPhases) {
								if(manager.trackedPhases.containsKey(bookingId)) {
									manager.stopTracking(bookingId);
								}
							}
							
							updatedBookings.add(bookingId);
						} else {
							// discard
							utilslib.Logger.warn("[DORSAVIA] ignoring a failed booking update for the booking:\n" + booking);
						}
					}
				}

				// notify about updated bookings
				EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.UPDATED, updatedBookings, response.requestId));

			} else {
				// notify about failure
				EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, (Set<String>) null, response.requestId));
			}
		}
		return null;
	}
}
