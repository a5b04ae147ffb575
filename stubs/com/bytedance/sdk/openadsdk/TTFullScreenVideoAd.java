// Stand-in for com.bytedance.sdk.openadsdk.TTFullScreenVideoAd of the Pangle (ByteDance) ad SDK: a
// loaded full-screen video. The stand-in loads never deliver one.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTFullScreenVideoAd {
    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);

    void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String scenesName);

    interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
