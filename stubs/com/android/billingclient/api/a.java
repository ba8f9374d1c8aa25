// Stand-in for Google Play Billing's account identifiers of a purchase (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

public final class a {
    private final String extra1;
    private final String extra2;

    a(String extra1, String extra2) {
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    /** First extra given to the purchase flow, or null. */
    public String a() {
        return extra1;
    }

    /** Second extra given to the purchase flow, or null. */
    public String b() {
        return extra2;
    }
}
