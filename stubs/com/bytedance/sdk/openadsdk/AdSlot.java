// Stand-in for com.bytedance.sdk.openadsdk.AdSlot of the Pangle (ByteDance) ad SDK: the description
// of one ad request, built by its Builder. The stand-in loaders answer "no ad" whatever it asks for.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private AdSlot() {
    }

    public static class Builder {
        /**
         * Each setter here ignores its argument, unlike the Pangle SDK, which records it in the
         * slot.
         */
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType loadType) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
