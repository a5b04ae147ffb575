// Stand-in for com.bytedance.sdk.openadsdk.TTAdConfig of the Pangle (ByteDance) ad SDK: the init
// settings, built by its Builder; the TTAdSdk stand-in only notes that it was given one.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    private TTAdConfig() {
    }

    public static class Builder {
        /**
         * Each setter here ignores its argument, unlike the Pangle SDK, which records it for init.
         */
        public Builder appId(String appId) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
