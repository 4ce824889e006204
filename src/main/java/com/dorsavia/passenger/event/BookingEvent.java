/*
 * Says which bookings changed and how, with the request id tying the change back to a request; one
 * id or a whole set can be given.
 */
package com.dorsavia.passenger.event;

import java.util.Collections;
import java.util.Set;

/**
 * A change of one or more bookings; requestId is -1 when no request caused it.
 */
public class BookingEvent {

    public enum TYPE { NEW, UPDATED, ERROR, ETA_UPDATE }

    public final TYPE type;
    public final Set<String> bookingIds;
    public final int requestId;

    public BookingEvent(TYPE type, String bookingId, int requestId) {
        // A null id gives a null set, not an empty one.
        this(type, bookingId == null ? null : Collections.singleton(bookingId), requestId);
    }

    public BookingEvent(TYPE type, Set<String> bookingIds, int requestId) {
        this.type = type;
        this.bookingIds = bookingIds;
        this.requestId = requestId;
    }

    public String getBookingId() {
        // Returns the first element the set yields, which for the single-id constructor is that
        // id.
        return bookingIds == null || bookingIds.isEmpty() ? null : bookingIds.iterator().next();
    }
}
