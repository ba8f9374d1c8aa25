// Stand-in for Google Play Billing's purchase record (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class l {
    private final String type;
    private final String productId;
    private final String token;
    private final int state;
    private final a account;
    private boolean acknowledged;

    l(String type, String productId, String token, int state, String extra1, String extra2) {
        this.type = type;
        this.productId = productId;
        this.token = token;
        this.state = state;
        this.account = (extra1 == null && extra2 == null) ? null : new a(extra1, extra2);
    }

    /** Account identifiers (the flow's extras), or null when none were given. */
    public a a() {
        return account;
    }

    /** Purchase state: 1 purchased, 2 pending. */
    public int c() {
        return state;
    }

    /** Purchase token. */
    public String d() {
        return token;
    }

    /** Product ids of this purchase. */
    public List<String> f() {
        return Collections.singletonList(productId);
    }

    /** Whether the purchase was acknowledged. */
    public synchronized boolean g() {
        return acknowledged;
    }

    synchronized void markAcknowledged() {
        acknowledged = true;
    }

    String type() {
        return type;
    }

    String productId() {
        return productId;
    }
}
