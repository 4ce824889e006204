/*
 * Builds the navigation drawer. initViews looks up each menu view and wires them all to one shared
 * click listener. It also hides the payment item when the fleet configuration marks payment as
 * unavailable. Clicks come back from that listener into toggleContactDetails, toggleAboutDetails,
 * flashView and triggerTestEvents, which share the expanded flags and counters held here. The host
 * activity must implement ActionCallback, because onAttach casts it and the navigation clicks call
 * it.
 */
package com.dorsavia.passenger.ui;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.ActionCallback;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.BookingConfig;

import utilslib.AppUtils;
import utilslib.Logger;

/**
 * Display navigation drawer menu
 */
public class LeftMenuFragment extends BaseFragment {

    /**
     * Main callback
     */
    ActionCallback callback;

    /**
     * contact info expanded
     */
    private boolean contactExpanded = false;

    /**
     * about info expanded
     */
    private boolean aboutExpanded = false;

    /**
     * fleet line phone number available - i.e. top-level container displayed
     */
    private boolean phoneAvailable = true;

    /**
     * support email available
     */
    private boolean emailAvailable = true;

    /**
     * promot (login) screen click counter for testing purpopses
     */
    int promoCounter = 0;

    /**
     * version click count for testing purpopses
     */
    int versionCounter = 0;

    /**
     * promo (login) image element
     */
    private View promoImage;

    private View homeItem;

    private View profileHeader;

    private View paymentItem;

    private View contactHeader;

    private View contactContainer;

    private View aboutHeader;

    private View logoutItem;

    /**
     * contact header containing label and details
     */
    private View contactDetails;

    private View contactEmail;

    private View contactPhone;

    private View aboutDetails;

    /**
     * version info
     */
    private View versionView;

