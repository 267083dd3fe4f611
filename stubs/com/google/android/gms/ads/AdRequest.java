// Stand-in for the ad service's AdRequest, which no registry here serves. It fetches no ad.
package com.google.android.gms.ads;

import android.util.Log;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() { }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            Log.i("Ads", "test device " + deviceId);
            return this;
        }

        public AdRequest build() {
            Log.i("Ads", "ad request built");
            return new AdRequest();
        }
    }
}
