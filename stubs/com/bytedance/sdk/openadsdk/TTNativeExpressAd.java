// Stand-in for com.bytedance.sdk.openadsdk.TTNativeExpressAd of the Pangle (ByteDance) ad SDK: a
// loaded express ad. The stand-in loads never deliver one.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

public interface TTNativeExpressAd {
    View getExpressAdView();

    void render();

    void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback);

    void setExpressInteractionListener(ExpressAdInteractionListener listener);

    interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
