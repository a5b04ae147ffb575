// Stand-in for com.bytedance.sdk.openadsdk.TTAdDislike of the Pangle (ByteDance) ad SDK: the
// "not interested" callback of a shown ad.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
