// Stand-in for the Google Mobile Ads SDK: an ad size (width and height in dp).
// SMART_BANNER means "full width, height chosen by the SDK".
package com.google.android.gms.ads;

public final class AdSize {

    private static final int FULL_WIDTH = -1;
    private static final int AUTO_HEIGHT = -2;

    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
