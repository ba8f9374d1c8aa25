// Stand-in for Google Play Billing's item details listener (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

import java.util.List;

public interface q {
    void onSkuDetailsResponse(h result, List<o> details);
}
