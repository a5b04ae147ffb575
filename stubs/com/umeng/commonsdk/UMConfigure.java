// Stand-in for com.umeng.commonsdk.UMConfigure of the Umeng analytics SDK: takes the pre-init call
// and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    private UMConfigure() {
    }

    /**
     * Empty here; the SDK stores these settings.
     */
    public static void preInit(Context context, String appKey, String channel) {
    }
}
