// Stand-in for the ad service's AdSize (not served here; ads are not rebuilt): only the members the app calls.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
}
