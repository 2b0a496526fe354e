// Stand-in for the Google Play services class com.google.android.gms.ads.AdSize, written for this
// app's calls: banner sizes in dp, SMART_BANNER being full width and 50 dp high here.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50, "smart_banner");

    private final int width;
    private final int height;
    private final String name;

    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /** Width in dp, -1 for the full width of the parent. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return name;
    }
}
