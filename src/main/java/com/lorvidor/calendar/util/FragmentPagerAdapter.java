package com.lorvidor.calendar.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager adapter of fragment pages. Each page's fragment is tagged with the key getItemKey(position), so
 * when the list changes a position gets back the fragment of its own key (its city), not the one
 * that stood there before. Pages leaving the pager are detached and kept. The current page is told
 * it is visible through setUserVisibleHint(true), the others get false.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public FragmentPagerAdapter(@NonNull FragmentManager fm) {
        fragmentManager = fm;
    }

    /** A new fragment for the page at position. */
    @NonNull
    public abstract Fragment getItem(int position);

    /** The key of the page at position; the same key gives the same fragment. */
    protected abstract String getItemKey(int position);

    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String tag = "android:switcher:" + container.getId() + ":" + getItemKey(position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
        if (object == primaryItem) {
            primaryItem = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primaryItem = fragment;
        }
    }

    /**
     * Commits on the next main-loop turn: the host calls setCities from its onResume, while the
     * fragment manager that owns the pages is still dispatching, where a synchronous commit throws.
     */
    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }
}
