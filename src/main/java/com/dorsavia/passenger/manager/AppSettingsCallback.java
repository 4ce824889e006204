/*
 * Applies the app-settings response requested in FetchDataTask.onPreExecute: on success it hands
 * settings.mobile to FleetManager.updateFromJson and settings.vehicle_types to mergeFleetParams,
 * and it logs and drops any parse error. Unlike the other FetchDataTask callbacks it never sets
 * task.error or calls onStepComplete, so its outcome does not gate the login steps; the task is
 * used only to reach the context.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;

import org.json.JSONException;
import org.json.JSONObject;

class AppSettingsCallback extends ServerCallback {
	final FetchDataTask task;

	AppSettingsCallback(FetchDataTask task) {
		this.task = task;
	}

	@Override
	protected void onResponse(RequestFailedEvent data) {

		utilslib.Logger.debug("[USER ACCOUNT MANAGER] App settings status code:" + data.statusCode);

		// valid request?
		if (!data.isError()) {
			// get the data
			utilslib.Logger.debug("[USER ACCOUNT MANAGER] getFleetParams json response :" + data.json);

			// One try covers both blocks, so a JSONException in the mobile block, including one
			// from toString(4), also skips the vehicle_types merge.
			try {
				JSONObject responceObject = data.json;

				// received mobile settings?
				if (responceObject.has("settings") && responceObject.getJSONObject("settings").has("mobile")) {
					// save params
					FleetManager.getInstance(task.accountManager.context).updateFromJson(responceObject.getJSONObject("settings").getJSONObject("mobile"));

					utilslib.Logger.debug("[USER ACCOUNT MANAGER] app settings saved :" + responceObject.getJSONObject("settings").getJSONObject("mobile").toString(4));
				}

				if (responceObject.has("settings") && responceObject.getJSONObject("settings").has("vehicle_types")) {
					FleetManager.getInstance(task.accountManager.context).mergeFleetParams(responceObject.getJSONObject("settings").getJSONObject("vehicle_types"));
				}
			} catch (JSONException e) {
				utilslib.Logger.debug("[USER ACCOUNT MANAGER] app settings deserialization failed ", e);
			}
		} else {
			utilslib.Logger.debug("[USER ACCOUNT MANAGER] getFleetParams error json response :" + data.getErrorMessage("error"));
		}
	}
}
