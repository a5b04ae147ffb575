// Stand-in for com.qq.e.ads.nativ.NativeExpressAD of the Tencent GDT ad SDK: loadAD answers "no ad"
// through the listener's onNoAD, posted to the main thread as the SDK does.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeExpressAD {
    /** The error code and message the stand-in reports for every load. */
    private static final int NO_AD_CODE = 5004;
    private static final String NO_AD_MESSAGE = "no ad";

    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener listener) {
        this.listener = listener;
    }

    /**
     * Always reports onNoAD and ignores count, unlike the SDK, which requests up to count ads and
     * calls onADLoaded.
     */
    public void loadAD(int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(NO_AD_CODE, NO_AD_MESSAGE));
            }
        });
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError error);

        void onADLoaded(List<NativeExpressADView> ads);
    }
}
