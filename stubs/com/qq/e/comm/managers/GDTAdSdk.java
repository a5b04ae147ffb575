// Stand-in for com.qq.e.comm.managers.GDTAdSdk of the Tencent GDT ad SDK: takes the init call and
// starts nothing.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {
    private GDTAdSdk() {
    }

    /**
     * Does nothing here, unlike the SDK, which initializes itself.
     */
    public static void initWithoutStart(Context context, String appId) {
    }
}
