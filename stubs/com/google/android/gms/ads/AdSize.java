// Stand-in for the ad service's AdSize, which no registry here serves.
package com.google.android.gms.ads;

import android.util.Log;

public class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public AdSize(int width, int height) {
        Log.i("Ads", "ad size " + width + " x " + height);
    }
}
