// Stand-in for Google Mobile Ads' AdSize (Play services ads, not on Maven Central).
package com.google.android.gms.ads;

public class AdSize {
    /** 320x100 dp. */
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
