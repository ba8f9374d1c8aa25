// Stand-in for Google Play Billing's acknowledge request (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

public final class b_2 {
    private final String token;

    private b_2(String token) {
        this.token = token;
    }

    public static Builder b() {
        return new Builder();
    }

    String token() {
        return token;
    }

    public static final class Builder {
        private String token;

        private Builder() {
        }

        /** Sets the purchase token to acknowledge. */
        public Builder b(String token) {
            this.token = token;
            return this;
        }

        /**
         * Accepts a missing token; Play Billing's builder throws IllegalArgumentException then.
         */
        public b_2 a() {
            return new b_2(token);
        }
    }
}
