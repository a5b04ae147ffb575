// Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK: takes the page and
// session calls and sends nothing.
package com.umeng.analytics;

import android.content.Context;

/**
 * All methods are empty here; the SDK records and uploads them.
 */
public final class MobclickAgent {
    private MobclickAgent() {
    }

    public enum PageMode {
        LEGACY_MANUAL
    }

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }
}
