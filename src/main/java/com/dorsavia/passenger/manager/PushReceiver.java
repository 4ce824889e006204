package com.dorsavia.passenger.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsavia.passenger.AppController;

/** Takes the push intent; until the app is initialized it waits as AppController's pending intent. */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppController controller = AppController.getInstance();
		if (controller.isInitialized()) {
			SessionManager.getInstance(context).onPushMessage(intent);
		} else {
			controller.setPendingIntent(intent);
		}
	}
}
