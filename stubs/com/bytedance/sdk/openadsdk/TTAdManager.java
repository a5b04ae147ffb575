// Stand-in for com.bytedance.sdk.openadsdk.TTAdManager of the Pangle (ByteDance) ad SDK: creates
// the TTAdNative loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
