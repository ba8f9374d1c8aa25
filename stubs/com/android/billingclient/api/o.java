// Stand-in for Google Play Billing's item details (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

public final class o {
    private final String id;
    private final String type;
    private final String name;
    private final String description;
    private final String price;

    o(String id, String type, String name, String description, String price) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = price;
    }

    /** Description. */
    public String a() {
        return description;
    }

    /** Price text. */
    public String c() {
        return price;
    }

    /** Product id. */
    public String d() {
        return id;
    }

    /** Name. */
    public String e() {
        return name;
    }

    /** Product type: "inapp" or "subs". */
    public String f() {
        return type;
    }
}
