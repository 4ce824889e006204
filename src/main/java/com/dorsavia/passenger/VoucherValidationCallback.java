/*
 * Handles the server reply to a voucher validation sent by VoucherDialogOkListener. A non-error
 * reply is parsed into a Voucher. A parsed voucher is announced with its description, shown on the
 * voucher button, stored in the booking and followed by a new estimate. A reply that does not
 * parse shows the invalid-code dialog. An error reply shows the server's message, with the
 * localized invalid-code text as the fallback. The spinner is hidden first and confirmation is
 * re-enabled last.
 */
package com.dorsavia.passenger;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.Voucher;

import org.json.JSONException;

import utilslib.Logger;

class VoucherValidationCallback extends ServerCallback {

    final VoucherDialogOkListener dialogListener;

    VoucherValidationCallback(VoucherDialogOkListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onResponse(RequestFailedEvent fail) {
        Logger.debug("[CONFIRM BOOKING ACTIVITY] Calling hideBusySpinner");
        dialogListener.activity.hideBusySpinner();
        if (!fail.isError()) {
            Logger.debug("[CONFIRM BOOKING ACTIVITY] voucher API listener - OK response");
            // On a non-error reply, a null from Voucher.fromJson is the only case treated as an
            // invalid code.
            Voucher voucher = Voucher.fromJson(fail.json);
            // Pretty-printing with an indent of 4 is only for the debug log. A JSONException there
            // is logged and does not stop the handling.
            try {
                Logger.debug("[CONFIRM BOOKING ACTIVITY] Voucher json:"
                    + fail.json.toString(4));
            } catch (JSONException x) {
                Logger.debug("[CONFIRM BOOKING ACTIVITY] Could not print JSON voucher representation ", x);
            }
            if (voucher != null) {
                Logger.debug("[CONFIRM BOOKING ACTIVITY] voucher valid");
                AppController.getInstance().enqueueNotification(new AlertDialogInfo(
                        dialogListener.activity
                                .getLocalizedString(R.string.confirmation_popup_promo_code_valid),
                        voucher.getDescription(), false, 7000, fail.requestId));
                // The button and the booking both use the code from the parsed voucher, not the
                // typed text.
                dialogListener.activity.voucherButton.setText(voucher.getCode());
                Logger.debug("[CONFIRM BOOKING ACTIVITY] voucher code:"
                    + voucher.getCode());
                // The booking is written under a lock on the booking object, as in the payment
                // method listener.
                synchronized (dialogListener.activity.booking) {
                    if (dialogListener.activity.booking != null) {
                        dialogListener.activity.booking.setVoucherCode(voucher.getCode());
                    }
                }
                Logger.debug("[CONFIRM BOOKING ACTIVITY] calling RequestFare");
                // The estimate is requested only after the code is stored in the booking, so it
                // includes the voucher.
                dialogListener.activity.requestEstimate();
            } else {
                Logger.debug("[CONFIRM BOOKING ACTIVITY] show error voucher code");
                AppController.getInstance().enqueueNotification(new AlertDialogInfo(
                        dialogListener.activity.getLocalizedString(R.string.dialog_error_title),
                        dialogListener.activity
                                .getLocalizedString(R.string.confirmation_popup_promo_code_invalid),
                        true, 7000, fail.requestId));
            }
        } else {
            Logger.debug("[CONFIRM BOOKING ACTIVITY] promo code invalid");
            String defaultMessage = dialogListener.activity
                    .getLocalizedString(R.string.confirmation_popup_promo_code_invalid);
            String message = fail.getErrorMessage(defaultMessage);
            AppController.getInstance().enqueueNotification(new AlertDialogInfo(
                    dialogListener.activity.getLocalizedString(R.string.dialog_error_title),
                    message, true, 7000, fail.requestId));
        }
        // Re-enables the confirmation that VoucherDialogOkListener disabled before sending,
        // whether the validation passed or failed.
        dialogListener.activity.setConfirmEnabled(true);
    }

}
