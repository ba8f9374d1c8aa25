// Stand-in for Google Play Billing's client (minified names as SnwPurchase calls them); answers unpaid.
// It connects, gives details for the ids asked, owns nothing, and every purchase flow ends as
// cancelled by the user. Only the static testOnly* hooks, called by tests, record owned purchases
// or make a flow pay. Every answer is given at once, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class d_2 {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final String DEFAULT_PRICE = "100";

    // Process-wide store, shared by every client, as the Play Store app would be.
    private static final Object LOCK = new Object();
    private static final List<l> owned = new ArrayList<>();
    private static final Map<String, String[]> items = new HashMap<>();
    private static final List<d_2> connected = new ArrayList<>();
    private static int connectCode = OK;
    private static Integer nextFlowCode;
    private static int nextFlowPayState;

    private final n purchasesListener;
    private boolean ready;
    private f connectionListener;

    private d_2(n purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder f(Context context) {
        return new Builder(context);
    }

    /** Connects; the outcome goes to listener.onBillingSetupFinished. */
    public void i(f listener) {
        int code;
        synchronized (LOCK) {
            code = connectCode;
            ready = code == OK;
            connectionListener = ready ? listener : null;
            connected.remove(this);
            if (ready) {
                connected.add(this);
            }
        }
        listener.onBillingSetupFinished(new h(code));
    }

    /** Whether the client is connected. */
    public boolean d() {
        synchronized (LOCK) {
            return ready;
        }
    }

    /** Ends the connection. */
    public void c() {
        synchronized (LOCK) {
            ready = false;
            connectionListener = null;
            connected.remove(this);
        }
    }

    /** Acknowledges an owned purchase. */
    public void a(b_2 params, c_2 listener) {
        int code;
        synchronized (LOCK) {
            if (!ready) {
                code = SERVICE_DISCONNECTED;
            } else if (isEmpty(params.token())) {
                code = DEVELOPER_ERROR;
            } else {
                l purchase = findByToken(params.token());
                if (purchase == null) {
                    code = ITEM_NOT_OWNED;
                } else {
                    purchase.markAcknowledged();
                    code = OK;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(new h(code));
    }

    /** Consumes an owned purchase, which removes it. */
    public void b(i params, j listener) {
        String token = params.token();
        int code;
        synchronized (LOCK) {
            if (!ready) {
                code = SERVICE_DISCONNECTED;
            } else if (isEmpty(token)) {
                code = DEVELOPER_ERROR;
            } else {
                l purchase = findByToken(token);
                if (purchase == null) {
                    code = ITEM_NOT_OWNED;
                } else {
                    owned.remove(purchase);
                    code = OK;
                }
            }
        }
        listener.onConsumeResponse(new h(code), token);
    }

    /** Gives details for each product id asked. */
    public void h(p params, q listener) {
        int code;
        List<o> details = null;
        synchronized (LOCK) {
            if (!ready) {
                code = SERVICE_DISCONNECTED;
            } else if (params.ids() == null || isEmpty(params.type())) {
                code = DEVELOPER_ERROR;
            } else {
                code = OK;
                details = new ArrayList<>();
                for (String id : params.ids()) {
                    details.add(detailsFor(id, params.type()));
                }
            }
        }
        listener.onSkuDetailsResponse(new h(code), details);
    }

    /**
     * Runs a purchase flow. The returned result says whether the flow started; its outcome goes to
     * the purchases listener given to the builder.
     */
    public h e(Activity activity, g params) {
        int code;
        List<l> purchases = null;
        synchronized (LOCK) {
            Integer forcedCode = nextFlowCode;
            int payState = nextFlowPayState;
            if (!ready) {
                code = SERVICE_DISCONNECTED;
            } else if (activity == null || params == null || params.details() == null) {
                code = DEVELOPER_ERROR;
            } else {
                nextFlowCode = null;
                nextFlowPayState = 0;
                o item = params.details();
                if (forcedCode != null) {
                    code = forcedCode;
                } else if (findOwned(item.f(), item.d()) != null) {
                    code = ITEM_ALREADY_OWNED;
                } else if (payState != 0) {
                    l purchase = new l(item.f(), item.d(), newToken(), payState,
                            params.extra1(), params.extra2());
                    owned.add(purchase);
                    purchases = new ArrayList<>();
                    purchases.add(purchase);
                    code = OK;
                } else {
                    code = USER_CANCELED;
                }
            }
        }
        purchasesListener.onPurchasesUpdated(new h(code), purchases);
        return new h(code == SERVICE_DISCONNECTED || code == DEVELOPER_ERROR ? code : OK);
    }

    /** Gives the owned purchases of a type ("inapp" or "subs"); the list is empty on errors. */
    public void g(String type, m listener) {
        int code;
        List<l> purchases = new ArrayList<>();
        synchronized (LOCK) {
            if (!ready) {
                code = SERVICE_DISCONNECTED;
            } else if (isEmpty(type)) {
                code = DEVELOPER_ERROR;
            } else {
                code = OK;
                for (l purchase : owned) {
                    if (type.equals(purchase.type())) {
                        purchases.add(purchase);
                    }
                }
            }
        }
        listener.onQueryPurchasesResponse(new h(code), purchases);
    }

    // ---- Test-only hooks: nothing in the app calls these. ----

    /** Test only: forgets all owned purchases, items and pending settings; drops live clients. */
    public static void testOnlyReset() {
        synchronized (LOCK) {
            owned.clear();
            items.clear();
            connected.clear();
            connectCode = OK;
            nextFlowCode = null;
            nextFlowPayState = 0;
        }
    }

    /** Test only: records an owned, unacknowledged "inapp" purchase (state 1 paid, 2 pending). */
    public static void testOnlyAddOwnedPurchase(String productId, String token, int state, String extra1) {
        testOnlyAddOwnedPurchase("inapp", productId, token, state, extra1, null);
    }

    /** Test only: records an owned, unacknowledged purchase of the given type. */
    public static void testOnlyAddOwnedPurchase(String type, String productId, String token, int state,
            String extra1, String extra2) {
        synchronized (LOCK) {
            owned.add(new l(type, productId, token, state, extra1, extra2));
        }
    }

    /**
     * Test only: the next purchase flow pays. It records a purchase in the given state (1 paid,
     * 2 pending) with a fresh token and reports code 0 with it.
     */
    public static void testOnlyPayNextFlow(int state) {
        synchronized (LOCK) {
            nextFlowCode = null;
            nextFlowPayState = state;
        }
    }

    /** Test only: the next purchase flow reports this code with a null list and records nothing. */
    public static void testOnlyNextFlowResult(int code) {
        synchronized (LOCK) {
            nextFlowCode = code;
            nextFlowPayState = 0;
        }
    }

    /** Test only: later connection attempts answer this code (0 restores success). */
    public static void testOnlySetConnectResult(int code) {
        synchronized (LOCK) {
            connectCode = code;
        }
    }

    /** Test only: drops every connected client, calling its onBillingServiceDisconnected. */
    public static void testOnlyDisconnect() {
        List<f> listeners = new ArrayList<>();
        synchronized (LOCK) {
            for (d_2 client : connected) {
                client.ready = false;
                listeners.add(client.connectionListener);
                client.connectionListener = null;
            }
            connected.clear();
        }
        for (f listener : listeners) {
            listener.onBillingServiceDisconnected();
        }
    }

    /** Test only: sets the details given for a product id (price is the price text as given). */
    public static void testOnlySetItem(String productId, String name, String description, String price) {
        synchronized (LOCK) {
            items.put(productId, new String[] {name, description, price});
        }
    }

    // ---- Internals (called with LOCK held). ----

    private static o detailsFor(String id, String type) {
        String[] item = items.get(id);
        if (item == null) {
            return new o(id, type, id, id, DEFAULT_PRICE);
        }
        return new o(id, type, item[0], item[1], item[2]);
    }

    private static l findByToken(String token) {
        for (l purchase : owned) {
            if (token.equals(purchase.d())) {
                return purchase;
            }
        }
        return null;
    }

    private static l findOwned(String type, String productId) {
        for (l purchase : owned) {
            if (type.equals(purchase.type()) && productId.equals(purchase.productId())) {
                return purchase;
            }
        }
        return null;
    }

    private static String newToken() {
        return "token-" + UUID.randomUUID();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static final class Builder {
        private final Context context;
        private n listener;
        private boolean pendingEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        /** Sets the listener for purchase flow outcomes. */
        public Builder c(n listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases. */
        public Builder b() {
            pendingEnabled = true;
            return this;
        }

        public d_2 a() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingEnabled) {
                throw new IllegalArgumentException("Pending purchases must be enabled.");
            }
            return new d_2(listener);
        }
    }
}
