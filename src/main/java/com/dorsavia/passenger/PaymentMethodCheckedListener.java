/*
 * Reacts to the cash or card radio choice on the booking confirmation screen. It writes the
 * payment method into the activity's booking, adjusts the payment label, the card button and the
 * selected-card area, and then always requests a new estimate, even for an unknown button id.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.widget.RadioGroup;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.constant.CommonParams;

/**
 * implements RadioButton observer and refreshes the corresponding data
 */
class PaymentMethodCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final ConfirmBookingActivity activity;

    PaymentMethodCheckedListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radiobutton_confirm_booking_payment_method_cash:
                // Writes to the booking are synchronized on the booking object itself, as in the
                // voucher listener and callback.
                synchronized (activity.booking) {
                    activity.booking.setPaymentMethod(CommonParams.PAYMENT_METHOD.CASH);
                }
                activity.paymentLabel.setText(R.string.new_booking_selected_cash);
                activity.selectCardButton.setText(R.string.new_booking_dialog_payment_method_cash);
                activity.selectCardButton.setEnabled(false);
                activity.selectedPaymentContainer.setVisibility(View.GONE);
                break;
            case R.id.radiobutton_confirm_booking_payment_method_card:
                synchronized (activity.booking) {
                    // The card button maps to PAYPAL when the fleet config allows it and to
                    // CREDIT_CARD otherwise. With PayPal allowed, the label and card area are left
                    // as they were.
                    if (activity.getConfig().isPaypalAllowed()) {
                        activity.booking.setPaymentMethod(CommonParams.PAYMENT_METHOD.PAYPAL);
                    } else {
                        activity.booking.setPaymentMethod(CommonParams.PAYMENT_METHOD.CREDIT_CARD);
                    }
                }
                if (!activity.getConfig().isPaypalAllowed()) {
                    activity.paymentLabel.setText(R.string.new_booking_selected_card);
                    activity.refreshPaymentCard();
                    activity.selectedPaymentContainer.setVisibility(View.VISIBLE);
                }
                // Enabled in both card cases, while the cash branch disables it.
                activity.selectCardButton.setEnabled(true);
                break;
            default:
                break;
        }
        // Runs after every change, including the default branch, so the estimate reflects the
        // current payment method.
        activity.requestEstimate();
    }

}
