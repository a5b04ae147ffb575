// Stand-in for com.bytedance.sdk.openadsdk.TTAdNative of the Pangle (ByteDance) ad SDK: every load
// answers "no ad" through the listener's onError, posted to the main thread as the SDK does.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class TTAdNative {
    /** The error code and message the stand-in reports for every load. */
    private static final int NO_AD_CODE = 20001;
    private static final String NO_AD_MESSAGE = "no ad";

    TTAdNative() {
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    /**
     * Each load here only calls onError with a fixed code and never calls a load callback, unlike
     * the Pangle SDK, which requests ads for the slot.
     */
    public void loadFullScreenVideoAd(AdSlot adSlot, final FullScreenVideoAdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
            }
        });
    }

    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        answerNoAd(listener);
    }

    public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        answerNoAd(listener);
    }

    private static void answerNoAd(final NativeExpressAdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
