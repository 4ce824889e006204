/*
 * Tests ConfirmBookingActivity from a draft going from Paddington to Victoria: fare estimates,
 * form controls, vehicle type limits, vouchers, submit errors, prepaid payment, and how the
 * fleet's settings shape the draft. open() fills the draft and waits until the first estimate
 * enables booking. note() waits for a notification it has not yet returned, remembers it in seen
 * and dismisses it. enter, picker, slide and pickVehicleType drive dialogs, sliders and the type
 * chooser. In the prepaid test the class registers itself on EventBus, and onEvent counts failed
 * payment updates.
 */
package com.dorsavia.passenger;

import static com.dorsavia.passenger.MainViewTest.PADDINGTON;
import static com.dorsavia.passenger.MainViewTest.VICTORIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.backend.BackendStandIn;
import com.dorsavia.passenger.api.Endpoint;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_MODE;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.VehicleType;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConfirmBookingTest extends AppTestBase {

    /**
     * Set by open() only when still null, so a test can log in and add cards first and open() then
     * uses that account.
     */
    BackendStandIn.Account user;
    ActivityController<ConfirmBookingActivity> c;
    ConfirmBookingActivity a;
    /**
     * The last notification note() returned. note() waits for a different one, and assertNoNote()
     * accepts it still showing.
     */
    AlertDialogInfo seen;
    /**
     * An AtomicInteger because onEvent updates it while waitFor reads it.
     */
    final AtomicInteger payments = new AtomicInteger();

    public void onEvent(RequestFailedEvent e) {
        // Only failures of the payment-update request are counted.
        if (e.type == Endpoint.PAPI_BOOKINGS_UPDATE_PAYMENT) payments.incrementAndGet();
    }

    private void addCard(String last4, int year) throws Exception {
        // The lock is held while changing the backend's data, as the tests do everywhere they
        // touch it. The first card added becomes the default.
        synchronized (backend) {
            user.cards.add(new JSONObject().put("token", "tok-" + last4).put("brand", "visa").put("last4", last4)
                    .put("exp_month", 12).put("exp_year", year).put("default", user.cards.isEmpty()));
        }
    }

    /** the draft gets the addresses; the confirmation opens and has its first estimate */
    private void open() {
        // An account already set up by the test is kept, so its cards belong to the user who
        // books.
        if (user == null) user = loggedIn();
        BookingManager m = BookingManager.getInstance(app);
        Booking d = m.getDraftBooking();
        d.setPickupAddress(PADDINGTON);
        d.setDropoffAddress(VICTORIA);
        m.setDraftBooking(d);
        c = Robolectric.buildActivity(ConfirmBookingActivity.class).setup();
        a = c.get();
        // The screen is usable only after the first estimate arrives and booking is enabled.
        waitFor(() -> a.fareEstimate != null && a.bookingButton.isEnabled());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static AlertDialogInfo shown(FragmentActivity s) {
        Fragment f = s.getSupportFragmentManager().findFragmentByTag("notification");
        try {
            // The notification is read from the fragment's private field by reflection. Null is
            // returned when there is no fragment.
            Field n = f == null ? null : f.getClass().getDeclaredField("notification");
            if (n == null) return null;
            n.setAccessible(true);
            return (AlertDialogInfo) n.get(f);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** the next notification the screen shows, tapped away */
    private AlertDialogInfo note(FragmentActivity s) {
        // A one-element array lets the lambda store the notification it found.
        AlertDialogInfo[] n = {null};
        // Compared by identity with seen, so a notification still on screen from an earlier note()
        // is not returned twice.
        waitFor(() -> (n[0] = shown(s)) != null && n[0] != seen);
        seen = n[0];
        ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("notification")).getDialog()
                .findViewById(R.id.button_notification_clear).performClick();
        return n[0];
    }

    private void assertNoNote(FragmentActivity s) {
        idle(1000);
        // Passes only if nothing new is shown and nothing is queued.
        assertTrue(shown(s) == null || shown(s) == seen);
        assertFalse(app.hasNotifications());
    }

    /** enters the text in the dialog the button opens and confirms it */
    private void enter(View button, String text) {
        button.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private AlertDialog picker(View button, String tag) {
        button.performClick();
        idle(100);
        // The dialog of the fragment that has the given tag.
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void slide(int id, int progress) {
        SeekBar bar = a.findViewById(id);
        bar.setProgress(progress);
        // After setting the progress, the listener is called directly with fromUser true, the path
        // a drag would take.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private void pickVehicleType(String name) {
        a.findViewById(R.id.button_confirm_booking_vehicle_type).performClick();
        IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        // The vehicle type chooser is opened with request code 535.
        assertEquals(535, choose.requestCode);
        // The given string comes back as vt_id.
        shadowOf(a).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra("vt_id", name));
    }

    private String submit() {
        waitFor(a.bookingButton::isEnabled);
        a.bookingButton.performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The new booking's id is returned in cb_new_id.
        return shadowOf(a).getResultIntent().getStringExtra("cb_new_id");
    }

    @Test
    public void confirmSubmitsTheDraft() throws Exception {
        open();
        assertEquals(PADDINGTON.getText(), text(R.id.text_confirm_booking_pickup_address));
        assertEquals(VICTORIA.getText(), text(R.id.text_confirm_booking_dropoff_address));
        assertEquals(a.getLocalizedString(R.string.booking_estimated_price) + " " + a.fareEstimate.getFormattedPrice(),
                text(R.id.text_confirm_booking_price_estimate));
        a.bookingButton.performClick();
        // Back while the request runs only shows the please-wait notice.
        a.onBackPressed();
        assertEquals(a.getLocalizedString(R.string.generic_wait_request_completion), note(a).message);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String id = shadowOf(a).getResultIntent().getStringExtra("cb_new_id");
        synchronized (backend) {
            JSONObject sent = backend.bookings.get(id).json;
            assertEquals("Paddington Station", sent.getJSONObject("pickup").getString("name"));
            assertEquals("Victoria Station", sent.getJSONObject("dropoff").getString("name"));
            assertEquals("cash", sent.getString("payment_method"));
            assertEquals(1, sent.getInt("passengers"));
        }
        // The created booking is stored locally as incoming, and the draft is cleared for the next
        // booking.
        assertEquals("incoming", BookingManager.getInstance(app).loadBooking(id).getPhase().toString());
        assertFalse(BookingManager.getInstance(app).getDraftBooking().hasPickupAddress());
    }

    @Test
    public void formControlsChangeTheBooking() throws Exception {
        user = loggedIn();
        addCard("1111", 2099);
        addCard("4444", 2099);
        open();
        // The estimates served so far are the baseline: each change of date and time below asks
        // for one more.
        int estimates = served("POST /fare/estimate");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) picker(a.pickupDateButton, "fragment_date_picker_name");
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        TimePickerDialog time = (TimePickerDialog) picker(a.pickupTimeButton, "time_dialog");
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Calendar set = Calendar.getInstance();
        set.setTimeInMillis(a.pickupTime);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), set.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, set.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, set.get(Calendar.MINUTE));
        // The time button shows the time in the locale's format.
        assertEquals(android.text.format.DateFormat.getTimeFormat(a).format(set.getTime()), a.pickupTimeButton.getText().toString());
        // The new date and the new time each asked for a new estimate.
        waitFor(() -> served("POST /fare/estimate") >= estimates + 2);

        // card payment: the default card, then the one PaymentManagementActivity returns
        waitFor(() -> CardManager.getInstance(app, user.pk).getCards().size() == 2);
        a.findViewById(R.id.radiobutton_confirm_booking_payment_method_card).performClick();
        assertEquals(PAYMENT_METHOD.CREDIT_CARD, a.booking.getPaymentMethod());
        assertEquals(View.VISIBLE, a.selectedPaymentContainer.getVisibility());
        // The default, first card is chosen when card payment is selected.
        assertEquals("VISA **** 1111", a.selectCardButton.getText().toString());
        a.selectCardButton.performClick();
        IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PaymentManagementActivity.class.getName(), pay.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("ac_token", "tok-4444"));
        assertEquals("VISA **** 4444", a.selectCardButton.getText().toString());
        assertEquals("tok-4444", a.booking.getCardId());

        // Notes are stored and shown trimmed.
        enter(a.notesButton, " Ring twice ");
        assertEquals("Ring twice", a.booking.getNotes());
        assertEquals("Ring twice", a.notesButton.getText().toString());
        // a dialog closed with back opens again
        a.notesButton.performClick();
        AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
        closed.onBackPressed();
        idle(100);
        a.notesButton.performClick();
        // The second tap builds a new dialog, not the one closed with back.
        assertNotSame(closed, ShadowAlertDialog.getLatestAlertDialog());

        a.loadDurationButton.performClick();
        a.loadDurationButton.performClick();
        // Two taps give 10:00, stored as 600 seconds.
        assertEquals("10:00", a.loadDurationButton.getText().toString());
        assertEquals(600, a.booking.getLoadDuration());
    }

    @Test
    public void vehicleTypeChoiceAndPassengerLuggageLimits() {
        open();
        SeekBar pax = a.findViewById(R.id.slider_confirm_booking_passenger_count);
        SeekBar bags = a.findViewById(R.id.slider_confirm_booking_luggage_count);
        // the largest type holds 7 and 5; the fleet's minimum is 1 passenger
        assertEquals(6, pax.getMax());
        assertEquals(5, bags.getMax());
        assertEquals(0, pax.getProgress());
        assertEquals("1", a.passengerCountText.getText().toString());

        a.findViewById(R.id.button_confirm_booking_vehicle_type).performClick();
        IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        VehicleTypeSelectorActivity s = Robolectric.buildActivity(VehicleTypeSelectorActivity.class, choose.intent).setup().get();
        // The list has four entries: the "any" entry first, then the fleet's types.
        waitFor(() -> s.adapter.getCount() == 4);
        ListView list = s.findViewById(R.id.list_vehicle_types);
        assertEquals(a.getLocalizedString(R.string.any_vehicle), text(s.adapter.getView(0, null, list), R.id.text_vehicle_type_list_item_name));
        View sedan = s.adapter.getView(1, null, list);
        assertEquals("Sedan", text(sedan, R.id.text_vehicle_type_list_item_name));
        assertEquals("4", text(sedan, R.id.text_vehicle_type_list_item_passenger_capacity));
        assertEquals("2", text(sedan, R.id.text_vehicle_type_list_item_luggage_capacity));
        shadowOf(list).performItemClick(1);
        assertTrue(s.isFinishing());
        shadowOf(a).receiveResult(choose.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("sedan", a.booking.getVehicleType().getId());
        assertEquals("Sedan", text(R.id.button_confirm_booking_vehicle_type));

        // counts over the type's limits move the booking to the first type that holds them
        slide(R.id.slider_confirm_booking_luggage_count, 3);
        assertEquals("Estate", text(R.id.button_confirm_booking_vehicle_type));
        // Progress 4 means 5 passengers, more than Estate allows, so it moves on to minivan.
        slide(R.id.slider_confirm_booking_passenger_count, 4);
        assertEquals("5", a.passengerCountText.getText().toString());
        assertEquals("minivan", a.booking.getVehicleType().getId());

        // a smaller type clamps the counts
        pickVehicleType("Sedan");
        assertEquals(4, (int) a.booking.getPassengerCount());
        assertEquals(2, (int) a.booking.getLuggageCount());
        assertEquals("4", a.passengerCountText.getText().toString());
        // Progress is the count minus one for passengers and the count itself for luggage.
        assertEquals(3, pax.getProgress());
        assertEquals(2, bags.getProgress());

        // a fleet left without vehicle types has no room for luggage
        synchronized (backend) {
            while (backend.vehicleTypes.length() > 0) backend.vehicleTypes.remove(0);
        }
        // The types are fetched again so the screen sees the empty list.
        FleetManager.getInstance(app).fetchVehicleTypes(null);
        waitFor(() -> bags.getMax() == 0);
        assertEquals(0, (int) a.booking.getLuggageCount());
    }

    @Test
    public void countsNoTypeHoldsAreTrimmedUntilOneDoes() throws Exception {
        synchronized (backend) {
            while (backend.vehicleTypes.length() > 0) backend.vehicleTypes.remove(0);
            // Sedan holds 4 and 2, Limo 8 and 1, Cargo 2 and 6.
            backend.vehicleTypes.put(new JSONObject("{id: 'sedan', name: 'Sedan', max_passengers: 4, max_luggage: 2, fare_factor: 1}"))
                    .put(new JSONObject("{id: 'limo', name: 'Limo', max_passengers: 8, max_luggage: 1, fare_factor: 1}"))
                    .put(new JSONObject("{id: 'cargo', name: 'Cargo', max_passengers: 2, max_luggage: 6, fare_factor: 1}"));
        }
        open();
        pickVehicleType("Cargo");
        slide(R.id.slider_confirm_booking_luggage_count, 6);
        // 8 passengers and 6 bags: the passengers go down, one a pass, until the Cargo holds them
        slide(R.id.slider_confirm_booking_passenger_count, 7);
        assertEquals("cargo", a.booking.getVehicleType().getId());
        assertEquals(2, (int) a.booking.getPassengerCount());
        assertEquals("2", a.passengerCountText.getText().toString());
        assertEquals(1, ((SeekBar) a.findViewById(R.id.slider_confirm_booking_passenger_count)).getProgress());
    }

    @Test
    public void voucherLengthRulesAndValidation() {
        // The code the backend accepts, worth 20 percent off.
        backend.vouchers.put("SUMMER24", 20);
        open();
        String invalid = a.getLocalizedString(R.string.confirmation_popup_promo_code_invalid);
        // Codes of 3 or 9 characters, or with a space, are refused without asking the server.
        for (String code : new String[] {"ABC", "ABCDEFGHI", "AB CD"}) {
            enter(a.voucherButton, code);
            assertEquals(code, invalid, note(a).message);
        }
        // An empty entry just clears the voucher, with no notice and no validation request.
        enter(a.voucherButton, "");
        assertNoNote(a);
        assertEquals(0, served("GET /vouchers/validate"));

        // Four letters pass the local rules. The code is sent in upper case and the server refuses
        // it.
        enter(a.voucherButton, "abcd");
        AlertDialogInfo refused = note(a);
        assertTrue(refused.isError);
        assertEquals("The voucher code ABCD is not valid", refused.message);
        assertFalse(a.booking.hasVoucher());

        String price = a.fareEstimate.getFormattedPrice();
        // The code is trimmed and upper-cased before it is checked. Once accepted, it changes the
        // estimate.
        enter(a.voucherButton, " summer24 ");
        AlertDialogInfo valid = note(a);
        assertFalse(valid.isError);
        assertEquals("20% off the fare", valid.message);
        assertEquals("SUMMER24", a.booking.getVoucher());
        assertEquals("SUMMER24", a.voucherButton.getText().toString());
        waitFor(() -> !price.equals(a.fareEstimate.getFormattedPrice()) && a.bookingButton.isEnabled());

        // Clearing the voucher restores the add-new label and the estimate without a discount.
        enter(a.voucherButton, "");
        assertFalse(a.booking.hasVoucher());
        assertEquals(a.getLocalizedString(R.string.generic_click_here_to_add_new), a.voucherButton.getText().toString());
        waitFor(() -> price.equals(a.fareEstimate.getFormattedPrice()));
    }

    @Test
    public void submitErrorsAreNotified() throws Exception {
        open();
        a.findViewById(R.id.radiobutton_confirm_booking_payment_method_card).performClick();
        waitFor(a.bookingButton::isEnabled);
        a.bookingButton.performClick();
        // Card payment with no card on the account is refused before sending.
        assertEquals(a.getLocalizedString(R.string.payment_message_select_or_add_card), note(a).message);

        // The card expired in 2020. Pausing and resuming reloads the cards, so it becomes the
        // selected one.
        addCard("0005", 2020);
        c.pause().resume();
        waitFor(() -> "VISA **** 0005".equals(a.selectCardButton.getText().toString()) && a.bookingButton.isEnabled());
        a.bookingButton.performClick();
        assertEquals(a.getLocalizedString(R.string.payment_message_selected_card_expired), note(a).message);

        a.findViewById(R.id.radiobutton_confirm_booking_payment_method_cash).performClick();
        // The fleet has no type by that name, so the booking is left without a type and the submit
        // is refused without posting.
        pickVehicleType("Limo");
        assertNull(a.booking.getVehicleType());
        waitFor(a.bookingButton::isEnabled);
        a.bookingButton.performClick();
        AlertDialogInfo n = note(a);
        assertEquals(a.getLocalizedString(R.string.dialog_error_title), n.title);
        assertEquals(a.getLocalizedString(R.string.new_booking_dialog_error_failed_to_find_vehicle), n.message);
        assertEquals(0, served("POST /bookings"));
        assertFalse(a.isFinishing());

        // the fleet requires a drop-off: a booking without one is refused
        c.pause();
        BookingManager m = BookingManager.getInstance(app);
        Booking d = m.getDraftBooking();
        d.setDropoffAddress(null);
        m.setDraftBooking(d);
        a = Robolectric.buildActivity(ConfirmBookingActivity.class).setup().get();
        // The estimate without a drop-off is rejected with 400, but submitting still posts the
        // booking once, and the server's message is shown.
        waitFor(() -> backend.log.contains("POST /fare/estimate 400"));
        a.bookingButton.performClick();
        assertEquals("The drop-off location is required", note(a).message);
        assertEquals(1, served("POST /bookings"));
    }

    @Test
    public void prepaidCardBookingIsPaid() throws Exception {
        // Payment mode 2 makes the fleet prepaid, as the check after open() shows.
        backend.fleetParams().put("payment_mode", 2);
        EventBus.getDefault().register(this);
        user = loggedIn();
        addCard("1111", 2099);
        open();
        assertEquals(PAYMENT_MODE.PREPAID, a.getConfig().getPaymentMode());
        waitFor(() -> CardManager.getInstance(app, user.pk).getCards().size() == 1);
        a.findViewById(R.id.radiobutton_confirm_booking_payment_method_card).performClick();
        String unpaid = submit();
        c.pause().stop().destroy();
        // the caller's screen shows the billing stand-in's refusal
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialogInfo n = note(mc.get());
        assertTrue(n.isError);
        // The refusal names the booking by its reference, "R" followed by the id.
        assertEquals("The payment was declined: booking R" + unpaid + " is unpaid", n.message);

        mc.pause();
        // From now on the backend marks payments as paid. The new draft keeps card payment.
        backend.paid = true;
        open();
        assertEquals(PAYMENT_METHOD.CREDIT_CARD, a.booking.getPaymentMethod());
        String paid = submit();
        c.pause().stop().destroy();
        // Two failed payment updates have been counted before the paid flag is checked.
        waitFor(() -> payments.get() == 2);
        synchronized (backend) {
            assertTrue(backend.bookings.get(paid).json.optBoolean("paid"));
        }
        mc.resume();
        // Back on the main screen, no new notification appears.
        assertNoNote(mc.get());
    }

    @Test
    public void draftConstraintsFollowTheFleet() throws Exception {
        loggedIn();
        BookingManager m = BookingManager.getInstance(app);
        Booking d = m.getDraftBooking();
        // A new draft has the "any" type and one passenger.
        assertEquals("any", d.getVehicleType().getId());
        assertEquals(1, (int) d.getPassengerCount());

        d.setPassengerCount(9);
        d.setLuggageCount(9);
        d.setVehicleType(VehicleType.fromJson(new JSONObject().put("id", "limo").put("name", "Limo")));
        d.setPaymentMethod(PAYMENT_METHOD.PAYPAL);
        m.setDraftBooking(d);
        d = m.getDraftBooking();
        // Counts above the largest type are cut to 7 and 5, an unknown type falls back to "any",
        // and PayPal falls back to cash.
        assertEquals(7, (int) d.getPassengerCount());
        assertEquals(5, (int) d.getLuggageCount());
        assertEquals("any", d.getVehicleType().getId());
        assertEquals(PAYMENT_METHOD.CASH, d.getPaymentMethod());
        // Zero passengers is raised to the fleet's minimum of 1.
        d.setPassengerCount(0);
        m.setDraftBooking(d);
        assertEquals(1, (int) m.getDraftBooking().getPassengerCount());

        // With the fleet's adjustment options turned off, the draft drops its passenger count,
        // luggage count and vehicle type.
        FleetManager.getInstance(app).updateFromJson(new JSONObject().put("passenger_adjustment_option_enabled", false)
                .put("luggage_adjustment_option_enabled", false).put("vehicle_type_selection_enabled", false));
        d = m.getDraftBooking();
        assertFalse(d.hasPassengerCount());
        assertFalse(d.hasLuggageCount());
        assertFalse(d.hasVehicleType());
    }
}
