/*
 * Drives UserProfileActivity under Robolectric against the backend that AppTestBase starts. Each
 * test fills the form's inputs and clicks its buttons. It then runs the main looper until a
 * condition holds: an AppEvent type recorded by onEvent, a UserAccountManager state, a backend
 * record or the notification text. The view helpers type, click, shown and text all use the
 * activity stored by open, so open must come first in a test. expectNotice reduces the
 * notification to one string that can be compared.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.backend.BackendStandIn;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, sign up, password reset and change through UserProfileActivity. */
public class AccountTest extends AppTestBase {

    /**
     * CopyOnWriteArrayList lets events be appended from whichever thread posts them while the test
     * thread reads the list.
     */
    final List<AppEvent.TYPE> events = new CopyOnWriteArrayList<AppEvent.TYPE>();
    UserProfileActivity screen;
    UserAccountManager uam;

    /**
     * EventBus calls this for each AppEvent posted after listen has registered the test; only the
     * type is kept.
     */
    public void onEvent(AppEvent e) {
        events.add(e.type);
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
        // Fetched in every test because AppTestBase clears the manager singletons after each one;
        // superclass @Before methods run first, so the app is already initialized here.
        uam = UserAccountManager.getInstance(app);
    }

    private UserProfileActivity open() {
        // setup takes the activity through create, start and resume and makes it visible; the
        // instance is kept in screen for the view helpers.
        return screen = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The notification on screen as "error|info Title: message", null when none. */
    private String notice() {
        // Finds the notification fragment by its tag; before it has been added, or while its
        // container is hidden, the method reports no notice.
        Fragment f = screen.getSupportFragmentManager().findFragmentByTag("notification");
        View v = f == null ? null : f.getView();
        if (v == null || v.findViewById(R.id.container_notification).getVisibility() != View.VISIBLE) return null;
        // The container's background colour tells the two kinds apart: red gives "error ", and any
        // other colour gives "info ". A failed login therefore reads "error Error: Wrong login id
        // or password".
        int color = ((ColorDrawable) v.findViewById(R.id.container_notification).getBackground()).getColor();
        return (color == screen.getResources().getColor(R.color.red) ? "error " : "info ")
                + ((TextView) v.findViewById(R.id.text_notification_title)).getText() + ": "
                + ((TextView) v.findViewById(R.id.text_notification_message)).getText();
    }

    private void expectNotice(String expected) {
        try {
            // waitFor fails with an AssertionError after 30 s; catching it and comparing once more
            // turns that into a failure that shows both the expected and the actual notice.
            waitFor(() -> expected.equals(notice()));
        } catch (AssertionError e) {
            assertEquals(expected, notice());
        }
    }

    private String stored() {
        // The account JSON the app saved in preferences, or an empty string when nothing is saved.
        return app.getPreferences().getString(CPrefKeys.USER_ACCOUNT.getKeyStr(), "");
    }

    @Test
    public void logInThroughTheForm() {
        // The backend account to log in with; its pk and access token are later compared with what
        // the app keeps.
        BackendStandIn.Account a = backend.addAccount("Ann Rider", "ann@rider.example", "+447700900123", "secret1");
        open();
        assertTrue(shown(R.id.container_profile_login));
        type(R.id.input_profile_login_id, "ann@rider.example");
        type(R.id.input_profile_password, "secret1");
        click(R.id.button_profile_login);
        waitFor(() -> events.contains(AppEvent.TYPE.LOGIN));
        assertEquals(UserAccountManager.STATE.LOGGED_IN, uam.getState());
        assertTrue(app.getPreferences().getBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false));
        assertEquals(a.pk, uam.getAccount().getId());
        assertEquals(a.accessToken, uam.getAccount().getAccessToken());
        // After a successful login the account kept in memory holds no password.
        assertNull(uam.getAccount().getPassword());
        // The test expects three vehicle types to be loaded once the login completes.
        assertEquals(3, FleetManager.getInstance(app).getVehicleTypeCount());
        assertEquals("Ann Rider", text(R.id.text_profile_name));
        assertFalse(shown(R.id.container_profile_login));
        // each login syncs the cards
        waitFor(() -> FleetManager.getInstance(app).getFleetParams().isCardSynced());
        // One card request after the first login; logging out and in again must cause a second
        // request, not reuse the earlier result.
        assertEquals(1, served("GET /cards"));
        uam.logout(false);
        uam.login(a.loginId, a.password);
        waitFor(() -> served("GET /cards") == 2);
    }

