/*
 * Turns the tab host's showing and hiding into one visibility callback for the tab fragments.
 * Subclasses supply createView, which sets rootView, and initViews, which runs right after it in
 * onViewCreated, so findView works inside initViews. The host hides fragments instead of removing
 * them, so onResume alone doesn't mean the fragment is visible. Each of the two entry points
 * checks the other condition before it dispatches.
 */
package com.lorvidor.calendar.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the tab fragments. The tab host (MyFragmentTabHost) shows and hides the tab fragments, so
 * a fragment is visible while it is resumed and not hidden: onResume and onHiddenChanged both lead
 * to {@link #onFragmentVisible()}, and the first time also to {@link #onFirstVisible()} and
 * {@link #loadAd()}.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach, so it is null before attach.
     */
    protected FragmentActivity activity;
    protected View rootView;
    /**
     * Cleared on the first dispatch and never set again. The once-only hooks therefore don't run
     * again when the view is recreated on the same instance.
     */
    private boolean firstVisible = true;

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract void initViews();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = createView(inflater, container);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment is resumed along with its activity, so resume alone would fire the
        // callback for a tab that isn't shown.
        if (!isHidden()) {
            dispatchVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When a tab is shown while the fragment isn't resumed, onResume does the dispatch later.
        if (!hidden && isResumed()) {
            dispatchVisible();
        }
    }

    private void dispatchVisible() {
        // The order is the status bar, then the one-time hooks, then the per-show hook, so a
        // subclass's onFragmentVisible runs after onFirstVisible.
        initImmersionBar();
        if (firstVisible) {
            firstVisible = false;
            onFirstVisible();
            loadAd();
        }
        onFragmentVisible();
    }

    /** Styles the status bar for this tab; called each time the fragment shows. */
    public void initImmersionBar() {
    }

    /** Called each time the fragment becomes visible in the tab host. */
    public void onFragmentVisible() {
    }

    /** Called once, the first time the fragment becomes visible. */
    protected void onFirstVisible() {
    }

    /** Loads the fragment's ad slot, once, when it first shows. */
    public void loadAd() {
    }

    /** A date (month zero-based) chosen elsewhere in the app, e.g. MainActivity's Today button. */
    public void onDateSelected(int year, int month, int day) {
    }

    protected <T extends View> T findView(int id) {
        // Works only after createView has set rootView; before that, the call throws a
        // NullPointerException.
        return rootView.findViewById(id);
    }
}
