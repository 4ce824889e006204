/*
 * Shows queued notifications one at a time in a dialog anchored at the top of the screen at full
 * width. The first resume takes a notification from the app-wide queue. showNotification fills the
 * banner, slides it in and may schedule an automatic dismiss. A tap on the banner or its button
 * calls dismissNotification, which slides the banner out. NotificationDismissListener then either
 * shows the next queued notification or sets dismissing and tells the host the dialog closed.
 * State is shared with the helper classes through package-private fields.
 */
package com.dorsavia.passenger.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.model.AlertDialogInfo;

import utilslib.AppUtils;
import utilslib.Logger;

/**
 * Display simple dialog with notification info
 */
public class NotificationDialogFragment extends BaseDialogFragment implements View.OnClickListener {


    /**
     * Container view
     */
    View container;

    private TextView titleView;

    private TextView messageView;

    private ImageButton dismissButton;

    /**
     * notification to display
     */
    AlertDialogInfo notification = null;

    /**
     * display lock
     */
    Object displayLock = new Object();

    /**
     * Held while dismissNotification checks dismissing and starts the slide-out.
     */
    private Object stateLock = new Object();

    /**
     * true once the last notification has been dismissed
     */
    boolean dismissing = false;

    public static NotificationDialogFragment newInstance() {
        return new NotificationDialogFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notification;
    }

    @Override
    protected boolean isCancelableByTouch() {
        return false;
    }

    @Override
    protected boolean matchesParentWidth() {
        return true;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        // Anchors the dialog window at the top of the screen, horizontally centred.
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        container = findView(R.id.container_notification);
        container.setOnClickListener(this);

        titleView = (TextView) findView(R.id.text_notification_title);

        messageView = (TextView) findView(R.id.text_notification_message);

        dismissButton = (ImageButton) findView(R.id.button_notification_clear);
        dismissButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs on every start. MATCH_PARENT width with WRAP_CONTENT height gives a full-width
            // banner only as tall as its content.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume takes the next queued notification; if the queue is empty, the dialog
        // goes straight to dismissing. A later resume leaves the shown one and its timer as they are.
        if (notification != null)
            return;
        notification = AppController.getInstance().dequeueNotification();

        if (notification == null) {

            Logger.error("notification dialog called, but no notifications available --> closing");

            // The queue is still empty, so after the slide-out the listener finds nothing and
            // reports the dialog closed.
            dismissNotification();

        } else {

            showNotification();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel reports closure to the host, just as the listener does after the last dismiss.
        host.onNotificationDialogClosed();
    }

    @Override
    public void onClick(View v) {
        // Both the banner container and the dismiss button route here.
        dismissNotification();
    }

    /**
     * Display new notification
     */
    public void showNotification() {

        // A null title falls back to the generic error title. An empty title is shown as it is.
        String title = notification.title != null ? notification.title : resolveString(R.string.dialog_error_title);

        titleView.setText(title);

        messageView.setText(notification.message);

        // A null or empty message hides the message view, so the banner shrinks to the title.
        if (TextUtils.isEmpty(notification.message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
        }

        // slide in
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);

        container.setVisibility(View.VISIBLE);

        // Error notifications get a red banner with a close icon. All others get green with a
        // checkmark.
        if (notification.isError) {
            container.setBackgroundColor(getResources().getColor(R.color.red));
            dismissButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_white));
        } else {
            container.setBackgroundColor(getResources().getColor(R.color.green));
            dismissButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_white));
        }

        // start slide-in animation
        container.startAnimation(animation);

        // displayTime is in milliseconds. Zero or less keeps the banner until it is tapped.
        if (notification.displayTime > 0) {
            synchronized (displayLock) {
                getHandler().postDelayed(autoDismissTask, notification.displayTime);
            }
        }
    }

    /**
     * Dismiss notification if displayed
     */
    public void dismissNotification() {

        synchronized (stateLock) {

            // dismissing becomes true only after the last slide-out ends. While a slide-out runs,
            // another tap starts a fresh one.
            if (!dismissing) {

                // Cancelling the timer first stops a pending auto-dismiss from firing after this
                // manual one.
                synchronized (displayLock) {

                    // cancel autohide timer
                    getHandler().removeCallbacks(autoDismissTask);

                }

                // remove currently displayed message first
                if (AppUtils.isActivityValid(host)) {

                    // start slide-out animation
                    Animation anim = AnimationUtils.loadAnimation(host, R.anim.slide_out_top);

                    // set listener
                    anim.setAnimationListener(new NotificationDismissListener(this));

                    // If the host activity is not valid, no animation runs. The listener then
                    // never fires, and the host is not told the dialog closed.
                    container.startAnimation(anim);
                }

            }

        }

    }

    /**
     * Although it is declared after the methods, this field is initialised at construction with
     * the others, before anything can post it.
     */
    private Runnable autoDismissTask = new AutoDismissRunnable(this);

    /**
     * Strings come from the host rather than from this fragment's own resources.
     */
    public String resolveString(int resId) {
        return host.resolveString(resId);
    }
}
