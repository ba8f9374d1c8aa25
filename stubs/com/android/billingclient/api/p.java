// Stand-in for Google Play Billing's item details request (minified names as SnwPurchase calls them).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class p {
    private final List<String> ids;
    private final String type;

    private p(List<String> ids, String type) {
        this.ids = ids;
        this.type = type;
    }

    public static Builder c() {
        return new Builder();
    }

    List<String> ids() {
        return ids;
    }

    String type() {
        return type;
    }

    public static final class Builder {
        private List<String> ids;
        private String type;

        private Builder() {
        }

        /** Sets the product ids asked for. */
        public Builder b(List<String> ids) {
            this.ids = ids == null ? null : new ArrayList<>(ids);
            return this;
        }

        /** Sets the product type: "inapp" or "subs". */
        public Builder c(String type) {
            this.type = type;
            return this;
        }

        public p a() {
            return new p(ids, type);
        }
    }
}
