// Stand-in for com.bytedance.sdk.openadsdk.TTAdConstant of the Pangle (ByteDance) ad SDK.
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
