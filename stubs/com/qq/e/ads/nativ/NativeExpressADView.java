// Stand-in for com.qq.e.ads.nativ.NativeExpressADView of the Tencent GDT ad SDK: a loaded native
// express ad as a plain view. The NativeExpressAD stand-in never delivers one.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
    NativeExpressADView(Context context) {
        super(context);
    }

    /**
     * Empty here, unlike the SDK, which renders the ad.
     */
    public void render() {
    }
}
