/*
 * Exercises the card list, the add-card form and the choice of card through Robolectric, with the
 * cards held on the backend account. submit() fills the form's five fields, taps create and
 * returns the message of the notification that was queued, so each rule of the form can be checked
 * with a single call. shownMessage() reads the text of the notification fragment once it is on
 * screen. YEAR gives an expiry year that lies in the future.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.backend.BackendStandIn;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertDialogInfo;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CardsTest extends AppTestBase {

    /**
     * The year two years ahead, in the two-digit form the expiry field takes.
     */
    private static final String YEAR = String.valueOf((Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);

    @Test
    public void cardsAreListedAddedAndChosen() throws Exception {
        BackendStandIn.Account a = loggedIn();
        // The card is placed on the backend before the screen opens, so the first fetch lists it.
        a.cards.add(new JSONObject("{token: 'card-7', brand: 'visa', last4: '1111', exp_month: 12, exp_year: 2040,"
                + " default: true, holder: 'Ann Rider'}"));
        ActivityController<PaymentManagementActivity> pmc = Robolectric.buildActivity(PaymentManagementActivity.class).setup();
        PaymentManagementActivity pm = pmc.get();
        ListView list = pm.findViewById(R.id.list_payment_cards);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // A list entry shows the brand in upper case and the last four digits.
        assertEquals("VISA **** 1111", list.getAdapter().getItem(0));

        pm.findViewById(R.id.button_payment_add_card).performClick();
        // The add button starts AddCardActivity for a result. The form is then built with that
        // same intent, as the system would build it.
        Intent started = shadowOf(pm).getNextStartedActivityForResult().intent;
        pmc.pause();
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, started).setup().get();
        // a card list fetched meanwhile is no answer to this form
        List<Object> events = recordEvents();
        CardManager.getInstance(app, a.pk).fetchCards(app.getFleetConfig(), UserAccountManager.getInstance(app).getAccount());
        // The fetch gives a CardEvent, and the form must stay open, because only its own create
        // request may finish it.
        waitFor(() -> events.stream().anyMatch(e -> e instanceof CardEvent));
        assertFalse(add.isFinishing());

        submit(add, "Ann Rider", "5555 5555 5555 4444", "123", "07", YEAR);
        waitFor(add::isFinishing);
        // The new card is the second on the account, and its token is what the form returns as
        // ac_token.
        String token = a.cards.get(1).getString("token");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(token, shadowOf(add).getResultIntent().getStringExtra("ac_token"));
        // Handing the form's result back makes the list screen finish too, passing on the same
        // token.
        shadowOf(pm).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertTrue(pm.isFinishing());
        assertEquals(token, shadowOf(pm).getResultIntent().getStringExtra("ac_token"));

        PaymentManagementActivity pick = Robolectric.buildActivity(PaymentManagementActivity.class).setup().get();
        ListView cards = pick.findViewById(R.id.list_payment_cards);
        // A fresh list screen shows both cards, the new one second.
        assertEquals("MASTERCARD **** 4444", cards.getAdapter().getItem(1));
        cards.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // Tapping the first entry returns that card's token.
        assertEquals("card-7", shadowOf(pick).getResultIntent().getStringExtra("ac_token"));
    }

    @Test
    public void refusedCardKeepsTheFormOpen() {
        BackendStandIn.Account a = loggedIn();
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        View create = add.findViewById(R.id.button_create_new_card);
        // passes the form's rules, the backend refuses it
        assertNull(submit(add, "Ann Rider", "4111", "123", "12", YEAR));
        // Create is disabled while the request runs, and back then only queues the please-wait
        // notice.
        assertFalse(create.isEnabled());
        add.onBackPressed();
        assertFalse(add.isFinishing());
        assertEquals(app.getString(R.string.generic_wait_request_completion), app.dequeueNotification().message);

        // The backend's refusal is shown in the notification fragment and create is enabled again.
        waitFor(() -> "The card number is not valid".equals(shownMessage(add)));
        assertTrue(create.isEnabled());
        assertFalse(add.isFinishing());
        // No card was stored, and back now closes the form with RESULT_CANCELED.
        assertTrue(a.cards.isEmpty());
        add.onBackPressed();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }

    @Test
    public void addCardFormRules() throws Exception {
        // nobody is logged in: a valid form sends nothing and shows nothing
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        String name = app.getString(R.string.new_card_error_invalid_holder_name);
        String number = app.getString(R.string.new_card_error_invalid_card_number);
        String cvv = app.getString(R.string.new_card_error_invalid_cvv_number);
        String date = app.getString(R.string.new_card_error_invalid_expiration_date);
        String pan = "4111111111111111";
        // An empty name and " Ann  " are refused, while "Anna" passes.
        assertEquals(name, submit(add, "", pan, "123", "12", YEAR));
        assertEquals(name, submit(add, " Ann  ", pan, "123", "12", YEAR));
        assertNull(submit(add, "Anna", pan, "123", "12", YEAR));
        assertEquals(number, submit(add, "Ann Rider", "", "123", "12", YEAR));
        // Spaces in the number are accepted, dashes are not.
        assertEquals(number, submit(add, "Ann Rider", "4111-1111-1111-1111", "123", "12", YEAR));
        assertNull(submit(add, "Ann Rider", "4111 1111 1111 1111", "123", "12", YEAR));
        assertEquals(cvv, submit(add, "Ann Rider", pan, "", "12", YEAR));
        // The security code must be present and made of digits.
        assertEquals(cvv, submit(add, "Ann Rider", pan, "12a", "12", YEAR));
        // The month must be a number from 1 to 12, and "01" is accepted. A year of "100" is
        // refused.
        assertEquals(date, submit(add, "Ann Rider", pan, "123", "13", YEAR));
        assertEquals(date, submit(add, "Ann Rider", pan, "123", "0", YEAR));
        assertEquals(date, submit(add, "Ann Rider", pan, "123", "1x", YEAR));
        assertEquals(date, submit(add, "Ann Rider", pan, "123", "12", "100"));
        assertNull(submit(add, "Ann Rider", pan, "123", "01", YEAR));

        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        String year = String.valueOf(now.get(Calendar.YEAR) % 100);
        String lastYear = String.valueOf((now.get(Calendar.YEAR) - 1) % 100);
        // Expiry is checked against today: last year is refused and the current month passes.
        assertEquals(date, submit(add, "Ann Rider", pan, "123", "12", lastYear));
        assertNull(submit(add, "Ann Rider", pan, "123", String.valueOf(month), year));
        // The month before the current one can only be checked within the same year, so January
        // skips it.
        if (month > 1) {
            assertEquals(date, submit(add, "Ann Rider", pan, "123", String.valueOf(month - 1), year));
        }

        // the CP gateway wants the holder's first and last name
        assertNull(submit(add, "Annabel", pan, "123", "12", YEAR));
        // The operator is changed in the fleet config's JSON directly, which the form reads on the
        // next tap.
        app.getFleetConfig().toJson().put("payment_gateway_operator", "cp");
        assertEquals(name, submit(add, "Annabel", pan, "123", "12", YEAR));
        assertNull(submit(add, "Ann Rider", pan, "123", "12", YEAR));
        // Nobody is logged in, so none of the valid forms posted a card.
        assertEquals(0, served("POST /cards"));
    }

    /** fills the form and taps create; the error notification it queued, or null */
    private String submit(AddCardActivity a, String name, String number, String cvv, String month, String year) {
        // The ids and values line up by index.
        int[] ids = {R.id.text_add_card_name, R.id.text_add_card_number, R.id.text_add_card_security_code,
                R.id.text_add_card_exp_date_month, R.id.text_add_card_exp_date_year};
        String[] values = {name, number, cvv, month, year};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) a.findViewById(ids[i])).setText(values[i]);
        }
        a.findViewById(R.id.button_create_new_card).performClick();
        // The notification is dequeued, so each call sees only the one its own tap queued.
        AlertDialogInfo n = app.dequeueNotification();
        return n == null ? null : n.message;
    }

    private static String shownMessage(BaseActivity a) {
        // Null is returned when no notification fragment exists or its view is not yet created.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("notification");
        View v = f == null ? null : f.getView();
        return v == null ? null : ((TextView) v.findViewById(R.id.text_notification_message)).getText().toString();
    }
}