    @Test
    public void wrongAndExpiredPasswordThenChangeWithStoredCredentials() {
        BackendStandIn.Account a = backend.addAccount("Ann Rider", "ann@rider.example", "+447700900123", "secret1");
        open();
        type(R.id.input_profile_login_id, "ann@rider.example");
        type(R.id.input_profile_password, "wrong");
        click(R.id.button_profile_login);
        // A rejected login leaves the manager at HAS_LOGIN_ID, not LOGGED_IN.
        expectNotice("error Error: Wrong login id or password");
        assertEquals(UserAccountManager.STATE.HAS_LOGIN_ID, uam.getState());

        // From here on the backend account requires a password change, so the correct password
        // leads to the change form rather than a session.
        a.mustChangePassword = true;
        type(R.id.input_profile_password, "secret1");
        click(R.id.button_profile_login);
        expectNotice("info Attention: Your password has expired, please change it");
        assertTrue(events.contains(AppEvent.TYPE.USER_MUST_CHANGE_PASSWORD));
        assertFalse(shown(R.id.container_profile_login));
        assertTrue(shown(R.id.container_profile_change_password));
        // The state stays at HAS_LOGIN_ID while the change is pending.
        assertEquals(UserAccountManager.STATE.HAS_LOGIN_ID, uam.getState());

        // not logged in: the new credentials are stored instead of a confirmation
        type(R.id.input_profile_old_password, "secret1");
        type(R.id.input_profile_new_password, "secret2");
        click(R.id.button_profile_change_password);
        // With no session, the change succeeds but no LOGIN event follows. The new password is
        // kept in the in-memory account and in the stored preferences, and the login form comes
        // back.
        waitFor(() -> events.contains(AppEvent.TYPE.PASSWORD_CHANGE_SUCCESSFUL));
        assertEquals("secret2", a.password);
        assertEquals("secret2", uam.getAccount().getPassword());
        assertTrue(stored().contains("secret2"));
        assertTrue(shown(R.id.container_profile_login));
        assertFalse(events.contains(AppEvent.TYPE.LOGIN));
        type(R.id.input_profile_password, "secret2");
        click(R.id.button_profile_login);
        // Only this second login, with the new password, ends in a session.
        waitFor(uam::isLoggedIn);
    }

    @Test
    public void signUpWithPickedDialCode() {
        open();
        // Reveals the sign-up part of the form; the dial code button then adds the country list
        // fragment.
        click(R.id.button_profile_signup_toggle);
        assertTrue(shown(R.id.container_profile_signup));
        click(R.id.button_profile_dial_code);
        // The list fragment is added through the fragment manager, so its ListView appears only
        // after the looper has run.
        waitFor(() -> screen.findViewById(R.id.list_country) != null);
        ListView list = screen.findViewById(R.id.list_country);
        // Searches backwards from the last row for the English name; getView builds each row from
        // the adapter, so rows off screen can be checked. The match relies on the default locale
        // giving English country names.
        int pos = list.getCount() - 1;
        View row = null;
        for (; pos >= 0; pos--) {
            row = list.getAdapter().getView(pos, null, list);
            if ("United Kingdom".equals(((TextView) row.findViewById(R.id.text_country_list_item_name)).getText().toString())) break;
        }
        // The row shows libphonenumber's country code for GB with a plus sign, plus some flag
        // drawable.
        assertEquals("+44", ((TextView) row.findViewById(R.id.text_country_list_item_code)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.image_country_list_item_flag)).getDrawable());
        // The click passes the row's dial code to UserProfileActivity, which removes the list and
        // shows the code on the dial code button.
        list.performItemClick(row, pos, pos);
        waitFor(() -> screen.findViewById(R.id.list_country) == null);
        assertEquals("+44", text(R.id.button_profile_dial_code));

