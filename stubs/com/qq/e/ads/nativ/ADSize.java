// Stand-in for com.qq.e.ads.nativ.ADSize of the Tencent GDT ad SDK: the requested ad size in dp.
package com.qq.e.ads.nativ;

public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    /**
     * Discards width and height in this stub, unlike the SDK, which keeps them.
     */
    public ADSize(int width, int height) {
    }
}
