// Stand-in for the ad service's AdRequest (not served here; ads are not rebuilt): only the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
