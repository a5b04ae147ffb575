/*
 * Feeds a pager from a city list given through setCities. Each page is created with
 * NewWeatherFragment.newInstance for the city at its index and titled with the city's name.
 * instantiateItem records each created fragment by position, clearing any older reference, and
 * destroyItem clears the reference again. setSelectedPosition uses that record to call
 * onRefreshHook on the chosen page. Because getItemPosition always answers POSITION_NONE, every
 * setCities call leads the pager to drop and rebuild all pages for the new list.
 */
package com.lorvidor.calendar.util;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorvidor.calendar.fragment.NewWeatherFragment;
import com.lorvidor.calendar.model.CityInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One NewWeatherFragment page per city. Pages are tracked through weak references so one can be
 * refreshed without being kept alive.
 */
public class WeatherPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<CityInfo> cities = new ArrayList<>();

    @Override
    protected String getItemKey(int position) {
        // The base class receives the city's postId as the key of the page at this index.
        return cities.get(position).getPostId();
    }

    private int selectedPosition;

    // Sparse array to keep track of registered fragments in memory
    private final SparseArray<WeakReference<Fragment>> fragments = new SparseArray<>();

    public WeatherPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    public int getSelectedPosition() {
        // Returns the last value passed to setSelectedPosition, even one outside the page range.
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Out-of-range positions are stored but trigger no refresh. This includes every position
        // while the list is empty.
        if(this.selectedPosition < 0 || this.selectedPosition >= getCount()) {
            return;
        }

        WeakReference<Fragment> ref = fragments.get(this.selectedPosition);

        // Only a fragment still in memory is refreshed. The cast relies on every page being a
        // NewWeatherFragment, as getItem creates.
        if (ref != null && ref.get() != null) {
            ((NewWeatherFragment) ref.get()).onRefreshHook();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        WeakReference<Fragment> ref = fragments.get(position);

        // Clearing leaves the array entry in place, so a later setSelectedPosition for this index
        // finds a null referent and skips the refresh.
        if (ref != null) {
            ref.clear();
        }
    }

    public void setCities(List<CityInfo> cities) {
        synchronized (this.cities) {
            this.cities.clear();
            // The field is final, so the list is refilled in place. The elements are added from
            // the caller's list, so later changes to that list do not affect the pages.
            this.cities.addAll(cities);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int i) {
        return NewWeatherFragment.newInstance(cities.get(i));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return cities.get(position).getName();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        WeakReference<Fragment> preRef = fragments.get(position);
        if(preRef != null) {
            // The older reference at this index is cleared so that only the fragment just returned
            // is reachable through the array.
            preRef.clear();
        }
        fragments.put(position, new WeakReference<>(createdFragment));
        return createdFragment;
    }
}
