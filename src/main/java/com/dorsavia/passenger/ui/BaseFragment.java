/*
 * Gives fragments a shared view setup. onCreateView inflates the subclass's layout without
 * attaching it, passes the root to initViews and keeps it for findView. resolveString reads texts
 * through AppController's localized lookup rather than the fragment's own resources.
 */
package com.dorsavia.passenger.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorsavia.passenger.AppController;

/**
 * Base of the fragments: inflates getLayoutId() and hands the view to initViews.
 */
public abstract class BaseFragment extends Fragment {

    private final Handler handler = new Handler();

    private View rootView;

    protected abstract int getLayoutId();

    protected abstract void initViews(View view, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews(rootView, savedInstanceState);
        return rootView;
    }

    /**
     * Uses the root kept by onCreateView, so a call made before that throws NullPointerException.
     */
    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    protected Handler getHandler() {
        return handler;
    }

    protected String resolveString(int resId) {
        return AppController.getInstance().getLocalizedString(resId);
    }
}
