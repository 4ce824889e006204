/*
 * Routes clicks from the navigation drawer to the owning fragment. Most items first flash their
 * background. They then ask the activity callback to show a screen, toggle an expandable section,
 * or log out. Clicks on the promo image and the version text only advance the counters that the
 * fragment's test-event check reads.
 */
package com.dorsavia.passenger.ui;

import android.view.View;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.MainActivity;
import com.dorsavia.passenger.manager.UserAccountManager;

import utilslib.Logger;

class LeftMenuClickListener implements View.OnClickListener {

    final LeftMenuFragment owner;

    LeftMenuClickListener(LeftMenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        // Every other clicked view is flashed, so its background must be a TransitionDrawable, or
        // flashView throws ClassCastException.
        if (viewId != R.id.image_login_promo && viewId != R.id.text_left_menu_about_version) {
            owner.flashView(viewId);
        }

        switch (viewId) {

            // test rigs
            case R.id.image_login_promo:
                owner.promoCounter++;
                break;
            case R.id.text_left_menu_about_version:
                owner.versionCounter++;
                // The sequence is checked only on version clicks. So the promo taps must come
                // first, and the events fire on the matching version tap.
                owner.triggerTestEvents();
                break;

            case R.id.container_left_menu_home:
                owner.callback.onAction(MainActivity.ACTION.SHOW_MAIN_VIEW, null);
                break;

            case R.id.container_left_menu_user_profile_header:
                owner.callback.onAction(MainActivity.ACTION.SHOW_USER_PROFILE, null);
                break;

            case R.id.container_left_menu_payment:
                owner.callback.onAction(MainActivity.ACTION.SHOW_PAYMENT, null);
                break;

            case R.id.container_left_menu_contact_header:
                owner.toggleContactDetails();
                break;

            case R.id.container_left_menu_about_header:
                owner.toggleAboutDetails();
                break;

            case R.id.container_left_menu_logout:
                UserAccountManager.getInstance(owner.getActivity()).logout(false);
                break;

            default:
                // Views not listed in this switch still get the flash above before reaching this
                // warning.
                Logger.warn("unhandled click");
                break;
        }
    }

}
