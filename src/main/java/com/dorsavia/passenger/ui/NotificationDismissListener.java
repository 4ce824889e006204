/*
 * Runs when a banner's slide-out animation ends. It hides the container, then shows the next
 * queued notification if there is one. Otherwise it marks the dialog as dismissing and tells the
 * host it closed.
 */
package com.dorsavia.passenger.ui;

import android.view.View;
import android.view.animation.Animation;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.model.AlertDialogInfo;

import utilslib.AnimationListenerAdapter;

class NotificationDismissListener extends AnimationListenerAdapter {

    final NotificationDialogFragment owner;

    NotificationDismissListener(NotificationDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        owner.container.setVisibility(View.GONE);

        // check for next notification to show
        AlertDialogInfo notification = AppController.getInstance().hasNotifications() ?
                AppController.getInstance().dequeueNotification() : null;

        if (notification != null) {

            owner.notification = notification;

            // Cleared so that dismissNotification acts on the newly shown notification.
            owner.dismissing = false;

            owner.showNotification();

        } else {

            // From here on, dismissNotification ignores all calls.
            owner.dismissing = true;

            owner.host.onNotificationDialogClosed();
        }

    }
}
