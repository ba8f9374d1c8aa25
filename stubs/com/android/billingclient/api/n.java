// Stand-in for Google Play Billing's purchase updates listener (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

import java.util.List;

public interface n {
    void onPurchasesUpdated(h result, List<l> purchases);
}
