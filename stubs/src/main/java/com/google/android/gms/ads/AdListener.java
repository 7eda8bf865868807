// Stand-in for Google Mobile Ads (not served by the registries here): the callbacks the app
// overrides. The stand-in never calls them, since no ad is ever loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
