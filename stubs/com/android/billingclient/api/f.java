// Stand-in for Google Play Billing's connection listener (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

public interface f {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(h result);
}
