/*
 * Gives dialog fragments a shared setup. onAttach keeps the hosting activity as a BaseActivity.
 * onCreateView inflates the subclass's layout, removes the dialog title, applies the touch-outside
 * and full-width choices from the overridable hooks, and then calls initViews with the new root.
 * findView searches that root, so it works only after onCreateView has run.
 */
package com.dorsavia.passenger.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dorsavia.passenger.BaseActivity;

/**
 * Base of the dialog fragments: a title-less dialog of getLayoutId(), hosted by a BaseActivity.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Created with the fragment and bound to the looper of the thread that builds it; getHandler
     * returns it so subclasses can post delayed work.
     */
    private final Handler handler = new Handler();

    private View rootView;

    /** the screen showing this dialog */
    BaseActivity host;

    protected abstract int getLayoutId();

    protected boolean isCancelableByTouch() {
        return true;
    }

    protected boolean matchesParentWidth() {
        return false;
    }

    protected void initViews(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if any other kind of activity hosts the dialog.
        host = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(isCancelableByTouch());
        if (matchesParentWidth()) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        initViews(rootView, savedInstanceState);
        return rootView;
    }

    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    protected Handler getHandler() {
        return handler;
    }
}
