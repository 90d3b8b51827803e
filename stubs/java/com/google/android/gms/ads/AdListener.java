// Stand-in for the Google Mobile Ads AdListener: play-services-ads is not served here and there is
// no ad server, so only the callbacks the app overrides exist.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
