/*
 * A fixed set of three main tabs, TQ, WNL and HL in that order. Each pairs a name string resource
 * and an icon drawable with the class of the fragment to show.
 */
package com.lorvidor.calendar.util;

import com.lorvidor.calendar.fragment.NewFirstFragment;
import com.lorvidor.calendar.fragment.NewSecondFragment;
import com.lorvidor.calendar.fragment.NewThirdFragment;
import com.pomelo.weather.R;

public enum MainTab {

    /**
     * The weather tab shows NewThirdFragment. The enum names do not match the fragment names.
     */
    TQ(0, R.string.main_tab_name_tq,R.drawable.main_tq_icon, NewThirdFragment.class),
    WNL(1, R.string.main_tab_name_wnl,R.drawable.main_wnl_icon, NewFirstFragment.class),
    HL(2, R.string.main_tab_name_hl,R.drawable.main_hl_icon, NewSecondFragment.class);

    private Class<?> fragmentClass;
    private int nameRes;
    private int iconRes;

    MainTab(int indexRes, int nameRes, int iconRes, Class<?> clz) {
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.fragmentClass = clz;
    }

    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getNameRes() {
        return nameRes;
    }

    /**
     * Changes the fragment class on a shared enum constant, so the change affects every later
     * reader of that tab in the process.
     */
    public void setFragmentClass(Class<?> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }
}
