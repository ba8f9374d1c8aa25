// Stand-in for Google Play Billing's result object (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

public final class h {
    private final int code;

    h(int code) {
        this.code = code;
    }

    /** Result code: 0 ok, 1 cancelled, 4 unavailable, 5 bad request, 7 already owned, 8 not owned, -1 disconnected. */
    public int a() {
        return code;
    }

    @Override
    public String toString() {
        return "BillingResult(" + code + ")";
    }
}
