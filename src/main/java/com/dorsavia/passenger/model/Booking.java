/*
 * Models a booking from draft to completion and uses one JSON shape for the server, the device
 * store and copying. fromJson starts with applyUpdate, which fills the server-owned fields, and
 * then reads the rest. Called on its own, applyUpdate merges a server reply into a stored booking
 * and reports whether anything changed by comparing serialized forms. create builds an outgoing
 * booking from the user's choices and the fleet's configuration.
 */
package com.dorsavia.passenger.model;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_MODE;
import com.dorsavia.passenger.util.JsonUtils;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A booking, or the draft of one. The server and the device use the same JSON: {"pk", "reference",
 * "status", "pickup", "dropoff", "pickup_time", "payment_method", "card_token", "passengers",
 * "luggage", "vehicle_type", "notes", "voucher", "load_duration", "eta", "driver_location",
 * "cost", "currency", "paid", "transaction_id"}.
 */
public class Booking {

    public enum PHASE {
        DRAFT, INCOMING, ON_THE_WAY, ARRIVED, COMPLETED, CANCELLED;

        /** Null for an unknown status. */
        public static PHASE fromString(String status) {
            // Matches the lower-case status string, so "arrived" gives ARRIVED while "ARRIVED"
            // gives null.
            for (PHASE phase : values()) {
                if (phase.toString().equals(status)) {
                    return phase;
                }
            }
            return null;
        }

        /** The status string, e.g. "on_the_way". */
        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }

