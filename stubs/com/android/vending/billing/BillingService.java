// Stand-in for the app store's in-app billing service, which can't be had here. It reaches no
// store and always answers that an item is not owned (unpaid).
package com.android.vending.billing;

import android.content.Context;

public class BillingService {

    public BillingService(Context context, String base64PublicKey) { }

    public boolean isOwned(String sku) {
        return false;
    }
}
