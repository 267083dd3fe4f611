// Stand-in for the ad service's InterstitialAd, which no registry here serves. It shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public InterstitialAd(Context context) {
        Log.i("Ads", "interstitial made");
    }

    public void setAdUnitId(String adUnitId) {
        Log.i("Ads", "interstitial unit " + adUnitId);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial load");
    }

    public void show() {
        Log.i("Ads", "interstitial show");
    }
}
