// Stand-in for Google Play Billing's owned purchases listener (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

import java.util.List;

public interface m {
    void onQueryPurchasesResponse(h result, List<l> purchases);
}