    /**
     * A single listener instance serves every clickable view and reads this fragment's
     * package-private fields.
     */
    protected View.OnClickListener clickListener = new LeftMenuClickListener(this);

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_left_menu;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement ActionCallback.
        callback = (ActionCallback)activity;
    }

    @Override
    public void initViews(View rootView, Bundle savedInstanceState) {
        Logger.debug("");

        promoImage = findView(R.id.image_login_promo);
        promoImage.setOnClickListener(clickListener);

        homeItem = findView(R.id.container_left_menu_home);
        homeItem.setOnClickListener(clickListener);

        profileHeader = findView(R.id.container_left_menu_user_profile_header);
        profileHeader.setOnClickListener(clickListener);

        paymentItem = findView(R.id.container_left_menu_payment);
        paymentItem.setOnClickListener(clickListener);

        contactHeader = findView(R.id.container_left_menu_contact_header);
        contactHeader.setOnClickListener(clickListener);

        contactContainer = findView(R.id.container_left_menu_contact);

        aboutHeader = findView(R.id.container_left_menu_about_header);
        aboutHeader.setOnClickListener(clickListener);

        versionView = findView(R.id.text_left_menu_about_version);
        versionView.setOnClickListener(clickListener);

        logoutItem = findView(R.id.container_left_menu_logout);
        logoutItem.setOnClickListener(clickListener);

        // contact detail containers, initially hidden
        contactDetails = findView(R.id.container_left_menu_contact_details);
        contactEmail = findView(R.id.container_left_menu_contact_email);
        contactEmail.setVisibility(View.GONE);

        contactPhone = findView(R.id.container_left_menu_contact_phone);
        contactPhone.setVisibility(View.GONE);

        aboutDetails = findView(R.id.container_left_menu_about_details);
        aboutDetails.setVisibility(View.GONE);

        // show or hide payment item depending on fleet param
        BookingConfig fleetParams = FleetManager.getInstance(getActivity()).getFleetParams();
        // A missing fleet config defaults to showing payment. Only an explicit unavailable flag
        // hides and disables the item.
        if (fleetParams == null || fleetParams.isPaymentAvailable()) {
            paymentItem.setVisibility(View.VISIBLE);
            paymentItem.setEnabled(true);
        } else{
            paymentItem.setVisibility(View.GONE);
            paymentItem.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Collapsing hides everything. Expanding needs the fleet config. Without it, contactExpanded
     * stays false and nothing is shown, so the next click tries again.
     */
    final void toggleContactDetails() {

        if (contactExpanded) {
            contactExpanded = false;

            contactDetails.setVisibility(View.GONE);

            contactEmail.setVisibility(View.GONE);
            contactPhone.setVisibility(View.GONE);

        } else {
            // The config is fetched anew on each expand, so the contact values reflect the current
            // fleet data.
            BookingConfig fleetParams = FleetManager.getInstance(getActivity()).getFleetParams();
            if (fleetParams != null) {
                Logger.debug("[LEFT MENU FRAGMENT] Fleet params available");

                contactExpanded = true;

                contactDetails.setVisibility(View.VISIBLE);

                if (fleetParams.hasSupportEmail()) {
                    Logger.debug("[LEFT MENU FRAGMENT] Fleet params has support email");
                    contactEmail.setVisibility(View.VISIBLE);
                    TextView emailValue = (TextView) findView(R.id.link_left_menu_contact_email);
                    emailValue.setText(fleetParams.getSupportEmail());
                    String email = fleetParams.getSupportEmail();
                    emailValue.setVisibility(View.VISIBLE);
                    // The click handler and the label depend on a non-empty email. The value view
                    // is shown whenever the config reports a support email.
                    if (!TextUtils.isEmpty(email)) {
                        // Each expand attaches a new listener, which replaces the one set on an
                        // earlier expand.
                        contactEmail.setOnClickListener(new ContactEmailClickListener(this, email));
                        ((TextView)findView(R.id.label_left_menu_contact_email)).setVisibility(View.VISIBLE);
                    }
                }
                else {
                    contactEmail.setVisibility(View.GONE);
                    // Nothing in this class sets emailAvailable back to true, even if a later
                    // config has an email.
                    emailAvailable = false;
                }

                if (fleetParams.hasSupportPhone()) {
                    Logger.debug("[LEFT MENU FRAGMENT] Fleet params has support phone");
                    contactPhone.setVisibility(View.VISIBLE);
                    TextView phoneValue = (TextView) findView(R.id.link_left_menu_contact_phone);
                    phoneValue.setText(fleetParams.getSupportPhone());
                    phoneValue.setVisibility(View.VISIBLE);
                    String phone = fleetParams.getSupportPhone();
                    // Unlike the email, the phone label below is shown even when the number is
                    // empty. Only the click handler depends on it.
                    if (!TextUtils.isEmpty(phone)) {
                        contactPhone.setOnClickListener(new ContactPhoneClickListener(this, phone));
                    }
                    ((TextView)findView(R.id.label_left_menu_contact_phone)).setVisibility(View.VISIBLE);
                }
                else {
                    contactPhone.setVisibility(View.GONE);
                    // Like emailAvailable, this is never set back to true here.
                    phoneAvailable = false;
                }

                // Both flags start true and only turn false in this method. The contact container
                // therefore hides once each one has been seen missing, even across separate
                // expands. For example, the email may be missing on one expand and the phone on a
                // later one.
                if (!phoneAvailable && !emailAvailable) {
                    contactContainer.setVisibility(View.GONE);
                }

            } else {
                Logger.warn("Fleet data missing, ignoring");
            }
        }
    }

    /**
     * Each expand rebuilds the version text from the version string resource and the current app
     * version, joined by a space.
     */
    final void toggleAboutDetails() {

        if (aboutExpanded) {
            aboutExpanded = false;
            aboutDetails.setVisibility(View.GONE);
        } else {
            aboutExpanded = true;
            ((TextView) findView(R.id.text_left_menu_about_version)).setText(resolveString(R.string.generic_version) + " " + AppUtils.getAppVersion(getActivity()));
            aboutDetails.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flash view for visual click feedback
     *
     * @param viewId
     */
    final void flashView(int viewId) {
        // The clicked view's background must be a TransitionDrawable, or this throws
        // ClassCastException.
        TransitionDrawable drawable = (TransitionDrawable) findView(viewId).getBackground();
        int duration = 50;
        drawable.startTransition(duration);
        // The forward transition takes 50 ms. The reversal is posted at 100 ms, so the highlight
        // holds for about 50 ms before TransitionReverseRunnable fades it back over 100 ms.
        getHandler().postDelayed(new TransitionReverseRunnable(this, drawable), duration * 2);
    }

    /**
     * Trigger test events and errors
     */
    final void triggerTestEvents() {
        Logger.debug("mPromoCntr = " + promoCounter + ", mVersionCntr = " + versionCounter);

        // reset counter if sequence broken
        if (versionCounter > 0 && promoCounter < 5)
            versionCounter = 0;

        // With promo at exactly 5, the fifth version click logs a test event and the tenth throws.
        // Clicks 6 to 9 do nothing. A sixth promo tap matches neither branch. Fewer than five
        // promo taps resets the version count on every version click.
        if (promoCounter == 5 && versionCounter == 5) {
            Answers.getInstance().logEvent("test");
            Toast.makeText(getActivity(), "Test event sent", Toast.LENGTH_SHORT).show();
        } else if (promoCounter == 5 && versionCounter == 10) {
            Toast.makeText(getActivity(), "Intentional crash generated for testing purposes", Toast.LENGTH_LONG).show();
            // The exception is not caught here, so it leaves onClick.
            throw new RuntimeException("Intentional crash for testing crashlytics connection");
        }
    }

}
