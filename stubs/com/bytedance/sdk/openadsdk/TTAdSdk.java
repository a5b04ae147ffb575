// Stand-in for the Pangle (ByteDance) ad SDK entry point com.bytedance.sdk.openadsdk.TTAdSdk.
// It keeps the configuration it is given and hands out an ad manager whose loads all answer "no ad".
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static TTAdConfig config;
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    /**
     * Only keeps the config in this stub, while the Pangle SDK also starts itself with it.
     */
    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    /** True once init has been called, as the real SDK reports after a successful start. */
    public static boolean isSdkReady() {
        return config != null;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
