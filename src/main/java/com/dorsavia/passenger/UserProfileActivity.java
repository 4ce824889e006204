/*
 * Account screen that picks its panels from the login state and two flags. A logged-out user sees
 * the login form, or the signup form in signup mode. USER_MUST_CHANGE_PASSWORD swaps the login
 * form for the change-password form, and a logged-in user sees their details plus the change form.
 * Button presses call UserAccountManager, whose outcome comes back as AppEvents, and LOGIN, LOGOUT
 * and the password events end in refresh. The dial-code button opens CountryListFragment, which
 * reports back through onDialCodePicked.
 */
package com.dorsavia.passenger;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.ui.CountryListFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

import utilslib.DialogHelper;

/**
 * Login, sign-up, password reset and change; when logged in, the account's details.
 */
public class UserProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Package-visible so the dialog's listeners can reset it; while it is set, the forgot-password
     * button opens no second dialog.
     */
    boolean passwordResetDialogVisible = false;

    /** set by USER_MUST_CHANGE_PASSWORD: the change form replaces the login form */
    private boolean mustChangePassword = false;

    /**
     * Flipped by the toggle button; when set, the signup form is shown in place of the login form.
     */
    private boolean signupMode = false;

    private EditText loginIdInput;
    private EditText passwordInput;
    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText signupPasswordInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private Button dialCodeButton;
    private Button signupToggleButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_profile;
    }

    @Override
    protected int getRootLayoutId() {
        return R.id.root_layout_user_profile_activity;
    }

    @Override
    protected boolean needsUser() {
        return false;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        loginIdInput = (EditText) findViewById(R.id.input_profile_login_id);
        passwordInput = (EditText) findViewById(R.id.input_profile_password);
        nameInput = (EditText) findViewById(R.id.input_profile_name);
        emailInput = (EditText) findViewById(R.id.input_profile_email);
        phoneInput = (EditText) findViewById(R.id.input_profile_phone);
        signupPasswordInput = (EditText) findViewById(R.id.input_profile_signup_password);
        oldPasswordInput = (EditText) findViewById(R.id.input_profile_old_password);
        newPasswordInput = (EditText) findViewById(R.id.input_profile_new_password);
        dialCodeButton = (Button) findViewById(R.id.button_profile_dial_code);
        // The default dial code is "+" followed by libphonenumber's calling code for the device
        // locale's country, e.g. "DE" gives "+49". An unknown region gives 0, shown as "+0".
        dialCodeButton.setText("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()));
        dialCodeButton.setOnClickListener(this);
        signupToggleButton = (Button) findViewById(R.id.button_profile_signup_toggle);
        signupToggleButton.setOnClickListener(this);
        findViewById(R.id.button_profile_login).setOnClickListener(this);
        findViewById(R.id.button_profile_forgot_password).setOnClickListener(this);
        findViewById(R.id.button_profile_signup).setOnClickListener(this);
        findViewById(R.id.button_profile_change_password).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every resume, because the login state may have changed while the screen was
        // hidden.
        refresh();
    }

    private void refresh() {
        UserAccountManager manager = UserAccountManager.getInstance(this);
        boolean loggedIn = manager.isLoggedIn();
        // For example, when logged out with mustChangePassword set and signup mode off, only the
        // change-password form shows; login form, signup toggle and account details are hidden.
        showIf(R.id.container_profile_login, !loggedIn && !signupMode && !mustChangePassword);
        showIf(R.id.container_profile_signup, !loggedIn && signupMode);
        showIf(R.id.button_profile_signup_toggle, !loggedIn && !mustChangePassword);
        showIf(R.id.container_profile_change_password, loggedIn || mustChangePassword);
        showIf(R.id.container_profile_account, loggedIn);
        signupToggleButton.setText(signupMode ? R.string.profile_show_login : R.string.profile_show_signup);
        UserAccount account = manager.getAccount();
        if (loggedIn) {
            ((TextView) findViewById(R.id.text_profile_name)).setText(account.getName());
            ((TextView) findViewById(R.id.text_profile_email)).setText(account.getEmail());
            ((TextView) findViewById(R.id.text_profile_phone)).setText(account.getPhone());
        } else if (account != null && account.hasLoginId() && loginIdInput.length() == 0) {
            loginIdInput.setText(account.getLoginId());
        }
    }

    private void showIf(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Trims only the fields it reads. The password fields are read raw, so their spaces stay part
     * of the password.
     */
    private static String text(EditText input) {
        return input.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        UserAccountManager manager = UserAccountManager.getInstance(this);
        switch (v.getId()) {
            case R.id.button_profile_login:
                hideKeyboard();
                // The login id is trimmed, but the password is sent exactly as typed.
                manager.login(text(loginIdInput), passwordInput.getText().toString());
                break;
            case R.id.button_profile_signup:
                hideKeyboard();
                // The phone is the dial-code button text joined to the typed number, e.g. "+49"
                // and "301234" become "+49301234".
                manager.createAccount(text(nameInput), text(emailInput), dialCodeButton.getText() + text(phoneInput),
                        signupPasswordInput.getText().toString());
                break;
            case R.id.button_profile_signup_toggle:
                signupMode = !signupMode;
                refresh();
                break;
            case R.id.button_profile_dial_code:
                // Uses replace rather than add, so repeated taps show a single list.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container_profile_country_list, new CountryListFragment()).commit();
                break;
            case R.id.button_profile_forgot_password:
                showPasswordResetDialog();
                break;
            case R.id.button_profile_change_password:
                hideKeyboard();
                boolean loggedIn = manager.isLoggedIn();
                // When logged in, the login id comes from the account; otherwise it comes from the
                // login field, as in a forced change before login. The last argument is true
                // exactly when no user is logged in.
                String loginId = loggedIn ? manager.getAccount().getLoginId() : text(loginIdInput);
                manager.changePassword(loginId, oldPasswordInput.getText().toString(),
                        newPasswordInput.getText().toString(), !loggedIn);
                break;
            default:
                break;
        }
    }

    /** called by CountryListFragment with the picked "+code" */
    public void onDialCodePicked(String dialCode) {
        dialCodeButton.setText(dialCode);
        // Removes whatever fragment occupies the country list container, expecting the list opened
        // by the dial-code button to be there.
        getSupportFragmentManager().beginTransaction()
                .remove(getSupportFragmentManager().findFragmentById(R.id.container_profile_country_list)).commit();
    }

    private void showPasswordResetDialog() {
        if (!passwordResetDialogVisible) {
            passwordResetDialogVisible = true;
            EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // Prefilled with the typed login id, with email-address input.
            input.setText(text(loginIdInput));
            // not cancelable: each way out runs a listener that resets passwordResetDialogVisible
            DialogHelper.showDialog(this, getLocalizedString(R.string.profile_forgot_password),
                    getLocalizedString(R.string.profile_reset_message), input, false, 0,
                    getLocalizedString(R.string.button_ok), new PasswordResetDialogListener(this, input),
                    getLocalizedString(R.string.button_cancel), new CancelPasswordResetListener(this, input));
        }
    }

    @Override
    public void onEventMainThread(AppEvent e) {
        super.onEventMainThread(e);
        // USER_MUST_CHANGE_PASSWORD and PASSWORD_CHANGE_SUCCESSFUL set the flag, LOGIN and LOGOUT
        // only redraw, and every other type returns before refresh. super has already handled
        // notifications, and because needsUser is false a LOGOUT does not close this screen.
        if (e.type == AppEvent.TYPE.USER_MUST_CHANGE_PASSWORD) {
            mustChangePassword = true;
        } else if (e.type == AppEvent.TYPE.PASSWORD_CHANGE_SUCCESSFUL) {
            mustChangePassword = false;
            // The password fields are cleared after a successful change so that old entries are
            // not sent again.
            oldPasswordInput.setText("");
            newPasswordInput.setText("");
        } else if (e.type != AppEvent.TYPE.LOGIN && e.type != AppEvent.TYPE.LOGOUT) {
            return;
        }
        refresh();
    }
}
