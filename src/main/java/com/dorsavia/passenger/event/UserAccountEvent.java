/*
 * Immutable holder that hands one UserAccount to event subscribers.
 */
package com.dorsavia.passenger.event;

import com.dorsavia.passenger.model.UserAccount;

/**
 * The account being logged in.
 */
public class UserAccountEvent {

    public final UserAccount account;

    public UserAccountEvent(UserAccount account) {
        this.account = account;
    }
}
