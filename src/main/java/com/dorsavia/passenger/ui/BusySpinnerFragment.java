/*
 * Shows a busy indicator. When the fragment resumes, the spinner image rotates endlessly about its
 * centre. If a positive delay was set through newInstance or setDelay before onResume, the badge
 * container also fades in so that its 250 ms fade ends at about that delay. onResume uses the
 * views that initViews looked up.
 */
package com.dorsavia.passenger.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.dorsavia.android.passenger.R;

/**
 * Spinning busy indicator
 */
public class BusySpinnerFragment extends BaseFragment {

    ImageView spinnerImage;

    View badgeContainer;

    /**
     * Delay in milliseconds, since it feeds setStartOffset. Zero or a negative value leaves the
     * badge without a fade-in.
     */
    private int delay = 0;

    public static BusySpinnerFragment newInstance(int delay) {
        BusySpinnerFragment fragment = new BusySpinnerFragment();
        fragment.setDelay(delay);
        return fragment;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_busy_spinner;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        spinnerImage = (ImageView) view.findViewById(R.id.image_busy_spinner);
        badgeContainer = view.findViewById(R.id.container_busy_spinner_badge);
    }

    @Override
    public void onResume() {
        super.onResume();

        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        // One full turn takes 3000 ms. The linear interpolator keeps the speed constant across
        // repeats, so there is no visible pause at each restart.
        anim.setDuration(3000);

        spinnerImage.setAnimation(anim);
        spinnerImage.startAnimation(anim);

        if (delay > 0) {

            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            // Starts the fade 250 ms early so that it finishes at the delay. A delay of 1000 gives
            // an offset of 750, ending at 1000. A delay of 100 gives an offset of 0, ending at
            // 250.
            alphaAnimation.setStartOffset(delay > 250 ? delay - 250 : 0);
            alphaAnimation.setDuration(250);

            badgeContainer.setAnimation(alphaAnimation);
            badgeContainer.startAnimation(alphaAnimation);
        }
    }

}
