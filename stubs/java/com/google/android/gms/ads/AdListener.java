// Stand-in for the Google Mobile Ads SDK: the listener an ad view or interstitial reports to.
// Every method does nothing; the app overrides the ones it needs.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