        public int getStringResId() {
            switch (this) {
                case DRAFT: return R.string.booking_phase_draft;
                case INCOMING: return R.string.booking_phase_incoming;
                case ON_THE_WAY: return R.string.booking_phase_on_the_way;
                case ARRIVED: return R.string.booking_phase_arrived;
                case COMPLETED: return R.string.booking_phase_completed;
                // CANCELLED falls into the default branch.
                default: return R.string.booking_phase_cancelled;
            }
        }
    }

    public enum SERIALIZATION_TARGET { PERSIST_TO_DEVICE }

    /**
     * Server primary key, "pk" in JSON; BookingDatabase keys its rows by it.
     */
    private String id;
    private String reference;
    private PHASE phase;
    private Address pickup;
    private Address dropoff;
    private Long pickupTime;
    private PAYMENT_METHOD paymentMethod;
    /**
     * Written and read as "card_token"; CardManager looks cards up by this token.
     */
    private String cardId;
    private Integer passengerCount;
    private Integer luggageCount;
    private VehicleType vehicleType;
    private String notes;
    private String voucher;
    private Integer loadDuration;
    private Long etaTime;
    private Location driverLocation;
    private Double cost;
    private String currency;
    /**
     * Primitive, so it is always serialized, as false when it was never set.
     */
    private boolean paid;
    private String transactionId;

    /** An empty draft. */
    public static Booking createDraft(Context context) {
        Booking booking = new Booking();
        // Only the phase is set; every other field stays null until it is assigned.
        booking.phase = PHASE.DRAFT;
        return booking;
    }

    /** A booking to send; prepaid fleets give it a transaction id. Null without a config. */
    public static Booking create(BookingConfig config, Address pickup, Address dropoff, Long pickupTime,
            PAYMENT_METHOD paymentMethod, String cardId, FareEstimate estimate, Integer passengers,
            Integer luggage, PHASE phase, VehicleType vehicleType, String notes, String voucher) {
        if (config == null) {
            return null;
        }
        Booking booking = new Booking();
        booking.pickup = pickup;
        booking.dropoff = dropoff;
        booking.pickupTime = pickupTime;
        booking.paymentMethod = paymentMethod;
        booking.cardId = cardId;
        booking.passengerCount = passengers;
        booking.luggageCount = luggage;
        booking.phase = phase;
        booking.vehicleType = vehicleType;
        booking.notes = notes;
        booking.voucher = voucher;
        // The estimate's ETA is taken as seconds from now: an ETA of 300 gives now plus 300000 ms.
        if (estimate != null && estimate.hasEta()) {
            booking.etaTime = System.currentTimeMillis() + estimate.getEta() * 1000L;
        }
        // Only prepaid fleets get a random transaction id; other bookings leave it null.
        if (config.getPaymentMode() == PAYMENT_MODE.PREPAID) {
            booking.transactionId = UUID.randomUUID().toString();
        }
        return booking;
    }

    public static Booking fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Booking b = new Booking();
        // Sets id, reference, phase, cost, paid and driver location first, the same fields a later
        // server update may change.
        b.applyUpdate(json, System.currentTimeMillis());
        // isNull covers both a missing key and JSON null, so the field stays null rather than
        // becoming 0.
        b.etaTime = json.isNull("eta") ? null : json.optLong("eta");
        b.pickup = Address.fromJson(json.optJSONObject("pickup"));
        b.dropoff = Address.fromJson(json.optJSONObject("dropoff"));
        b.pickupTime = json.isNull("pickup_time") ? null : json.optLong("pickup_time");
        String method = JsonUtils.getString(json, "payment_method");
        // Expects a lower-case method name such as "credit_card"; a name outside PAYMENT_METHOD
        // makes valueOf throw IllegalArgumentException.
        b.paymentMethod = method == null ? null : PAYMENT_METHOD.valueOf(method.toUpperCase(Locale.US));
        b.cardId = JsonUtils.getString(json, "card_token");
        b.passengerCount = json.isNull("passengers") ? null : json.optInt("passengers");
        b.luggageCount = json.isNull("luggage") ? null : json.optInt("luggage");
        b.vehicleType = VehicleType.fromJson(json.optJSONObject("vehicle_type"));
        b.notes = JsonUtils.getString(json, "notes");
        b.voucher = JsonUtils.getString(json, "voucher");
        b.loadDuration = json.isNull("load_duration") ? null : json.optInt("load_duration");
        b.currency = JsonUtils.getString(json, "currency");
        b.transactionId = JsonUtils.getString(json, "transaction_id");
        return b;
    }

    public JSONObject toJson(SERIALIZATION_TARGET target) {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves out null values, so absent fields stay absent and fromJson reads them
            // back as null; paid uses put and is always present.
            json.putOpt("pk", id).putOpt("reference", reference).putOpt("status", phase == null ? null : phase.toString())
                    .putOpt("pickup", pickup == null ? null : pickup.toJson())
                    .putOpt("dropoff", dropoff == null ? null : dropoff.toJson())
                    .putOpt("pickup_time", pickupTime)
                    .putOpt("payment_method", paymentMethod == null ? null : paymentMethod.name().toLowerCase(Locale.US))
                    .putOpt("card_token", cardId).putOpt("passengers", passengerCount).putOpt("luggage", luggageCount)
                    .putOpt("vehicle_type", vehicleType == null ? null : vehicleType.toJson())
                    .putOpt("notes", notes).putOpt("voucher", voucher).putOpt("load_duration", loadDuration)
                    .putOpt("eta", etaTime).putOpt("cost", cost).putOpt("currency", currency).put("paid", paid)
                    .putOpt("transaction_id", transactionId);
            // Nested as {"lat", "lng"} so Address.readLocation can read it back in applyUpdate.
            if (driverLocation != null) {
                json.put("driver_location", new JSONObject().put("lat", driverLocation.getLatitude())
                        .put("lng", driverLocation.getLongitude()));
            }
        } catch (JSONException e) {
            // put rejects NaN or infinite numbers with JSONException; the object built up to that
            // point is still returned.
            utilslib.Logger.error("booking serialization failed: " + e);
        }
        return json;
    }

    public Booking copy() {
        // Copies by a JSON round trip; toJson writes every field, so all of them carry over, and
        // the addresses are rebuilt as new objects.
        return fromJson(toJson(SERIALIZATION_TARGET.PERSIST_TO_DEVICE));
    }

    /**
     * Takes what the server sets (pk, reference, status, cost, paid, driver location) from a
     * server booking; true when anything changed.
     */
    public boolean applyUpdate(JSONObject booking, long nowMillis) {
        if (booking == null) {
            return false;
        }
        // The state before and after is compared as text; both strings come from the same toJson
        // with the same key order, so equal strings mean nothing changed.
        String before = toJson(SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString();
        String s = JsonUtils.getString(booking, "pk");
        // A missing or null "pk" or "reference" keeps the current value, so a partial reply does
        // not clear them.
        if (s != null) id = s;
        s = JsonUtils.getString(booking, "reference");
        if (s != null) reference = s;
        // An unknown or missing status gives null and keeps the current phase.
        PHASE p = PHASE.fromString(JsonUtils.getString(booking, "status"));
        if (p != null) phase = p;
        // Example: {"status": "arrived", "cost": 12.5} sets phase ARRIVED and cost 12.5, and the
        // method returns true if either value differed.
        if (!booking.isNull("cost")) cost = booking.optDouble("cost");
        // Tested with has, not isNull, so any "paid" key that is present is applied.
        if (booking.has("paid")) paid = booking.optBoolean("paid");
        // A driver_location that lacks either coordinate leaves the last known position in place.
        Location driver = Address.readLocation(booking.optJSONObject("driver_location"));
        if (driver != null) driverLocation = driver;
        return !before.equals(toJson(SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString());
    }

    public String getId() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public PHASE getPhase() {
        return phase;
    }

    public void setPhase(PHASE phase) {
        this.phase = phase;
    }

    public boolean isTrackable() {
        // Only these three phases count; DRAFT, COMPLETED, CANCELLED and a null phase return
        // false.
        return phase == PHASE.INCOMING || phase == PHASE.ON_THE_WAY || phase == PHASE.ARRIVED;
    }

    public boolean hasPickupAddress() {
        return pickup != null;
    }

    public Address getPickupAddress() {
        return pickup;
    }

    public void setPickupAddress(Address pickup) {
        this.pickup = pickup;
    }

    public boolean hasDropoffAddress() {
        return dropoff != null;
    }

    public Address getDropoffAddress() {
        return dropoff;
    }

    public void setDropoffAddress(Address dropoff) {
        this.dropoff = dropoff;
    }

    public boolean hasPaymentMethod() {
        return paymentMethod != null;
    }

    public PAYMENT_METHOD getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PAYMENT_METHOD paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public boolean hasCardId() {
        // An empty token counts as no card.
        return !TextUtils.isEmpty(cardId);
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean hasCost() {
        return cost != null;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean requiresPayment() {
        // Derived from paid alone; neither cost nor payment method is consulted.
        return !paid;
    }

    public boolean hasNotes() {
        return !TextUtils.isEmpty(notes);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean hasVoucher() {
        return !TextUtils.isEmpty(voucher);
    }

    public String getVoucher() {
        return voucher;
    }

    /** Null clears it. */
    public void setVoucherCode(String voucher) {
        this.voucher = voucher;
    }

    public boolean hasLoadDuration() {
        return loadDuration != null;
    }

    /** Seconds. */
    public int getLoadDuration() {
        // Unboxes the Integer, so check hasLoadDuration first: a null value throws
        // NullPointerException.
        return loadDuration;
    }

    public void setLoadDuration(Integer seconds) {
        this.loadDuration = seconds;
    }

    public boolean hasVehicleType() {
        return vehicleType != null;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public boolean hasPassengerCount() {
        return passengerCount != null;
    }

    public Integer getPassengerCount() {
        return passengerCount;
    }

    public void setPassengerCount(Integer count) {
        this.passengerCount = count;
    }

    public boolean hasLuggageCount() {
        return luggageCount != null;
    }

    public Integer getLuggageCount() {
        return luggageCount;
    }

    public void setLuggageCount(Integer count) {
        this.luggageCount = count;
    }

    public boolean hasEtaTime() {
        return etaTime != null;
    }

    /** Epoch ms. */
    public Long getEtaTime() {
        return etaTime;
    }

    public void setEtaTime(Long etaTime) {
        this.etaTime = etaTime;
    }

    public boolean hasDriverLocation() {
        return driverLocation != null;
    }
}
