/*
 * Undoes a menu item's click flash. flashView posts it, and it fades the background transition
 * back to its first layer over 100 ms.
 */
package com.dorsavia.passenger.ui;

import android.graphics.drawable.TransitionDrawable;

class TransitionReverseRunnable implements Runnable {

    final LeftMenuFragment owner;

    final TransitionDrawable drawable;

    TransitionReverseRunnable(LeftMenuFragment owner, TransitionDrawable drawable) {
        this.owner = owner;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.reverseTransition(100);
    }
}
