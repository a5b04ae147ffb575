/*
 * Serves one NewWeatherFragment page per city in a pager, built from the list last passed to
 * setCities. Fragments are recorded by position through weak references, so setSelectedPosition
 * can ask the fragment at the chosen index to refresh while it is still in memory, without the
 * record keeping it alive. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged
 * from setCities makes the pager rebuild its pages for the new list.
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

public class NewWeatherPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<CityInfo> cities = new ArrayList<>();

    private int selectedPosition;

    // Sparse array to keep track of registered fragments in memory
    private final SparseArray<WeakReference<Fragment>> fragments = new SparseArray<>();

    public NewWeatherPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @Override
    protected String getItemKey(int position) {
        // The base class receives the city's postId as the key for the page at this index.
        return cities.get(position).getPostId();
    }

    @NonNull
    @Override
    public Fragment getItem(int i) {
        return NewWeatherFragment.newInstance(cities.get(i));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        WeakReference<Fragment> preRef = fragments.get(position);
        if(preRef != null) {
            // The older reference at this index is cleared before the new one replaces it, so
            // lookups only reach the newest fragment.
            preRef.clear();
        }
        fragments.put(position, new WeakReference<>(createdFragment));
        return createdFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        WeakReference<Fragment> ref = fragments.get(position);

        // The entry stays in the array but now yields null, so setSelectedPosition skips
        // refreshing this page.
        if (ref != null) {
            ref.clear();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return cities.get(position).getName();
    }

    public void setCities(List<CityInfo> cities) {
        synchronized (this.cities) {
            this.cities.clear();
            this.cities.addAll(cities);
            // The final list is refilled in place while its lock is held. Elements are added from
            // the caller's list, so later changes to that list do not reach the adapter.
            notifyDataSetChanged();
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // The position is stored even when it is out of range. In that case only the refresh is
        // skipped.
        if(this.selectedPosition < 0 || this.selectedPosition >= getCount()) {
            return;
        }

        WeakReference<Fragment> ref = fragments.get(this.selectedPosition);

        if (ref != null && ref.get() != null) {
            ((NewWeatherFragment) ref.get()).onRefreshHook();
        }
    }
}
