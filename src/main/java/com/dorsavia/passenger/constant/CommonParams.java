package com.dorsavia.passenger.constant;

/**
 * Enumerations shared by the fleet configuration and the bookings.
 */
public class CommonParams {

    public enum DROPOFF_MODE { DISABLED, REQUIRED }

    /** In JSON as the lower-case name, e.g. "credit_card". */
    public enum PAYMENT_METHOD { CASH, CREDIT_CARD, PAYPAL, ACCOUNT, BITCOIN }

    public enum PAYMENT_MODE { POSTPAID, PREPAID }

    public enum PAYMENT_GATEWAY_OPERATOR { BRAINTREE, CP, OTHER }
}
