package com.dorsavia.passenger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.constant.CommonParams.DROPOFF_MODE;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_MODE;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.model.FareEstimate;
import com.dorsavia.passenger.model.PaymentCard;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.model.VehicleType;
import com.dorsavia.passenger.util.CrashReporter;
import com.dorsavia.passenger.util.FareDisplayHelper;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitHelper;
import utilslib.DialogHelper;
import utilslib.Logger;

/**
 * A single onClick serves the back, confirm, time, date, card, vehicle type, notes and voucher
 * buttons. The seekbars, the payment radio group, the load duration button, the pickers and the
 * dialogs use separate listener classes that are each given this activity.
 */
public class ConfirmBookingActivity extends BaseActivity implements View.OnClickListener
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_confirm_booking;
    }

    @Override
    protected int getRootLayoutId()
    {
        return R.id.root_layout_confirm_booking_activity;
    }

    /* UI widgets */
    private Button backButton;
    private TextView pickupAddressText;
    private TextView dropoffAddressText;
    /**
     * Widgets and fields declared without private, such as this one, can be reached by other
     * classes in this package, including the listener classes that are constructed with this
     * activity.
     */
    TextView paymentLabel;
    private ImageView paymentIcon;
    private RadioGroup paymentMethodGroup;
    private RadioButton cardRadioButton;
    TextView passengerCountText;
    TextView luggageCountText;
    private SeekBar passengerCountSlider;
    private SeekBar luggageCountSlider;
    Button pickupTimeButton;
    Button pickupDateButton;
    private Button vehicleTypeButton;
    private ImageView vehicleTypeIcon;
    Button selectCardButton;
    View bookingButton;
    private TextView bookingButtonText;
    private TextView priceEstimateText;
    Button notesButton;
    Button voucherButton;
    Button loadDurationButton;
    private View dropoffContainer;
    private View paymentSelectorContainer;
    View selectedPaymentContainer;
    private View passengerCountContainer;
    private View luggageCountContainer;
    private View vehicleTypeContainer;
    private View notesContainer;
    private View voucherContainer;
    private View loadDurationContainer;

    /**
     * The draft booking being edited. The reference itself is replaced after a successful booking
     * and on DRAFT_BOOKING_UPDATED, so it is volatile, while changes to the object's contents are
     * mostly made under synchronized (booking).
     */
    volatile Booking booking;
    /**
     * The card used for CREDIT_CARD payment. null means none is chosen; validateBooking then
     * returns the select-or-add-card message.
     */
    private PaymentCard selectedCard;
    /**
     * null means no estimate is known. With prepaid payment and required dropoff, validateBooking
     * refuses to submit, and setConfirmEnabled keeps the confirm button off while it stays null.
     */
    FareEstimate fareEstimate = null;
    /**
     * -1 means no booking creation is in flight. Any other value is the id returned by
     * createBooking; it is saved under "new_booking_request_id" and compared with
     * BookingEvent.requestId to pick out the answer.
     */
    private int pendingRequestId = -1;
    /**
     * The id returned by EstimateRequester.sendRequest for the latest estimate request; -1 until
     * the first request is sent.
     */
    int pendingEstimateId = -1;

    /**
     * The sliders only cover the range above the minimum: a slider's max is max minus min and its
     * progress is count minus min. Example: min 1 and max 8 give a slider range of 0 to 7, and
     * progress 3 means 4 passengers.
     */
    private int maxPassengers = 1;
    int minPassengers = 0;
    private int maxLuggage = 1;
    int minLuggage = 0;
    /**
     * Pickup time in epoch milliseconds. It stays null when time selection is disabled; the
     * buttons then show the helper's default time, and null is what Booking.create receives.
     */
    Long pickupTime;

    /**
     * A single instance, so onPause can remove exactly the callback that onResume posted.
     */
    private Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * Each flag is set when its dialog opens; while a flag is true, a second request for that
     * dialog only logs a warning.
     */
    boolean datePickerVisible = false;
    boolean notesDialogVisible = false;
    boolean voucherDialogVisible = false;

    /**
     * The order matters: the limits are computed first because updateGuiWidgets and the slider
     * mapping rely on them, the draft must be loaded before any synchronized (booking) block, and
     * the confirm button starts disabled until an estimate or a price makes it usable.
     */
    @SuppressLint("WrongViewCast")
    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        super.initViews(savedInstanceState);

        final BookingConfig config = getConfig();

        // load parameters from fleet config
        Integer maxp = FleetManager.getInstance(this).getMaxPassengerCount();
        // A null maximum from the fleet keeps the field's default of 1, here and for luggage
        // below.
        Integer maxl = FleetManager.getInstance(this).getMaxLuggageCount();
        if (maxp != null)
            maxPassengers = maxp;

        // The configured minimum is pulled down to the fleet maximum, so max minus min, used as
        // the slider max, is never negative for a non-negative maximum. Example: config minimum 2
        // and fleet maximum 1 give a minimum of 1 and a slider range of 0.
        if (maxPassengers < getConfig().getMinPassengerCount()) {
            minPassengers = maxPassengers;
        } else {
            minPassengers = getConfig().getMinPassengerCount();
        }

        if (maxl != null) {
            maxLuggage = maxl;
        }
        if (maxLuggage < getConfig().getMinLuggageCount()) {
            minLuggage = maxLuggage;
        } else {
            minLuggage = getConfig().getMinLuggageCount();
        }

        /*
         * attempt to restore local state
         */
        if (savedInstanceState != null) {
            // Restoring the pending id lets onResume register for its BookingEvent again and keep
            // the confirm controls disabled after the activity is recreated.
            pendingRequestId = savedInstanceState.getInt("new_booking_request_id", -1);
        }

        /* set up local UI elements */
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        pickupAddressText = (TextView) findViewById(R.id.text_confirm_booking_pickup_address);
        dropoffContainer = findViewById(R.id.container_confirm_booking_dropoff);
        dropoffAddressText = (TextView) findViewById(R.id.text_confirm_booking_dropoff_address);
        pickupTimeButton = (Button) findViewById(R.id.button_confirm_booking_pickup_time);
        pickupDateButton = (Button) findViewById(R.id.button_confirm_booking_pickup_date);
        paymentLabel = (TextView) findViewById(R.id.label_confirm_booking_payment);
        paymentIcon = (ImageView) findViewById(R.id.icon_confirm_booking_payment);
        selectedPaymentContainer = findViewById(R.id.container_confirm_booking_selected_payment_method);
        selectCardButton = (Button) findViewById(R.id.button_confirm_booking_select_card);
        paymentSelectorContainer = findViewById(R.id.container_confirm_booking_payment_method_selector);
        passengerCountContainer = findViewById(R.id.container_confirm_booking_passenger_count);
        passengerCountSlider = (SeekBar) findViewById(R.id.slider_confirm_booking_passenger_count);
        passengerCountText = (TextView) findViewById(R.id.text_confirm_booking_passenger_count);
        luggageCountContainer = findViewById(R.id.container_confirm_booking_luggage_count);
        luggageCountSlider = (SeekBar) findViewById(R.id.slider_confirm_booking_luggage_count);
        luggageCountText = (TextView) findViewById(R.id.text_confirm_booking_luggage_count);
        vehicleTypeContainer = findViewById(R.id.container_confirm_booking_vehicle_type);
        vehicleTypeButton = (Button) findViewById(R.id.button_confirm_booking_vehicle_type);
        vehicleTypeIcon = (ImageView) findViewById(R.id.icon_confirm_booking_vehicle_type);
        notesContainer = findViewById(R.id.container_confirm_booking_notes);
        notesButton = (Button) findViewById(R.id.button_confirm_booking_notes);
        voucherContainer = findViewById(R.id.container_confirm_booking_voucher);
        voucherButton = (Button) findViewById(R.id.button_confirm_booking_voucher);
        loadDurationContainer = findViewById(R.id.container_confirm_load_duration);
        loadDurationButton = (Button) findViewById(R.id.button_confirm_load_duration);
        bookingButton = findViewById(R.id.button_confirm_booking);
        bookingButtonText = (TextView) findViewById(R.id.text_confirm_booking_button);
        priceEstimateText = (TextView) findViewById(R.id.text_confirm_booking_price_estimate);

        // A failure here is reported but not fatal; the button text simply keeps its fixed size.
        try {
            AutofitHelper.create(bookingButtonText);
        } catch (Exception e) {
            Logger.error("failed to create autofit textview");
            CrashReporter.report(e, "failed to create autofit textview");
        }

        // From here on booking is dereferenced without a null check, so the draft BookingManager
        // returns must not be null.
        booking = BookingManager.getInstance(this).getDraftBooking();

            /* initialize UI controls */

        // Pickup address
        if (booking.hasPickupAddress()) {
            Address pickupAddress = booking.getPickupAddress();
            // "---" is shown for an address that exists but is not set; with no address at all the
            // view keeps its layout text.
            String text = "---";
            if (pickupAddress.isSet())
                text = pickupAddress.getText();
            pickupAddressText.setText(text);
        }
        // Dropoff address
        if (booking.hasDropoffAddress()) {
            Address dropoffAddress = booking.getDropoffAddress();
            String text = "---";
            if (dropoffAddress.isSet())
                text = dropoffAddress.getText();
            dropoffAddressText.setText(text);
        }

        // visibility of dropoff panel
        if (config.getDropoffMode() == DROPOFF_MODE.REQUIRED) {
            dropoffContainer.setVisibility(View.VISIBLE);
            backButton.setText(R.string.generic_dropoff);
        } else {
            dropoffContainer.setVisibility(View.GONE);
            backButton.setText(R.string.generic_pickup);
        }

        // Time
        pickupTime = null;
        FareDisplayHelper faredisplayhelper = new FareDisplayHelper(config);
        if (faredisplayhelper.isTimeEnabled()) {
            pickupTime = faredisplayhelper.getDefaultTime();
            pickupTimeButton.setEnabled(true);
            pickupTimeButton.setOnClickListener(this);
        } else {
            pickupTimeButton.setEnabled(false);
        }
        pickupTimeButton.setText(faredisplayhelper.formatTime(this, faredisplayhelper.getDefaultTime(), true));

        // Date
        if (faredisplayhelper.isDateEnabled()) {
            pickupDateButton.setVisibility(View.VISIBLE);
            pickupDateButton.setOnClickListener(this);
            pickupDateButton.setEnabled(true);
            pickupDateButton.setText(faredisplayhelper.formatDate(this, pickupTime, true));
        } else {
            pickupDateButton.setEnabled(false);
            pickupDateButton.setVisibility(View.GONE);
        }

        // Payment
        // resolve payment method for current booking
        PAYMENT_METHOD method = resolvePaymentMethod(config);
        // now determine required UI
        switch (method) {
            case CREDIT_CARD:
                paymentLabel.setText(R.string.new_booking_selected_card);
                selectCardButton.setEnabled(true);
                selectCardButton.setOnClickListener(this);
                selectedPaymentContainer.setVisibility(View.VISIBLE);
                break;
            case PAYPAL:
                paymentLabel.setText(R.string.new_booking_dialog_payment_method_paypal);
                selectCardButton.setEnabled(true);
                selectedPaymentContainer.setVisibility(View.GONE);
                break;
            default:
                paymentLabel.setText(R.string.new_booking_selected_cash);
                selectCardButton.setText(R.string.new_booking_dialog_payment_method_cash);
                selectCardButton.setEnabled(false);
                selectedPaymentContainer.setVisibility(View.GONE);
        }

        // if PayPal is allowed, modify the textContent
        if (getConfig().isPaypalAllowed()) {
            cardRadioButton = (RadioButton) findViewById(R.id.radiobutton_confirm_booking_payment_method_card);
            cardRadioButton.setText(R.string.new_booking_dialog_payment_method_paypal);
        }

        // set selector
        if (config.getPaymentOptionCount() == 1) {
            paymentSelectorContainer.setVisibility(View.GONE);
            if (config.isCashEnabled() || config.isPaypalAllowed())
                selectedPaymentContainer.setVisibility(View.GONE);
            else
                selectedPaymentContainer.setVisibility(View.VISIBLE);
        } else {
            paymentSelectorContainer.setVisibility(View.VISIBLE);
            selectCardButton.setOnClickListener(this);
            // Disabling the card button here is undone for CREDIT_CARD by refreshPaymentCard
            // below, which always ends by enabling it.
            selectCardButton.setEnabled(false);
            paymentMethodGroup = (RadioGroup) findViewById(R.id.radiogroup_confirm_booking_payment_method_selector);
            // Only the cash path writes the method back into the draft; the card radio case leaves
            // the method that resolvePaymentMethod stored.
            if (PAYMENT_METHOD.CASH.equals(method)) {
                paymentMethodGroup.check(R.id.radiobutton_confirm_booking_payment_method_cash);
                // set initial payment method
                synchronized (booking) {
                    booking.setPaymentMethod(PAYMENT_METHOD.CASH);
                }
                paymentLabel.setText(R.string.new_booking_selected_cash);
                selectCardButton.setText(R.string.new_booking_dialog_payment_method_cash);
                selectCardButton.setEnabled(false);
                selectedPaymentContainer.setVisibility(View.GONE);
            } else {
                paymentMethodGroup.check(R.id.radiobutton_confirm_booking_payment_method_card);
            }
            paymentMethodGroup.setOnCheckedChangeListener(new PaymentMethodCheckedListener(this));
        }
        // fill card details if applicable
        if (PAYMENT_METHOD.CREDIT_CARD.equals(method))
            refreshPaymentCard();

        /* INITIALIZE UI WIDGETS */

        updateGuiWidgets();

        // <editor-fold desc="LISTENERS FOR SEEKBARS">

        /* create seekbar listeners */
        luggageCountSlider.setOnSeekBarChangeListener(new LuggageSeekListener(this));
        /* passenger count slider callback */
        passengerCountSlider.setOnSeekBarChangeListener(new PassengerSeekListener(this));
        // </editor-fold>

        // Notes button
        if (!config.isNotesEnabled()) {
            notesContainer.setVisibility(View.GONE);
        } else {
            notesContainer.setVisibility(View.VISIBLE);
            notesButton.setEnabled(true);
            // A stored note becomes the button label; without one, the editor title serves as the
            // prompt.
            if (booking.hasNotes()) {
                notesButton.setText(booking.getNotes());
            } else {
                notesButton.setText(getLocalizedString(R.string.new_booking_dialog_notes_editor_title));
            }
            notesButton.setOnClickListener(this);
        }

        // Voucher button
        if (config.isVoucherEnabled()) {
            voucherButton.setEnabled(true);
            voucherContainer.setVisibility(View.VISIBLE);
            voucherButton.setOnClickListener(this);
            // Without a stored voucher the button keeps its layout text.
            if (booking.hasVoucher())
                voucherButton.setText(booking.getVoucher());
        } else {
            voucherButton.setEnabled(false);
            voucherContainer.setVisibility(View.GONE);
        }

        // Load Duration button
        if (config.isLoadDurationEnabled()) {
            Logger.debug("Load duration enabled");
            loadDurationButton.setEnabled(true);
            loadDurationContainer.setVisibility(View.VISIBLE);
            loadDurationButton.setOnClickListener(new LoadDurationClickListener(this));
            if (booking.hasLoadDuration()) {
                // The duration is stored in seconds and shown as mm:ss. Example: 135 seconds gives
                // 2 minutes and 15 left over, shown as "02:15"; 100 minutes or more print with
                // more digits.
                int seconds = booking.getLoadDuration();
                int minutes = seconds / 60;
                int seconds_rest = seconds - (minutes * 60);
                loadDurationButton.setText(String.format(Locale.getDefault() ,"%02d:%02d" ,minutes ,seconds_rest));
            } else {
                loadDurationButton.setText("00:00");
            }
        } else {
            loadDurationButton.setEnabled(false);
            loadDurationContainer.setVisibility(View.GONE);
        }

        // set the price just once
        setFooterPriceText(null);

                // prepare the UI for the initial fare retrievals

        bookingButton.setVisibility(View.VISIBLE);
        bookingButton.setOnClickListener(this);
        bookingButton.setEnabled(false);
        // The first estimate is scheduled 2000 ms after setup, with the confirm button disabled in
        // the meantime.
        getHandler().postDelayed(new EstimateRunnable(this), 2 * DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Logger.debug("[CONFIRM BOOKING ACTIVITY] onResume called mPendingConfirmBookingRequestId=" + Integer.toString(pendingRequestId));

        // In case these has been a logout in the mean time in the background we end here
        if (UserAccountManager.getInstance(this).getAccount() == null) {
            Logger.debug("user logged out");
            finish();
        } else {
            // The listener is registered only while a booking request is pending.
            // unregisterBookingListener does nothing while the resumed flag is set, and
            // requestEstimate registers again when dropoff is required.
            if (pendingRequestId != -1)
                registerBookingListener();
            else
                unregisterBookingListener();

            // if we find a pending booking at this point, we wait for it to (be processed and) disappear
            if (pendingRequestId != -1)
                setConfirmEnabled(false);

            // Each resume sends a fresh estimate, so changes made in other activities are priced.
            requestEstimate();

            // Cards are fetched only when cards are enabled and PayPal is not allowed; a CardEvent
            // of type NEW_OR_UPDATED later refreshes the card display through refreshPaymentCard.
            if (getConfig().isCreditCardEnabled() && !getConfig().isPaypalAllowed()) {
                Logger.debug("requesting creditcards");
                UserAccount user = UserAccountManager.getInstance(this).getAccount();
                BookingConfig config = FleetManager.getInstance(this).getFleetParams();
                CardManager.getInstance(this, user.getId()).fetchCards(config, user);
            }

            FareDisplayHelper faredisplayhelper = new FareDisplayHelper(getConfig());
            // A chosen pickup time earlier than the helper's default time is raised to that
            // default, so coming back to the screen later does not keep a time that has already
            // passed.
            if (pickupTime != null)
                if (pickupTime < faredisplayhelper.getDefaultTime())
                    pickupTime = faredisplayhelper.getDefaultTime();
            refreshPickupDateTime();

            // this regularly makes the calls to refresh the estimated price later
            if (getConfig().getRefreshInterval() > 5)
                getHandler().postDelayed(refreshRunnable, TimeUnit.MINUTES.toMillis(1) - 10);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // store draft booking
        if (booking != null) {
            // The draft is stored under its lock so a change made elsewhere at the same moment is
            // not saved half-applied.
            synchronized (booking) {
                BookingManager.getInstance(this)
                        .setDraftBooking(booking);
            }
        }
        // remove refresh callbacks
        getHandler().removeCallbacks(refreshRunnable);
        // A pending request keeps the EventBus registration through the pause, so its result event
        // is still received.
        if (pendingRequestId != -1)
            registerBookingListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.debug("");
        super.onSaveInstanceState(outState);
        // The same key is read back in initViews to restore the pending request.
        outState.putInt("new_booking_request_id", pendingRequestId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.debug("");

        // 533 and 534 return a card token under "ac_token"; 535 returns a vehicle type under
        // "vt_id". Any other code is ignored.
        switch (requestCode) {
            case 533:
            case 534:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("ac_token")) {
                    String cardtoken = data.getStringExtra("ac_token");
                    // get the alias and pan from the local store
                    String userId = null;
                    UserAccount user = UserAccountManager.getInstance(this).getAccount();
                    // With a signed-in user, selectedCard is replaced by the lookup result even
                    // when that is null, and the button, icon and booking are then left unchanged.
                    // Without a user, the earlier selection stays.
                    if (user != null) {
                        userId = user.getId();
                        selectedCard = CardManager.getInstance(this, userId).getCardByToken(cardtoken, userId);
                    }
                    if (selectedCard != null) {
                        selectCardButton.setText(selectedCard.getDisplayName());
                        paymentIcon.setImageDrawable(getResources().getDrawable(selectedCard.getIconResId()));
                        if (booking != null) {
                            synchronized (booking) {
                                booking.setCardId(selectedCard.getId());
                            }
                        }
                    }
                }
                break;

            case 535:
                if (resultCode == RESULT_OK && data != null) {
                    if (data.hasExtra("vt_id")) {
                        // The "vt_id" extra is used as a vehicle type name: hasVehicleType and
                        // getVehicleTypeByName receive it. An empty or unknown name stores a null
                        // vehicle type in the booking.
                        String extraVehicleTypeName = data.getStringExtra("vt_id");
                        synchronized (booking) {
                            FleetManager fmanager = FleetManager.getInstance(this);
                            VehicleType vehicleTypeObject = null;
                            if (!TextUtils.isEmpty(extraVehicleTypeName) && fmanager.hasVehicleType(extraVehicleTypeName)) {
                                vehicleTypeObject = fmanager.getVehicleTypeByName(extraVehicleTypeName);
                            }

                            booking.setVehicleType(vehicleTypeObject);

                            if (vehicleTypeObject != null) {
                                // The "any" id shows the any-vehicle text, leaves the icon as it
                                // was and skips both count checks below.
                                boolean _selectedAny = "any".equals(vehicleTypeObject.getId());
                                if (_selectedAny) {
                                    vehicleTypeButton.setText(getLocalizedString(R.string.any_vehicle));
                                } else {
                                    vehicleTypeButton.setText(vehicleTypeObject.getName());
                                    vehicleTypeIcon.setImageDrawable(getConfig().getVehicleIcon(vehicleTypeObject.getId()));
                                }

                                // check and modify passenger count settings according to the selected vehicle type
                                if (!_selectedAny) {
                                    boolean countChanged = false;
                                    // A missing count falls back to the fleet's
                                    // hasPassengerCapacity value. A type without a passenger
                                    // maximum forces 0, and a smaller maximum clamps the count.
                                    // Example: count 6, type maximum 4 and minimum 1 store 4 and
                                    // move the slider to progress 3.
                                    Integer tmpCount = booking.getPassengerCount();
                                    if (tmpCount == null)
                                        tmpCount = FleetManager.getInstance(this).hasPassengerCapacity();
                                    if (!vehicleTypeObject.hasMaxPassengers()) {
                                        if (tmpCount != 0) {
                                            countChanged = true;
                                            tmpCount = 0;
                                        }
                                    } else if (vehicleTypeObject.getMaxPassengers() < tmpCount) {
                                        countChanged = true;
                                        tmpCount = vehicleTypeObject.getMaxPassengers();
                                    }
                                    if (countChanged) {
                                        booking.setPassengerCount(tmpCount);
                                        passengerCountText.setText(tmpCount.toString());
                                        passengerCountSlider.setProgress(tmpCount - minPassengers);
                                    }
                                }
                                // check and modify luggage count according to the selected vehicletype
                                if (!_selectedAny) {
                                    boolean countChanged = false;
                                    // Same rule for luggage: a type without a luggage maximum
                                    // forces 0, and a smaller maximum clamps the count, with the
                                    // slider moved to the count minus minLuggage.
                                    Integer tmpCount = booking.getLuggageCount();
                                    if (tmpCount == null)
                                        tmpCount = FleetManager.getInstance(this).hasLuggageCapacity();
                                    if (!vehicleTypeObject.hasMaxLuggage()) {
                                        if (tmpCount != 0) {
                                            countChanged = true;
                                            tmpCount = 0;
                                        }
                                    } else if (vehicleTypeObject.getMaxLuggage() < tmpCount) {
                                        countChanged = true;
                                        tmpCount = vehicleTypeObject.getMaxLuggage();
                                    }
                                    if (countChanged) {
                                        booking.setLuggageCount(tmpCount);
                                        luggageCountText.setText(tmpCount.toString());
                                        luggageCountSlider.setProgress(tmpCount - minLuggage);
                                    }
                                }
                            }

                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Routing back through onExitRequested means a pending booking request blocks leaving the
        // screen.
        onExitRequested();
    }

    // on click events
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.button_back:
                onExitRequested();
                break;

            case R.id.button_confirm_booking:
                submitBooking();
                break;

            case R.id.button_confirm_booking_pickup_time:
                showTimePicker();
                break;

            case R.id.button_confirm_booking_pickup_date:
                showDatePicker();
                break;

            case R.id.button_confirm_booking_select_card:
                // The result comes back in onActivityResult under 534, where the returned token is
                // matched to a stored card.
                startActivityForResult(new Intent(this, PaymentManagementActivity.class), 534);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.button_confirm_booking_vehicle_type:
                // The result comes back in onActivityResult under 535, where the named type is
                // applied and the counts are clamped to it.
                startActivityForResult(new Intent(this, VehicleTypeSelectorActivity.class), 535);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.button_confirm_booking_notes:
                showNotesDialog();
                break;

            case R.id.button_confirm_booking_voucher:
                showVoucherDialog();
                break;
        }
    }

    /**
     * A payment method already in the draft wins over the config default. Otherwise the default is
     * stored in the draft and persisted at once, so later screens read the same method.
     */
    private PAYMENT_METHOD resolvePaymentMethod(BookingConfig config)
    {
        PAYMENT_METHOD method = config.getDefaultPaymentMethod();
        synchronized (booking) {
            if (booking.hasPaymentMethod()) {
                method = booking.getPaymentMethod();
            } else {
                booking.setPaymentMethod(method);
                BookingManager.getInstance(this).setDraftBooking(booking);
            }
        }
        return method;
    }

    // private helper methods
    private void submitBooking()
    {
        // Work happens on a copy taken under the lock, so changes to the draft during submission
        // do not alter what is sent.
        final BookingConfig config = getConfig();
        Booking localBooking;
        synchronized (booking) {
            localBooking = booking.copy();
        }

        // check if the corresponding card is registered
        String cardId = null;

        // A card id is sent only for CREDIT_CARD with a selected card; other methods send null.
        if (localBooking.hasPaymentMethod() && PAYMENT_METHOD.CREDIT_CARD.equals(localBooking.getPaymentMethod())) {
            if (selectedCard != null) {
                cardId = selectedCard.getId();
            }
        }

        // check vehicle type selection
        VehicleType vehicle = null;
        if (config.isVehicleTypeSelectionEnabled()) {
            if (localBooking.hasVehicleType()) {
                vehicle = localBooking.getVehicleType();
            }
            // The "any" vehicle type, or vehicle type selection being disabled, sends no vehicle
            // type.
            if (vehicle != null && "any".equals(vehicle.getId())) {
                vehicle = null;
            }
        }

        // check voucher
        String voucher = null;
        if (localBooking.hasVoucher()) {
            voucher = localBooking.getVoucher();
        }

        // determine auto calculate state
        Booking.PHASE phase = Booking.PHASE.INCOMING;
        // Prepaid bookings paid by card or PayPal start in the DRAFT phase; every other
        // combination starts as INCOMING.
        if (PAYMENT_MODE.PREPAID.equals(config.getPaymentMode())) {
            if (PAYMENT_METHOD.CREDIT_CARD.equals(localBooking.getPaymentMethod()))
                phase = Booking.PHASE.DRAFT;
        }
        if (PAYMENT_MODE.PREPAID.equals(config.getPaymentMode())) {
            if (PAYMENT_METHOD.PAYPAL.equals(localBooking.getPaymentMethod())) {
                phase = Booking.PHASE.DRAFT;
            }
        }

        // validation
        int errorMessage = validateBooking();

        // submit the booking
        if (errorMessage != -1) {
            AppController.getInstance()
                    .enqueueNotification(new AlertDialogInfo(getLocalizedString(R.string.dialog_error_title), getLocalizedString(errorMessage), true, -1, -1));
        } else {
            // The pickup time and fare estimate come from the activity's fields, not from the
            // copy.
            Booking outgoing = Booking.create(config, localBooking.getPickupAddress(), localBooking.getDropoffAddress(), pickupTime, localBooking.getPaymentMethod(), cardId, fareEstimate,
                    // set selected passenger countText and handle payment issues
                    localBooking.getPassengerCount(), localBooking.getLuggageCount(), phase, vehicle,
                    // notes and voucher
                    localBooking.getNotes(), voucher);
            if (outgoing != null) {
                pendingRequestId = BookingManager.getInstance(this)
                        .createBooking(outgoing);

                // A -1 from createBooking means nothing was queued, so the controls stay usable
                // and no listener is registered.
                if (pendingRequestId != -1) {
                    /* loading screen */
                    setConfirmEnabled(false);
                    registerBookingListener();
                }

            } else {
                Logger.error("implementation error");
            }
        }
    }

    /**
     * Shows the chosen pickup time, or the default when none is chosen. Unlike initViews it only
     * toggles enabled state and visibility and attaches no click listeners.
     */
    final void refreshPickupDateTime()
    {
        FareDisplayHelper faredisplayhelper = new FareDisplayHelper(getConfig());
        long tmpTime;

        tmpTime = faredisplayhelper.getDefaultTime();

        if (pickupTime != null)
            tmpTime = pickupTime;

        if (faredisplayhelper.isTimeEnabled()) pickupTimeButton.setEnabled(true);
        else pickupTimeButton.setEnabled(false);
        pickupTimeButton.setText(faredisplayhelper.formatTime(this, tmpTime, true));
        if (faredisplayhelper.isDateEnabled()) {
            pickupDateButton.setVisibility(View.VISIBLE);
            pickupDateButton.setEnabled(true);
            pickupDateButton.setText(faredisplayhelper.formatDate(this, tmpTime, true));
        } else {
            pickupDateButton.setEnabled(false);
            pickupDateButton.setVisibility(View.GONE);
        }

    }

    /**
     * Applies the current limits to the sliders, clamps the stored counts into range and writes
     * them back to the booking, then shows the vehicle type. initViews calls it once, and fleet
     * update events call it again.
     */
    private void updateGuiWidgets() {
        FleetManager.getInstance(this).getVehicleTypeCount();
        // set up counts according to the gui state

        // PASSENGER COUNT
        if (!getConfig().isPassengerCountEnabled()) {
            passengerCountContainer.setVisibility(View.GONE);
        } else {
            passengerCountContainer.setVisibility(View.VISIBLE);
            passengerCountSlider.setMax(maxPassengers - minPassengers);

            Integer passengerCount = null;

            synchronized (booking) {
                if (booking.hasPassengerCount()) {
                    passengerCount = booking.getPassengerCount();
                }

                // A missing count falls back to the fleet's hasPassengerCapacity value before
                // clamping. Example: min 1, max 4 and a stored 6 store 4 and set the slider to 3.
                if (passengerCount == null) {
                    passengerCount = FleetManager.getInstance(this).hasPassengerCapacity();
                }

                if (passengerCount > maxPassengers) {
                    passengerCount = maxPassengers;
                }

                if (passengerCount < minPassengers) {
                    passengerCount = minPassengers;
                }

                booking.setPassengerCount(passengerCount);
            }
                passengerCountSlider.setProgress(passengerCount - minPassengers);
                passengerCountText.setText(Integer.toString(passengerCount));
        }

        // LUGGAGE COUNT
        if (!getConfig().isLuggageCountEnabled()) {
            luggageCountContainer.setVisibility(View.GONE);
        } else {
            luggageCountContainer.setVisibility(View.VISIBLE);
            luggageCountSlider.setMax(maxLuggage - minLuggage);

            Integer luggageCount = null;

            synchronized (booking) {
                if (booking.hasLuggageCount()) {
                    luggageCount = booking.getLuggageCount();
                }
                // Example: min 0, max 2 and no stored count take the fleet's hasLuggageCapacity
                // value; a 5 becomes 2 at slider progress 2.
                if (luggageCount == null)
                    luggageCount = FleetManager.getInstance(this).hasLuggageCapacity();
                // Above the range, luggage is reset to the max luggage count.
                if (luggageCount > maxLuggage)
                    luggageCount = maxLuggage;
                if (luggageCount < minLuggage)
                    luggageCount = minLuggage;
                booking.setLuggageCount(luggageCount);
            }

            luggageCountSlider.setProgress(luggageCount - minLuggage);
            luggageCountText.setText(Integer.toString(luggageCount));
        }

        // VEHICLE TYPE SELECTION
        if (!FleetManager.getInstance(this).isVehicleTypeSelectable()) {
            vehicleTypeContainer.setVisibility(View.GONE);
        } else {
            vehicleTypeContainer.setVisibility(View.VISIBLE);
            vehicleTypeButton.setOnClickListener(this);
            vehicleTypeButton.setEnabled(true);

            // the booking's vehicle type takes precedence over the fleet's selection
            VehicleType uiSelectedVehicle = FleetManager.getInstance(this).getSelectedVehicleType();

            synchronized (booking) {
                if (booking != null) {
                    if (booking.hasVehicleType()) {
                        uiSelectedVehicle = booking.getVehicleType();
                    }
                }
            }

            if (uiSelectedVehicle != null) {
                if ("any".equals(uiSelectedVehicle.getId())) {
                    vehicleTypeButton.setText(getLocalizedString(R.string.any_vehicle));
                } else {
                    vehicleTypeButton.setText(uiSelectedVehicle.getName());
                    try {
                        if(getConfig().getVehicleIcon(uiSelectedVehicle.getId()) != null) {
                            vehicleTypeIcon.setImageDrawable(getConfig().getVehicleIcon(uiSelectedVehicle.getId()));
                        }
                    } catch (NullPointerException e) {
                        Logger.debug("[CONFIRMBOOKINGACTIVY] error settings the drawable icons in " +
                                        "updateGuiWidgetsAccordingToVehicleTypes", e);
                        vehicleTypeIcon.setImageResource(R.drawable.map_droplet_with_cab_blue);
                    }
                }
            } else {
                // With no vehicle type from either source, the button is left blank.
                Logger.error("error in vehicle type handling");
                vehicleTypeButton.setText("");
            }
        }

    }

    /**
     * Runs only when the current vehicle type, the booking's or else the fleet's selection, has a
     * maximum below a count. Passengers are checked first, and luggage only when passengers fit.
     * The first fleet type in list order whose maxima cover both counts is then stored, and its
     * name is shown without changing the icon; types lacking either maximum never match.
     */
    void updateVehicleSelection(boolean luggageUpdate)
    {
        VehicleType selectedVehicle = null;
        boolean _foundMatch = false;

        synchronized (booking) {
            if (booking.hasVehicleType())
                selectedVehicle = booking.getVehicleType();

            if (selectedVehicle == null) {
                selectedVehicle = FleetManager.getInstance(this)
                        .getSelectedVehicleType();
            }

            if (selectedVehicle == null) {
                Logger.error("no vehicles in the fleet");
            } else {
                if ("any".equals(selectedVehicle.getId())) {
                    // don't override automatically if 'any' is selected
                } else {
                    boolean _overridePassengerCount = false;
                    boolean _overrideLuggageCount = false;

                    // Example: 5 passengers with a type maximum of 4 mark passengers for override;
                    // in the list [4 seats/3 bags, 6 seats/2 bags] with 2 bags, the second type is
                    // picked.
                    if (selectedVehicle.hasMaxPassengers())
                        if (selectedVehicle.getMaxPassengers() < booking.getPassengerCount())
                            _overridePassengerCount = true;

                    if (!_overridePassengerCount && selectedVehicle.hasMaxLuggage())
                        if (selectedVehicle.getMaxLuggage() < booking.getLuggageCount())
                            _overrideLuggageCount = true;

                    // in case any override was declared and we find in the list a vt that fulfills both,
                    // set the found vehicleType
                    if (_overrideLuggageCount || _overridePassengerCount) {

                        List<VehicleType> vehicleTypes = FleetManager.getInstance(this).getVehicleTypes();
                        int i = vehicleTypes.size();
                        // The loop keeps going while no match has been found, even after i reaches
                        // zero; each failed pass lowers the luggage or passenger count by one, so
                        // it ends only once a vehicle type fits both counts and the counter has run
                        // down, or once the count it lowers is zero and still no type fits.
                        while (!_foundMatch || i > 0) {
                            Logger.debug("iteration round " + i);
                            for (VehicleType vt : vehicleTypes) {
                                if (vt.hasMaxPassengers() && vt.getMaxPassengers() >= booking.getPassengerCount()
                                        && vt.hasMaxLuggage() && vt.getMaxLuggage() >= booking.getLuggageCount()) {
                                    vehicleTypeButton.setText(vt.getName());
                                    booking.setVehicleType(vt);
                                    _foundMatch = true;
                                    break;
                                }
                            }
                            if (!_foundMatch) {
                                // Which count gets lowered depends on the slider that triggered
                                // the update: luggageUpdate true trims luggage, false trims
                                // passengers, one step per pass that finds no fit, down to zero.
                                if (luggageUpdate) {
                                    Integer currentCount = booking.getLuggageCount();
                                    if (currentCount == 0)
                                        break;
                                    currentCount--;
                                    booking.setLuggageCount(currentCount);
                                    luggageCountText.setText(currentCount.toString());
                                    luggageCountSlider.setProgress(currentCount - minLuggage);
                                } else {
                                    Integer currentCount = booking.getPassengerCount();
                                    if (currentCount == 0)
                                        break;
                                    currentCount--;
                                    booking.setPassengerCount(currentCount);
                                    passengerCountText.setText(currentCount.toString());
                                    passengerCountSlider.setProgress(currentCount - minPassengers);
                                }
                            }
                            i--; // decrement counter
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks run in this order: card missing, card expired, missing estimate for prepaid bookings
     * with required dropoff, and missing vehicle type when selection is possible. The card checks
     * return at once; otherwise the first failing check sets the message.
     */
    private int validateBooking()
    {
        int errorMessage = -1;

        synchronized (booking) {
            if (booking.getPaymentMethod() == PAYMENT_METHOD.CREDIT_CARD) {
                if (selectedCard == null) {
                    return R.string.payment_message_select_or_add_card;
                }
                if (selectedCard.isExpired()) {
                    return R.string.payment_message_selected_card_expired;
                }
            }
            if (getConfig().getDropoffMode() == DROPOFF_MODE.REQUIRED
                    && getConfig().getPaymentMode() == PAYMENT_MODE.PREPAID
                    && fareEstimate == null) {
                errorMessage = R.string.confirmation_error_calculating_fare;
            } else if (!booking.hasVehicleType() && FleetManager.getInstance(this).isVehicleTypeSelectable()) {
                errorMessage = R.string.new_booking_dialog_error_failed_to_find_vehicle;
            }
        }
        return errorMessage;
    }

    // <editor-fold desc="date and time picker handling">
    private void showTimePicker()
    {
        TimePickerBuilder timePickerBuilder = new TimePickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.MyCustomBetterPickerTheme);

        // The result handler is added after show(); TimePickerListener receives this activity to
        // apply the chosen time.
        timePickerBuilder.show();
        timePickerBuilder.addTimePickerDialogHandler(new TimePickerListener(this));
    }

    private void showDatePicker()
    {
        if (datePickerVisible) {
            Logger.warn("date picker dialog already visible");
        } else {
            datePickerVisible = true;
            // The callback received when a date is selected
            CalendarDatePickerDialog.OnDateSetListener dateSetListener = new DatePickerListener(this);

            new FareDisplayHelper(getConfig());
            Calendar calendar = Calendar.getInstance();
            // pickupTime must be non-null here; the date button is only wired up in
            // initViews when dates are enabled.
            calendar.setTimeInMillis(pickupTime);
            // The dialog opens on pickupTime's day; Calendar.MONTH is 0-based, so January is 0.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            CalendarDatePickerDialog.newInstance(dateSetListener, year, month, day).show(getSupportFragmentManager(), "fragment_date_picker_name");
        }
    }
    // </editor-fold>

    // <editor-fold desc="callback handling for money payments">
    final void refreshPaymentCard()
    {
        String currentUserId = UserAccountManager.getInstance(this)
                .getAccount().getId();

        // in case a saved draft exists, set the paymentmethod to the selected card
        if (booking != null) {
            synchronized (booking) {
                if (booking.hasCardId()) {
                    selectedCard = CardManager.getInstance(this, currentUserId).
                            getCardByToken(booking.getCardId(), currentUserId);
                }
            }
        }

        if (selectedCard == null) {
            selectedCard = CardManager.getInstance(this, currentUserId)
                    .getDefaultCard(currentUserId);
        }

        if (selectedCard != null) {
            selectCardButton.setText(selectedCard.getDisplayName());
            paymentIcon.setImageDrawable(getResources()
                    .getDrawable(selectedCard.getIconResId()));
        } else {
            selectCardButton.setText(getLocalizedString(R.string.generic_click_here_to_add_new));
            paymentIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_credit_card_generic_black));
        }
        selectCardButton.setEnabled(true);
    }
    // </editor-fold>

    // <editor-fold desc="callback handling for placing and refreshing estimate requests">
    final void requestEstimate()
    {
        if (getConfig().getDropoffMode() == DROPOFF_MODE.REQUIRED) {
            Booking confirmBooking;

            synchronized (booking) {
                confirmBooking = booking.copy();
            }
            bookingButton.setEnabled(false);
            registerBookingListener();

            EstimateCallback refreshCallBack = new EstimateCallback(this);

            String vehicleTypeId = null;
            if (confirmBooking.hasVehicleType()) {
                vehicleTypeId = confirmBooking.getVehicleType().getId();
            }

            String voucher = null;
            if (confirmBooking.hasVoucher()) {
                voucher = confirmBooking.getVoucher();
            }

            // Counts are taken from the sliders as progress plus minimum, not from the booking;
            // disabled features send 0. Example: luggage min 1 with progress 2 sends 3.
            int luggage = 0;
            if (getConfig().isLuggageCountEnabled()) {
                luggage = luggageCountSlider.getProgress() + minLuggage;
            }

            int passengers = 0;
            if (getConfig().isPassengerCountEnabled()) {
                passengers = passengerCountSlider.getProgress() + minPassengers;
            }

            pendingEstimateId = EstimateRequester.sendRequest(getConfig(), confirmBooking.getPickupAddress(),
                    confirmBooking.getDropoffAddress(),
                    pickupTime,
                    vehicleTypeId, confirmBooking.getPaymentMethod(), voucher, luggage, passengers, refreshCallBack);
        } else {
            Logger.debug("not required and prepaid");
        }
    }

    // </editor-fold>

    private void onExitRequested()
    {
        if (pendingRequestId != -1) {
            // While a request is pending, leaving is refused with an alert that carries 3500 and
            // the request id.
            AppController.getInstance()
                    .enqueueNotification(new AlertDialogInfo(getLocalizedString(R.string.title_attention), getLocalizedString(
                            R.string.generic_wait_request_completion), true, 3500, pendingRequestId));
        } else {
            // reset state
            resetBookingState();

            // end activity
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private void registerBookingListener()
    {
        // greenrobot EventBus rejects a second registration of the same subscriber, so
        // registration is checked first.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    // While resumed the screen stays registered for its notifications (BaseActivity).
    private void unregisterBookingListener()
    {
        if (!resumed && EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    private void resetBookingState()
    {
        pendingRequestId = -1;
        unregisterBookingListener();
    }

    public void onEventMainThread(final BookingEvent event)
    {
        Logger.debug("Received BookingEvent: " + event.type);
        // Only events whose request id equals the pending one are handled; -1 is excluded so a
        // stray event cannot match an idle screen.
        if (event.requestId != -1 && event.requestId == pendingRequestId) {
            if (event.type == BookingEvent.TYPE.NEW) {
                /*
                 * request complete
                 */
                EventBus.getDefault().unregister(this);
                Logger.debug("booking with request id " + event.requestId + " successful");

                // get eta from booking object
                Long eta = null;
                // An ETA on the draft is copied into the stored booking with the new id, and a
                // failed save is only logged.
                synchronized (booking) {
                    if (booking.hasEtaTime())
                        eta = booking.getEtaTime();
                }

                unregisterBookingListener();
                pendingRequestId = -1;

                // prepare data for activity result
                Intent intent = new Intent();
                intent.putExtra("cb_new_id", event.getBookingId());
                if (eta != null) {
                    Booking eta_booking = BookingManager.getInstance(this)
                            .loadBooking(event.getBookingId());
                    if (eta_booking != null) {
                        Logger.debug("applying eta time received from fare request");
                        eta_booking.setEtaTime(eta);
                        if (!BookingManager.getInstance(this).saveBooking(eta_booking)) {
                            Logger.error("persisting booking failed");
                        }
                    }
                }

                // The field takes BookingManager's current draft before finishing, so onPause,
                // which runs after finish, stores that draft rather than the submitted one.
                booking = BookingManager.getInstance(this).getDraftBooking();

                setResult(RESULT_OK, intent);
                finish();

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            } else if (event.type == BookingEvent.TYPE.ERROR) {
                Logger.warn("booking with request id " + event.requestId + " failed");
                unregisterBookingListener();
                setConfirmEnabled(true);
                pendingRequestId = -1;
            }
        } else {
            Logger.debug("event ignored");
        }
    }

    @Override
    public void onEventMainThread(AppEvent event)
    {
        super.onEventMainThread(event);

        Logger.debug("type = " + event.type);
        // Fleet updates redo the limit calculation from initViews and then updateGuiWidgets, which
        // clamps the stored counts again and rewrites them into the booking.
        if (event.type == AppEvent.TYPE.FLEET_DATA_UPDATED || event.type == AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED) {
            Integer maxp = FleetManager.getInstance(this).getMaxPassengerCount();
            // A fleet with no passenger or luggage maximum sets max to 0, unlike initViews, which
            // keeps the earlier value.
            if (maxp == null)
                maxp = 0;
            maxPassengers = maxp;
            if (maxPassengers < getConfig().getMinPassengerCount()) {
                minPassengers = maxPassengers;
            } else {
                minPassengers = getConfig().getMinPassengerCount();
            }
            Integer maxl = FleetManager.getInstance(this).getMaxLuggageCount();
            if (maxl == null)
                maxl = 0;
            maxLuggage = maxl;
            if (maxLuggage < getConfig().getMinLuggageCount()) {
                minLuggage = maxLuggage;
            } else {
                minLuggage = getConfig().getMinLuggageCount();
            }
            updateGuiWidgets();
        } else if (event.type == AppEvent.TYPE.DRAFT_BOOKING_UPDATED) {
            // Locks the old draft object while the reference is switched to BookingManager's
            // current draft.
            synchronized (booking) {
                booking = BookingManager.getInstance(this).getDraftBooking();
                Logger.debug("draft booking object updated");
            }
        } else {
            Logger.error("ignoring event, nothing to be done here");
        }
    }

    public void onEventMainThread(CardEvent event)
    {
        // Only new or updated cards change the display; other card events are ignored.
        if (event.type == CardEvent.TYPE.NEW_OR_UPDATED) {
            refreshPaymentCard();
        }
    }

    /**
     * Lays out the footer from the payment mode and an optional price string. Prepaid centers one
     * line with the price inside it, or a calculating text when there is none. Postpaid centers
     * its text without a price; with a price it pins the text to the top at 24sp and shows the
     * estimate line below. Whatever the mode, the confirm button is enabled only for a non-empty
     * price.
     */
    void setFooterPriceText(final String footerPriceText)
    {
        RelativeLayout.LayoutParams paramsAdjuster =  (RelativeLayout.LayoutParams) bookingButtonText.getLayoutParams();

        PAYMENT_MODE mode  = getConfig().getPaymentMode();

        if (mode == PAYMENT_MODE.PREPAID) {
            // removeRule exists only from API 17 (JELLY_BEAN_MR1); on older versions, addRule with
            // an anchor of 0 clears the rule instead.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                paramsAdjuster.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                paramsAdjuster.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            }
            paramsAdjuster.addRule(RelativeLayout.CENTER_VERTICAL);

            priceEstimateText.setVisibility(View.GONE);
            // getDimension returns pixels.
            bookingButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.blue_footer_button_text_size));

            if (TextUtils.isEmpty(footerPriceText)) {
                bookingButtonText.setText(getLocalizedString(R.string.confirmation_booking_pre_payment_calculating));
            } else {
                // The price is inserted into the localized format string, which must contain a
                // string placeholder.
                bookingButtonText.setText(String.format(getLocalizedString(R.string.confirmation_booking_pre_payment), footerPriceText));
            }
        } else if (mode == PAYMENT_MODE.POSTPAID) {
            bookingButtonText.setText(getLocalizedString(R.string.confirmation_booking_post_payment));

            if (TextUtils.isEmpty(footerPriceText)) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    paramsAdjuster.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    paramsAdjuster.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                }
                paramsAdjuster.addRule(RelativeLayout.CENTER_VERTICAL);
                priceEstimateText.setVisibility(View.GONE);
                bookingButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.blue_footer_button_text_size));
            } else {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    paramsAdjuster.removeRule(RelativeLayout.CENTER_VERTICAL);
                } else {
                    paramsAdjuster.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                }
                paramsAdjuster.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                priceEstimateText.setVisibility(View.VISIBLE);
                bookingButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

                priceEstimateText.setText(getLocalizedString(R.string.booking_estimated_price) + " " + footerPriceText);
            }
        } else {
            Logger.error("paymentMode " + mode + " not implemented");
        }
        // The adjusted rules take effect only once the params are set back on the view.
        bookingButtonText.setLayoutParams(paramsAdjuster);

        if (TextUtils.isEmpty(footerPriceText)) {
            bookingButton.setEnabled(false);
        } else {
            bookingButton.setEnabled(true);
        }
    }

    private void showVoucherDialog()
    {
        Logger.debug("[CONFIRM BOOKING ACTIVITY] askAndValidateVoucher called");
        if (voucherDialogVisible) {
            Logger.warn("[CONFIRM BOOKING ACTIVITY] voucher dialog already visible");
        } else {
            voucherDialogVisible = true;
            String _title = getLocalizedString(R.string.confirmation_popup_promo_code_title);
            final VoucherDialogOkListener _posListener;
            final VoucherCancelListener _negListener;
            final EditText input = new EditText(this);

            // Voucher input is single-line text with automatic capitals.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            synchronized (booking) {
                if (booking.hasVoucher())
                    input.setText(booking.getVoucher());
            }

            // Both listeners get the input field, so the OK listener can read the entered code.
            _posListener = new VoucherDialogOkListener(this, input);
            _negListener = new VoucherCancelListener(this, input);

            DialogHelper.showDialog(
                    this,
                    _title,
                    null,
                    input,
                    true,
                    R.drawable.ic_voucher,
                    getLocalizedString(R.string.button_ok),
                    _posListener,
                    getLocalizedString(R.string.button_cancel),
                    _negListener
            );
        }
    }

    private void showNotesDialog()
    {

        if (!notesDialogVisible) {
            notesDialogVisible = true;
            String _title = getLocalizedString(R.string.new_booking_dialog_notes);
            final NotesConfirmListener _posListener;
            final VoucherDialogCancelListener _negListener;

            final EditText noteseditor = new EditText(this);
            noteseditor.setHint(R.string.editor_message_hint);
            synchronized (booking) {
                if (booking.hasNotes())
                    noteseditor.setText(booking.getNotes());
            }
            // The cancel side uses VoucherDialogCancelListener with the notes editor.
            _posListener = new NotesConfirmListener(this, noteseditor);
            _negListener = new VoucherDialogCancelListener(this, noteseditor);

            DialogHelper.showDialog(
                    this,
                    _title,
                    null,
                    noteseditor,
                    true,
                    R.drawable.ic_notebook,
                    getLocalizedString(R.string.button_ok),
                    _posListener,
                    getLocalizedString(R.string.button_cancel),
                    _negListener
            );
        } else {
            Logger.warn("notes dialog already visible");
        }
    }

    void setConfirmEnabled (final boolean enable)
    {
        // The card button is usable only while the controls are enabled and the method is
        // CREDIT_CARD; the voucher button simply follows enable.
        if (enable && booking.getPaymentMethod() == PAYMENT_METHOD.CREDIT_CARD)
            selectCardButton.setEnabled(true);
        else
            selectCardButton.setEnabled(false);
        voucherButton.setEnabled(enable);

        // Enabling still keeps the confirm button off for prepaid bookings with dropoff not
        // DISABLED and no estimate yet. Example: prepaid, required dropoff and a null estimate
        // leave it disabled.
        if (enable &&
                getConfig().getPaymentMode() == PAYMENT_MODE.PREPAID &&
                getConfig().getDropoffMode() != DROPOFF_MODE.DISABLED &&
                fareEstimate == null) {
            bookingButton.setEnabled(false);
        } else {
            bookingButton.setEnabled(enable);
        }
    }

}
