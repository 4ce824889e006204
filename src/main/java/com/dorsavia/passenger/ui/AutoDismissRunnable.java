package com.dorsavia.passenger.ui;

/**
 * Hides the notification once its display time is over.
 */
class AutoDismissRunnable implements Runnable {

    final NotificationDialogFragment owner;

    AutoDismissRunnable(NotificationDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dismissNotification();
    }
}
