// Stand-in for com.bytedance.sdk.openadsdk.TTAdLoadType of the Pangle (ByteDance) ad SDK.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    PRELOAD
}
