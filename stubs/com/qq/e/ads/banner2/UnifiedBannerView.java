// Stand-in for com.qq.e.ads.banner2.UnifiedBannerView of the Tencent GDT ad SDK: a plain empty
// view whose loadAD answers "no ad" through onNoAD, posted to the main thread as the SDK does,
// unless destroy has been called by then.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    /** The error code and message the stand-in reports for every load. */
    private static final int NO_AD_CODE = 5004;
    private static final String NO_AD_MESSAGE = "no ad";

    private final UnifiedBannerADListener listener;
    private boolean destroyed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    /**
     * Always reports onNoAD here, unlike the SDK, which fetches a banner and calls onADReceive on
     * success.
     */
    public void loadAD() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    listener.onNoAD(new AdError(NO_AD_CODE, NO_AD_MESSAGE));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
