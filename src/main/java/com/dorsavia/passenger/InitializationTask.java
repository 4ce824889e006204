/*
 * Runs the app's start-up work off the main thread for AppStarter. It records environment info for
 * crash reports, applies the login workaround, obtains the device, account, booking, fleet and
 * session managers, and registers the controller on the default EventBus. Only then does it set
 * the initialized flag and post INIT_DONE, so both come after every manager call and the event
 * registration. A push intent held by the controller is handed to the session manager last.
 */
package com.dorsavia.passenger;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dorsavia.passenger.util.CrashReporter;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.DeviceManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.SessionManager;
import com.dorsavia.passenger.manager.UserAccountManager;

import de.greenrobot.event.EventBus;
import utilslib.Logger;

/**
 * AsyncTask performing the initialization operations on background
 */
class InitializationTask extends AsyncTask<Void, Void, Void> {
    final AppStarter owner;

    InitializationTask(AppStarter owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... params) {
        long nStart = System.currentTimeMillis();
        long nEnd, nStartFromCreate;
        Logger.debug("initialization on background started");

        // set environment info
        Crashlytics.setString("env_info",
                CrashReporter.getEnvironmentInfo(owner.controller).toString());
        owner.controller.applyLoginWorkaround();

        // The return values are ignored; these calls run only for their side effects, before the
        // done event is posted.
        DeviceManager.getInstance(AppController.instance);
        UserAccountManager.getInstance(AppController.instance);
        BookingManager.getInstance(AppController.instance);
        FleetManager.getInstance(AppController.instance);
        SessionManager.getInstance(AppController.instance);

        // register app controller
        EventBus.getDefault().register(AppController.instance);

        // mark init as finished
        owner.controller.initialized.set(true);

        // measure currentTimeMillis
        nEnd = System.currentTimeMillis();
        // Two durations are logged: the time spent in this task, and the time since the
        // controller's recorded start.
        nStartFromCreate = owner.controller.getStartTime();

        Logger.debug("[APP CONTROLLER] initialization on background finished,\n" +
                "it took " + (nEnd - nStart) + " ms,\n" +
                "" + (nEnd - nStartFromCreate) + " ms since app start");

        // post done event
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.INIT_DONE));

        // handle the pending intent if present
        if (owner.controller.pendingIntent != null) {
            // This runs after INIT_DONE is posted and initialized is set, so the push is handled
            // with the app already marked as initialized.
            SessionManager.getInstance(owner.controller)
                    .onPushMessage(owner.controller.pendingIntent);
        }

        return null;
    }
}
