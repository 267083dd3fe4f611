// Stand-in for the ad service's InterstitialAd, which no registry here serves. It shows no ad: a
// load completes on the main looper's next turn, and show() logs only when a load has completed
// since the last load was asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
        Log.i("Ads", "interstitial made");
    }

    public void setAdUnitId(String adUnitId) {
        Log.i("Ads", "interstitial unit " + adUnitId);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial load");
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public void show() {
        Log.i("Ads", loaded ? "interstitial show" : "interstitial not loaded");
    }
}
