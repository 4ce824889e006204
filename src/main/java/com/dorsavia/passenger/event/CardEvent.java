/*
 * Pairs the outcome with the affected card's token or an error message; CardManager leaves the
 * token null on errors and for list replies.
 */
package com.dorsavia.passenger.event;

/**
 * Result of a payment card operation.
 */
public class CardEvent {

    public enum TYPE { NEW_OR_UPDATED, ERROR }

    public final TYPE type;
    public final String errorMessage;
    private final String cardToken;

    public CardEvent(TYPE type, String cardToken, String errorMessage) {
        this.type = type;
        this.cardToken = cardToken;
        this.errorMessage = errorMessage;
    }

    public String getCardToken() {
        return cardToken;
    }
}
