/*
 * Gives the installation a stable id: the first construction stores a random UUID in the secure
 * preferences and later runs read it back, so the id survives restarts.
 */
package com.dorsavia.passenger.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.constant.CPrefKeys;

import java.util.UUID;

import utilslib.KeyProvider;
import utilslib.SecurePreferences;

/** Holds this installation's device id: random once, then kept in the preferences. */
public class DeviceManager {

	private static volatile DeviceManager instance = null;

	private final String deviceId;

	private DeviceManager(Context context) {
		SecurePreferences prefs = new SecurePreferences(context, KeyProvider.getInstance(context), "k");
		String id = prefs.getString(CPrefKeys.DEVICE_ID.getKeyStr(), null);
		// An empty stored value counts as missing as well.
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(CPrefKeys.DEVICE_ID.getKeyStr(), id).commit();
		}
		deviceId = id;
	}

	public static DeviceManager getInstance(Context context) {
		// Double-checked locking; the volatile field makes sure other threads see a fully built
		// instance.
		if (instance == null) {
			synchronized (DeviceManager.class) {
				if (instance == null) {
					instance = new DeviceManager(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
