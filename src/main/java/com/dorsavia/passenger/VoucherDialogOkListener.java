/*
 * Handles OK on the voucher dialog of the booking confirmation screen. The entry is trimmed and
 * upper-cased first. An empty entry when the booking already has a voucher removes that voucher
 * and requests a new estimate. Otherwise the code is checked locally against the fleet config's
 * length limits and for spaces. A passing code is sent for server validation with
 * VoucherValidationCallback, and confirmation stays disabled until that callback re-enables it.
 * The keyboard is hidden and the dialog flag cleared on every path.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.model.AlertDialogInfo;

import utilslib.Logger;

/**
 * Implements the callback used to validate discount voucher on Dialog OK
 */
class VoucherDialogOkListener implements DialogInterface.OnClickListener {

    /** reference to the outer activity */
    final ConfirmBookingActivity activity;
    /** pointer to the text field containing the voucher */
    final EditText voucherField;

    VoucherDialogOkListener(ConfirmBookingActivity activity, EditText voucherField) {
        this.activity = activity;
        this.voucherField = voucherField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.debug("[CONFIRM BOOKING ACTIVITY] Voucher dialog onOKcallback called");
        // An entry of " ab12 " is checked and sent as "AB12"; the length rules below count the
        // trimmed text.
        String voucherStr = voucherField.getText().toString().trim().toUpperCase();
        // Empty input clears only when a voucher exists. Empty input with no voucher falls to the
        // else branch, where it fails the length check silently unless the minimum length is 0.
        if (activity.booking.hasVoucher() && voucherStr.length() == 0) {
                Logger.debug("[CONFIRM BOOKING ACTIVITY]  check wether formerly added voucher");
                synchronized (activity.booking) {
                    activity.booking.setVoucherCode(null);
                }
                activity.voucherButton.setText(activity.getLocalizedString(R.string.generic_click_here_to_add_new));
                Logger.debug("[CONFIRM BOOKING ACTIVITY] calling RequestFare");
                activity.requestEstimate();
        } else {
            Logger.debug("[CONFIRM BOOKING ACTIVITY] doesn't have previous voucher");
            Logger.debug("[CONFIRM BOOKING ACTIVITY] voucher length:"
                + Integer.toString(voucherStr.length())
                + " MinVoucherLength:" + activity.getConfig().getMinVoucherLength()
                + " MaxVoucherLength:" + activity.getConfig().getMaxVoucherLength());

            // A code is rejected when it is shorter than the minimum, longer than the maximum or
            // contains a space; with limits 4 and 10, a 3-character code fails. Trimming already
            // removed the outer spaces, so the space test only catches inner ones.
            if ((voucherStr.length() < activity.getConfig().getMinVoucherLength())
                    || (voucherStr.length() > activity.getConfig().getMaxVoucherLength())
                    || (voucherStr.contains(" "))) {
                Logger.debug("[CONFIRM BOOKING ACTIVITY] show promo code invalid");
                // No dialog is shown for an empty entry, so confirming a blank field just closes
                // the dialog.
                if (voucherStr.length() != 0) {
                    Logger.debug("[CONFIRM BOOKING ACTIVITY] voucher length <> 0");
                    AppController.getInstance().enqueueNotification(new AlertDialogInfo(
                            activity.getLocalizedString(R.string.dialog_error_title),
                            activity.getLocalizedString(R.string.confirmation_popup_promo_code_invalid),
                            true, 7000, -1));
                }
            } else {
                Logger.debug("[CONFIRM BOOKING ACTIVITY] Voucher is valid for API validation");
                VoucherValidationCallback validationCallback = new VoucherValidationCallback(this);
                Logger.debug("[CONFIRM BOOKING ACTIVITY] request voucher Validation");
                // VoucherValidationCallback hides the spinner shown next and re-enables
                // confirmation when the reply arrives.
                EstimateRequester.validateVoucher(activity.getConfig(), voucherStr, validationCallback);
                activity.showBusySpinner();
                activity.setConfirmEnabled(false);
            }
        }
        activity.hideKeyboard(voucherField);
        activity.voucherDialogVisible = false;
    }

}
