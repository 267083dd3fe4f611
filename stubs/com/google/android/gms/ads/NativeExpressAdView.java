// Stand-in for the ad service's NativeExpressAdView, which no registry here serves: an empty
// view, no taller than nothing, that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class NativeExpressAdView extends View {

    public NativeExpressAdView(Context context) {
        super(context);
        Log.i("Ads", "banner view made");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void setAdSize(AdSize adSize) {
        Log.i("Ads", "banner size set");
    }

    public void setAdUnitId(String adUnitId) {
        Log.i("Ads", "banner unit " + adUnitId);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner load");
    }
}