        type(R.id.input_profile_name, "Bob Fare");
        type(R.id.input_profile_email, "bob@fare.example");
        // The number is typed without a dial code; the account that is created and the profile
        // text hold the picked code and the typed number joined.
        type(R.id.input_profile_phone, "7700900456");
        type(R.id.input_profile_signup_password, "pass123");
        click(R.id.button_profile_signup);
        waitFor(() -> events.contains(AppEvent.TYPE.LOGIN));
        BackendStandIn.Account b = backend.account("bob@fare.example");
        assertEquals("+447700900456", b.phone);
        assertEquals(b.pk, uam.getAccount().getId());
        assertTrue(uam.isLoggedIn());
        assertEquals("+447700900456", text(R.id.text_profile_phone));
    }

    @Test
    public void signUpErrorsAreNotified() {
        // An account for the same e-mail exists before the sign-up attempts.
        backend.addAccount("Ann Rider", "ann@rider.example", "+447700900123", "secret1");
        open();
        click(R.id.button_profile_signup_toggle);
        type(R.id.input_profile_email, "ann@rider.example");
        type(R.id.input_profile_phone, "7700900456");
        type(R.id.input_profile_signup_password, "pass123");
        click(R.id.button_profile_signup);
        // The first attempt leaves the name empty and ends in the generic error; once a name is
        // filled in, the duplicate e-mail error appears instead.
        expectNotice("error Error: An unexpected error occurred.");
        type(R.id.input_profile_name, "Ann Again");
        click(R.id.button_profile_signup);
        expectNotice("error Error: An account with the e-mail ann@rider.example exists already");
        assertFalse(uam.isLoggedIn());
        // Neither attempt created a second account or a session.
        assertEquals(1, backend.accounts.size());
    }

    @Test
    public void passwordResetDialog() {
        backend.addAccount("Ann Rider", "ann@rider.example", "+447700900123", "secret1");
        open();
        // The login id is typed with spaces around it; the reset dialog offers it trimmed.
        type(R.id.input_profile_login_id, " ann@rider.example ");
        click(R.id.button_profile_forgot_password);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ann@rider.example", ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expectNotice("info Attention: An e-mail with instructions to reset your password was sent.");
        // Exactly one reset was recorded, for the trimmed address.
        assertEquals("[ann@rider.example]", backend.passwordResets.toString());

        click(R.id.button_profile_forgot_password);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("not-an-email");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An address that fails the format check is refused with an error notice.
        expectNotice("error Error: Please enter a valid e-mail address.");

        click(R.id.button_profile_forgot_password);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Nobody@rider.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the address goes out as it was typed
        expectNotice("error Error: No account with the e-mail Nobody@rider.example");
        // Neither the malformed address nor the unknown one added a reset.
        assertEquals(1, backend.passwordResets.size());

        click(R.id.button_profile_forgot_password);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes the dialog; idle lets the dismissal run before the check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        click(R.id.button_profile_forgot_password);
        // Each click builds a new dialog rather than showing the cancelled one again.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, backend.passwordResets.size());
    }

    @Test
    public void passwordChangeWhileLoggedIn() {
        // loggedIn logs in before the screen opens, so the change password form is shown at once.
        BackendStandIn.Account a = loggedIn();
        open();
        assertTrue(shown(R.id.container_profile_change_password));
        type(R.id.input_profile_old_password, "wrong");
        type(R.id.input_profile_new_password, "secret2");
        click(R.id.button_profile_change_password);
        // A wrong old password gives an error notice and no success event.
        expectNotice("error Error: Wrong login id or old password");
        assertFalse(events.contains(AppEvent.TYPE.PASSWORD_CHANGE_SUCCESSFUL));

        type(R.id.input_profile_old_password, "secret1");
        click(R.id.button_profile_change_password);
        expectNotice("info Attention: Your password was changed.");
        assertTrue(events.contains(AppEvent.TYPE.PASSWORD_CHANGE_SUCCESSFUL));
        assertEquals("secret2", a.password);
        // After success, the new password field is cleared, the in-memory account holds no
        // password and the session stays.
        assertEquals("", text(R.id.input_profile_new_password));
        assertNull(uam.getAccount().getPassword());
        assertTrue(uam.isLoggedIn());
    }
}
