// Stand-in for Google Play Billing's acknowledge listener (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

public interface c_2 {
    void onAcknowledgePurchaseResponse(h result);
}
