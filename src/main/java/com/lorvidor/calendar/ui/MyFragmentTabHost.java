/*
 * TabHost that shows each tab's fragment in one container and switches tabs by hiding the old
 * fragment and showing or creating the new one. setup must run first, since addTab needs the
 * context and fragment manager it stores. addTab gives each tab an empty placeholder view and
 * records a TabInfo. TabHost's own tab change callback stays with this class, and the caller's
 * listener from setOnTabChangedListener is called after each switch.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * TabHost whose tabs are fragments shown in a container view. Unlike FragmentTabHost it hides and
 * shows the fragments instead of detaching them, so each keeps its views and learns of its
 * visibility through onHiddenChanged. Fragments are tagged with their tab's tag.
 */
public class MyFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        /**
         * Null until the tab is first chosen, unless the fragment manager already held one with
         * the tab's tag.
         */
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    private static final class DummyTabFactory implements TabContentFactory {
        private final Context context;

        DummyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            // TabHost needs a content view for every tab; this empty one takes no room, and the
            // fragment in the container is the real content.
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    private final List<TabInfo> tabs = new ArrayList<>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private OnTabChangeListener onTabChangeListener;
    private TabInfo lastTab;

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        // Only stores the listener, so the one set in setup stays registered with TabHost.
        onTabChangeListener = l;
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(context));
        TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
        // After a restart the fragment manager already holds the tab's fragment: keep it hidden
        // until its tab is chosen.
        info.fragment = fragmentManager.findFragmentByTag(info.tag);
        if (info.fragment != null && !info.fragment.isHidden()) {
            fragmentManager.beginTransaction().hide(info.fragment).commitAllowingStateLoss();
        }
        // The tab must be in the list before TabHost's addTab, which can switch to the very first
        // tab right away and so reach switchTo.
        tabs.add(info);
        addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        switchTo(tabId);
        if (onTabChangeListener != null) {
            onTabChangeListener.onTabChanged(tabId);
        }
    }

    private void switchTo(String tabId) {
        TabInfo newTab = null;
        for (TabInfo info : tabs) {
            // With duplicate tags the last matching tab wins.
            if (info.tag.equals(tabId)) {
                newTab = info;
            }
        }
        // An unknown tag or the tab already shown changes nothing.
        if (newTab == null || newTab == lastTab) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (lastTab != null && lastTab.fragment != null) {
            ft.hide(lastTab.fragment);
        }
        if (newTab.fragment == null) {
            // Created by class name through the manager's FragmentFactory and added under the
            // tab's tag, which is how addTab finds it again after a restart.
            newTab.fragment = fragmentManager.getFragmentFactory()
                    .instantiate(context.getClassLoader(), newTab.clss.getName());
            newTab.fragment.setArguments(newTab.args);
            ft.add(containerId, newTab.fragment, newTab.tag);
        } else {
            ft.show(newTab.fragment);
        }
        lastTab = newTab;
        // Allowing state loss keeps the switch from throwing after the activity has saved its
        // state.
        ft.commitAllowingStateLoss();
    }
}
