package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.EventAttributes;
import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.NewCardData;
import com.dorsavia.passenger.model.UserAccount;

import java.util.Calendar;
import java.util.TimeZone;

import utilslib.Logger;

/**
 * Form for entering a new payment card. Validation happens locally; creation is sent through
 * CardManager, and the result arrives as a CardEvent on the main thread.
 */
public class AddCardActivity extends BaseActivity implements View.OnClickListener{
	private EditText holderNameInput;
	private EditText cardNumberInput;
	private EditText securityCodeInput;
	private EditText expMonthInput;
	private EditText expYearInput;

	// various buttons
	private Button cancelButton;
	private TextView createCardButton;

	// flag which indicates whether there is a pending request for card creation
	private boolean requestPending = false;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_card;
	}

	@Override
	protected int getRootLayoutId() {
		return R.id.root_layout_add_card_activity;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		// if this is a re-built instance after the activity being killed by the system
		// we need to set certain parameters from the saved instance state
		if (savedInstanceState != null) {
			// restoring pending request flag
			requestPending = savedInstanceState.getBoolean("add_card_request_pending", false);
		}
		// buttons
		cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);

		// input fields
		holderNameInput = (EditText) findViewById(R.id.text_add_card_name);
		// Holder name and card number always start empty, even after recreation.
		holderNameInput.setText("");

		cardNumberInput = (EditText)findViewById(R.id.text_add_card_number);
		cardNumberInput.setText("");

		securityCodeInput = (EditText)findViewById(R.id.text_add_card_security_code);

		expMonthInput = (EditText)findViewById(R.id.text_add_card_exp_date_month);
		expYearInput = (EditText)findViewById(R.id.text_add_card_exp_date_year);



		createCardButton = (TextView) findViewById(R.id.button_create_new_card);
		createCardButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Orientation stays locked while a request is pending, so a rotation cannot recreate the
		// activity mid-request.
		if (requestPending) {
			lockOrientation();
		} else {
			unlockOrientation();
		}
		// the 'create card' button is enabled only if there is no pending request
		createCardButton.setEnabled(!requestPending);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.debug("");
		super.onSaveInstanceState(outState);
		// 'request pending' flag
		outState.putBoolean("add_card_request_pending", requestPending);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if present.
		getMenuInflater().inflate(R.menu.menu_confirm_booking, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// back button closes the activity
		cancelAndClose();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			cancelAndClose();
			break;
		case R.id.button_create_new_card: 
			// read data from input fields
			String name = holderNameInput.getText().toString().trim();
			String cardNumber = cardNumberInput.getText().toString().trim();
			// Spaces typed as group separators are removed first, so "4111 1111" reaches
			// validation as "41111111" and passes the digits-only check.
			cardNumber = cardNumber.replace(" ", "");
			String cvv = securityCodeInput.getText().toString().trim();
			String expM = expMonthInput.getText().toString().trim();
			String expYear = expYearInput.getText().toString().trim();

			// validate field values
			int error = validateInput(name, cardNumber, cvv, expM, expYear);
			// validateInput returns -1 for success and otherwise a string resource id.
			if (error != -1) {
				String errorMessage = getLocalizedString(error);
				AppController.getInstance().enqueueNotification(
						new AlertDialogInfo(
								getLocalizedString(R.string.dialog_error_title),
								errorMessage, true, 
								7000, -1));
				// The localized message is logged as the analytics attribute, so the reported text
				// depends on the device language.
				EventAttributes attributes = new EventAttributes()
						.put("error_msg", errorMessage);
				Answers.getInstance().logEvent("add_card_form_validation_error", attributes);
			} else {
				lockOrientation();
				// build card data from the input fields
				NewCardData cardData = new NewCardData(name, cardNumber, cvv, expM, expYear);

				// Without an active user, nothing is sent and no feedback is shown beyond hiding
				// the keyboard.
				UserAccount user = UserAccountManager.getInstance(this).getAccount();
				if (user != null) {
					requestPending = true;
					createCardButton.setEnabled(false);
					CardManager.getInstance(this, user.getId()).createCard(getConfig(), user, cardData);
				}
			}

			// The keyboard is hidden on both the error path and the submit path.
			hideKeyboard();
			break;
		default:
			break;
		}
	}

	/**
	 * Validates the card form field values.
	 * 
	 * @return the string resource id of the error message, or -1 if all fields are valid
	 */
	private int validateInput(String name, String cardNumber, String cvv, String expM,
			String expYear) {

		// name field must be at least 4 characters long
		if (TextUtils.isEmpty(name)// or empty field
				|| name.length() < 4
				// for CP required at least 2 tokens
				|| (getConfig().getPaymentGatewayOperator() == CommonParams.PAYMENT_GATEWAY_OPERATOR.CP &&
				name.split(" ").length < 2)) {
			// Name rule: at least 4 characters after trimming. For the CP gateway it also needs at
			// least two space-separated tokens, e.g. "Jo Bo" passes and "Jonas" fails.
			return R.string.new_card_error_invalid_holder_name;
		}

		// card number field must contain only digits
		if (TextUtils.isEmpty(cardNumber) || !TextUtils.isDigitsOnly(cardNumber)) {
			return R.string.new_card_error_invalid_card_number;
		}

		// CVV field must contain only digits
		if (TextUtils.isEmpty(cvv) || !TextUtils.isDigitsOnly(cvv)) {
			return R.string.new_card_error_invalid_cvv_number;
		}

		// expiration date
		// month
		if (!TextUtils.isEmpty(expM)) {
			if (!TextUtils.isDigitsOnly(expM)) {
				return R.string.new_card_error_invalid_expiration_date;
			}

			int m = R.string.new_card_error_invalid_expiration_date;
			try {
				m = Integer.parseInt(expM);
				// The month must be in 1..12. Leading zeros are allowed, so "07" parses to 7.
				if (m < 1 || m > 12) {
					return R.string.new_card_error_invalid_expiration_date;
				}
			} catch (NumberFormatException e) {
				return R.string.new_card_error_invalid_expiration_date;
			}
		}

		// year
		if (!TextUtils.isEmpty(expYear)) {
			if (!TextUtils.isDigitsOnly(expYear)) {
				return R.string.new_card_error_invalid_expiration_date;
			}

			int y = R.string.new_card_error_invalid_expiration_date;
			try {
				y = Integer.parseInt(expYear);
				// The year is two digits, 0..99, and is read below as 2000..2099.
				if (y < 0 || y > 99) {
					return R.string.new_card_error_invalid_expiration_date;
				}
			} catch (NumberFormatException e) {
				return R.string.new_card_error_invalid_expiration_date;
			}
		}


		// expiration date cannot be in the past
		if (!TextUtils.isEmpty(expM) && !TextUtils.isEmpty(expYear)) {

			int y = R.string.new_card_error_invalid_expiration_date;
			try {
				int m = Integer.parseInt(expM);
				y = 2000 + Integer.parseInt(expYear); // 20xx year written as xx

				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				cal.setTimeInMillis(System.currentTimeMillis());
				// Calendar.MONTH is 0-based, so one is added to compare with the user's 1..12
				// month.
				int curMonth = cal.get(Calendar.MONTH) + 1; // 0-based months
				int curYear = cal.get(Calendar.YEAR);
				if (y < curYear) {
					// expiration date given for a past year
					return R.string.new_card_error_invalid_expiration_date;
				} else if (y == curYear && m < curMonth) {
					// expiration date given for lower month then current month
					return R.string.new_card_error_invalid_expiration_date;
				}
			} catch (NumberFormatException e) {
				return R.string.new_card_error_invalid_expiration_date;
			}
		}

		// all checks passed: fields are valid
		return -1;
	}

	/**
	 * Cancel the 'add new card' procedure and close the activity
	 */
	public void cancelAndClose() {
		// Leaving is blocked while a request is pending, so the result of the request is not lost.
		if (requestPending) {
			// no navigation possible if there is a pending request
			AppController.getInstance()
			.enqueueNotification(
					new AlertDialogInfo(
							getLocalizedString(R.string.title_attention), 
							getLocalizedString(R.string.generic_wait_request_completion),
							true, 3500, -1));
		} else {
			// close activity, no pending request
			hideKeyboard();
			// A cancel returns RESULT_CANCELED with no data; only a successful creation returns
			// RESULT_OK.
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}


	//
	// EventBus callbacks
	//

	@SuppressWarnings("unused")
	public void onEventMainThread(CardEvent e) {
		Logger.debug("Received CardEvent: " + e.type);
		if (!requestPending) {
			// not this screen's card (e.g. the card list fetched meanwhile)
			Logger.debug("event ignored");
		} else if (e.type == CardEvent.TYPE.NEW_OR_UPDATED) {
			Logger.debug("Creating new card successful");
			// stop waiting for the new card API request
			requestPending = false;
			// re-enable orientation change
			unlockOrientation();
			Intent res = new Intent();
			// The caller receives the new card token under "ac_token".
			res.putExtra("ac_token", e.getCardToken());
			setResult(RESULT_OK, res);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		} else if (e.type == CardEvent.TYPE.ERROR) {
			Logger.warn("creating a new card failed");
			// stop waiting for the card creation API request
			requestPending = false;

			lockOrientation();

			// On error the create button is re-enabled so the user can submit again.
			createCardButton.setEnabled(true);

			// get the error message and display it in a dialog
			String errorMessage = e.errorMessage;
			// A server-supplied message takes precedence; the generic localized text is used only
			// when none came with the event.
			if (errorMessage == null) {
				errorMessage = getLocalizedString(R.string.payment_message_creating_card_failed);
			}

			AppController.getInstance().enqueueNotification(
					new AlertDialogInfo(
							getLocalizedString(R.string.dialog_error_title),
							errorMessage, true, -1, -1));
		} else {
			Logger.debug("event ignored");
		}
	}

	@Override
	public void onEventMainThread(AppEvent e) {
		super.onEventMainThread(e);
		Logger.error("ignoring event, nothing to be done here");
	}

}
