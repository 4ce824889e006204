/*
 * Base class for the app's screens. onCreate inflates the subclass layout from getLayoutId and
 * then calls initViews, so subclasses look up their views there. Between onResume and onPause the
 * screen is registered on the default EventBus and flagged as resumed, and only then can the
 * notification dialog open. Queued notifications are shown on resume and offered again each time
 * the dialog closes. A single busy spinner fragment is added to the subclass's root container and
 * later removed, and the remaining helpers forward to AppController for the fleet config and
 * localized strings.
 */
package com.dorsavia.passenger;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.ui.BusySpinnerFragment;
import com.dorsavia.passenger.ui.NotificationDialogFragment;

import de.greenrobot.event.EventBus;

/**
 * Base of every screen: layout hooks, EventBus registration while resumed, the notification
 * dialog and the busy spinner.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Created while the activity is built on the main thread, so work posted through getHandler
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private NotificationDialogFragment notificationDialog;

    private BusySpinnerFragment busySpinner;

    /**
     * True only between onResume and onPause; showNotificationDialog checks it so no dialog is
     * shown on a paused screen.
     */
    boolean resumed = false;

    protected abstract int getLayoutId();

    /** the container the busy spinner is added to */
    protected abstract int getRootLayoutId();

    protected void initViews(Bundle savedInstanceState) {
    }

    /** screens that need a logged-in user close on logout */
    protected boolean needsUser() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The isRegistered guard keeps the screen registered at most once, even if onResume runs
        // while it is still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // notifications queued while no screen was resumed
        if (AppController.getInstance().hasNotifications()) {
            showNotificationDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // While paused the screen gets no events; notifications that arrive in the meantime stay
        // queued and are picked up by the hasNotifications check in onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus delivers this on the main thread. Subclasses that override it call super first, so
     * notifications and the logout close still happen. A LOGOUT finishes the screen only when
     * needsUser returns true, so screens that override it to return false stay open.
     */
    public void onEventMainThread(AppEvent e) {
        if (e.type == AppEvent.TYPE.NOTIFICATION_MESSAGE_AVAILABLE) {
            showNotificationDialog();
        } else if (e.type == AppEvent.TYPE.LOGOUT && needsUser()) {
            finish();
        }
    }

    /**
     * The notificationDialog field also serves as the "dialog open" flag, and only
     * onNotificationDialogClosed clears it.
     */
    private void showNotificationDialog() {
        // one dialog at a time; it shows the queued notifications one after the other
        if (resumed && notificationDialog == null) {
            notificationDialog = NotificationDialogFragment.newInstance();
            notificationDialog.show(getSupportFragmentManager(), "notification");
        }
    }

    /**
     * Dismisses with state loss allowed, so closing works even after the activity state is saved.
     * If more notifications are queued, a fresh dialog follows, but only while the screen is
     * resumed.
     */
    public void onNotificationDialogClosed() {
        if (notificationDialog != null) {
            notificationDialog.dismissAllowingStateLoss();
            notificationDialog = null;
        }
        if (AppController.getInstance().hasNotifications()) {
            showNotificationDialog();
        }
    }

    public String resolveString(int resId) {
        return getLocalizedString(resId);
    }

    public BookingConfig getConfig() {
        return AppController.getInstance().getFleetConfig();
    }

    public String getLocalizedString(int resId) {
        return AppController.getInstance().getLocalizedString(resId);
    }

    public Handler getHandler() {
        return handler;
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // Falls back to the decor view when nothing has focus, so there is always a window token
        // to hide the keyboard from.
        hideKeyboard(view != null ? view : getWindow().getDecorView());
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void lockOrientation() {
        // Pins the current orientation: landscape stays landscape and anything else becomes
        // portrait. unlockOrientation hands the choice back to the system.
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public boolean isClosing() {
        return isFinishing();
    }

    public void showBusySpinner() {
        showProgressToast(0);
    }

    /** shows the spinner; its badge fades in after delayMs */
    public void showProgressToast(int delayMs) {
        // Only one spinner exists at a time, so a call while it is shown is ignored, including its
        // delayMs. commitAllowingStateLoss lets the add go through even after the state is saved.
        if (busySpinner == null) {
            busySpinner = BusySpinnerFragment.newInstance(delayMs);
            getSupportFragmentManager().beginTransaction().add(getRootLayoutId(), busySpinner)
                    .commitAllowingStateLoss();
        }
    }

    public void hideBusySpinner() {
        if (busySpinner != null) {
            getSupportFragmentManager().beginTransaction().remove(busySpinner).commitAllowingStateLoss();
            // Clearing the field lets the next showProgressToast add a new spinner.
            busySpinner = null;
        }
    }
}
