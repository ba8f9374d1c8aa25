// Stand-in for Google Play Billing's purchase flow request (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

public final class g {
    private final o details;
    private final String extra1;
    private final String extra2;

    private g(o details, String extra1, String extra2) {
        this.details = details;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    public static a b() {
        return new a();
    }

    o details() {
        return details;
    }

    String extra1() {
        return extra1;
    }

    String extra2() {
        return extra2;
    }

    public static final class a {
        private o details;
        private String extra1;
        private String extra2;

        private a() {
        }

        /** Sets the item to buy. */
        public a d(o details) {
            this.details = details;
            return this;
        }

        /** Sets the first extra, returned with the purchase. */
        public a b(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        /** Sets the second extra, returned with the purchase. */
        public a c(String extra2) {
            this.extra2 = extra2;
            return this;
        }

        public g a() {
            return new g(details, extra1, extra2);
        }
    }
}
