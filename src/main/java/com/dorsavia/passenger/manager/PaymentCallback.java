/*
 * Reports the outcome of a payment request for BookingManager. An error response enqueues an alert
 * titled with the error-dialog string, whose text is getErrorMessage with the payment-failed
 * string as fallback. A success is only logged and changes nothing locally.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;

class PaymentCallback extends ServerCallback {

	final BookingManager manager;

	PaymentCallback(BookingManager manager) {
		this.manager = manager;
	}

	@Override
	protected void onResponse(RequestFailedEvent r) {
		if (r.isError()) {
			String error_message = r.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.booking_status_payment_failed));
			AppController.getInstance().enqueueNotification(new AlertDialogInfo(AppController.getInstance().getLocalizedString(R.string.dialog_error_title), error_message, true, -1, r.requestId));
		} else {
			utilslib.Logger.debug("[DORSAVIA] payment transaction done successfully, expecting payment wrapper script/backend to change update the state of the booking from draft to incoming soon");
		}
	}
}
