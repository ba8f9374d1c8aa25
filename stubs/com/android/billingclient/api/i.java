// Stand-in for Google Play Billing's consume request (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

public final class i {
    private final String token;

    private i(String token) {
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

        /** Sets the purchase token to consume. */
        public Builder b(String token) {
            this.token = token;
            return this;
        }

        public i a() {
            return new i(token);
        }
    }
}
