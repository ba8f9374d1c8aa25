// Stand-in for Google Play Billing's consume listener (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

public interface j {
    void onConsumeResponse(h result, String token);
}
