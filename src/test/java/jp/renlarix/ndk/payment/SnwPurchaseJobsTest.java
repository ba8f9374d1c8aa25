/*
 * Tests SnwPurchase directly against the d_2 fakes. Every listener appends a line of text to
 * `got`, so each test compares one ordered list of results. The purchase listener also saves the
 * last purchase token, and later Consume calls in the same test use it. setUp and tearDown reset
 * d_2, so fake purchases and connect results never carry over between tests.
 */
package jp.renlarix.ndk.payment;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.h;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SnwPurchaseJobsTest {
    /**
     * Every listener result in call order; each test's final assertion compares this list.
     */
    private final List<String> got = new ArrayList<>();
    private SnwPurchase purchase;
    private String token;

    private final SnwPurchase.InitializeListener init = new SnwPurchase.InitializeListener() {
        public void onInitialized(SnwPurchase.Result result) {
            got.add("init " + result);
        }

        public void onConnectionError(SnwPurchase.Result result) {
            got.add("connection " + result);
        }
    };
    private final SnwPurchase.ConsumeListener consumed = (r, t) -> got.add(r + " " + t);
    private final SnwPurchase.PurchaseListener bought = (r, d) -> {
        // Null extras come back as empty strings, as the pending case's "item2 /" line expects.
        got.add(r + (d == null ? "" : " " + d.GetProductId() + " " + d.GetExtraData1() + "/" + d.GetExtraData2()));
        // Kept so later Consume calls in the same test can use the token of the last purchase.
        token = d == null ? null : d.GetPurchaseToken();
    };
    /**
     * Lists the unconsumed and pending counts; size prints "null" for a missing list, so "Success
     * 1 null" means one unconsumed purchase and no pending list.
     */
    private final SnwPurchase.QueryUnconsumedListener queried = (r, data, pending) -> got.add(r + " " + size(data) + " " + size(pending));
    private final SnwPurchase.QueryItemDetailListener detailed = (r, d) -> got.add(r + (d == null ? "" : " " + d.GetName()
            + " " + d.GetPrice() + " " + d.GetProductId() + " " + d.IsSubscription()));

    /**
     * Turns a list into its size as text, or "null" when there is no list.
     */
    private static String size(List<?> list) {
        return list == null ? "null" : String.valueOf(list.size());
    }

    @Before
    public void setUp() {
        d_2.testOnlyReset();
        purchase = new SnwPurchase(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        d_2.testOnlyReset();
    }

    @Test
    public void initializeDetailsPurchaseQueryAndConsumeThroughTheBillingClient() {
        d_2.testOnlySetItem("coin100", "100 coins", "coins", "120");
        d_2.testOnlyPayNextFlow(1);

        purchase.Initialize(init);
        // The expected detail line is name, price, product id and subscription flag: "100 coins
        // 120 coin100 false".
        purchase.QueryItemDetails("coin100", false, detailed);
        purchase.Purchase("coin100", false, "coin_1", "p2", bought);
        purchase.QueryUnconsumedFromCache(false, queried);
        purchase.Consume(token, false, consumed);
        // Consuming the same token again gives Error_ConsumeNotOwned.
        purchase.Consume(token, false, consumed);

        assertEquals(Arrays.asList("init Success", "Success 100 coins 120 coin100 false", "Success coin100 coin_1/p2",
                "Success 1 null", "Success " + token, "Error_ConsumeNotOwned " + token), got);
    }

    @Test
    public void purchaseOutcomesMapToResults() {
        purchase.Initialize(init);
        // Going by the expected list, these four codes map in order to Cancelled, AlreadyOwned,
        // ItemUnavailable and ClientInvalid.
        int[] codes = {1, 7, 4, 6};
        for (int code : codes) {
            d_2.testOnlyNextFlowResult(code);
            purchase.Purchase("item1", false, "T1", null, bought);
        }
        d_2.testOnlyPayNextFlow(2);
        purchase.Purchase("item2", false, null, null, bought);
        // After the pending purchase, the query returns no unconsumed list and one pending
        // purchase.
        purchase.QueryUnconsumedFromCache(false, queried);

        assertEquals(Arrays.asList("init Success", "Error_PurchaseCancelled", "Error_PurchaseAlreadyOwned",
                "Error_PurchaseItemUnavailable", "Error_PurchaseClientInvalid", "Error_PurchasePending item2 /",
                "Success null 1"), got);
    }

    @Test
    public void oneAcknowledgeAtATimeAndAcknowledgedSubscriptionsLeaveTheQuery() throws Exception {
        d_2.testOnlyAddOwnedPurchase("subs", "sub1", "tokS", 1, null, null);
        purchase.Initialize(init);
        purchase.QueryUnconsumedFromCache(true, queried);
        // With the subscription flag set, Consume acknowledges. After that, the next query returns
        // neither list, so an acknowledged subscription leaves the results.
        purchase.Consume("tokS", true, consumed);
        purchase.QueryUnconsumedFromCache(true, queried);
        purchase.Consume("tokX", true, consumed);

        // Setting acknowledgingToken stands for an acknowledge already in flight, so the next
        // Consume is refused with Error_ConsumeRequestNumOver.
        Field inFlight = SnwPurchase.class.getDeclaredField("acknowledgingToken");
        inFlight.setAccessible(true);
        inFlight.set(purchase, "tokA");
        purchase.Consume("tokS", true, consumed);
        // Builds an h with code 0 through its private int constructor. Passing it to
        // onAcknowledgePurchaseResponse reports success for the in-flight token tokA and frees the
        // slot for tokS.
        Constructor<h> result = h.class.getDeclaredConstructor(int.class);
        result.setAccessible(true);
        purchase.onAcknowledgePurchaseResponse(result.newInstance(0));
        purchase.Consume("tokS", true, consumed);

        assertEquals(Arrays.asList("init Success", "Success 1 null", "Success tokS", "Success null null",
                "Error_ConsumeNotOwned tokX", "Error_ConsumeRequestNumOver tokS", "Success tokA", "Success tokS"), got);
    }

    @Test
    public void notReadyReconnectAndTerminate() {
        d_2.testOnlySetConnectResult(3);
        // Its activity never goes through setup, and the connect fails, so this instance reports
        // Error_InitFailed.
        new SnwPurchase(Robolectric.buildActivity(FragmentActivity.class).get()).Initialize(init);
        d_2.testOnlySetConnectResult(0);
        purchase.Initialize(init);
        d_2.testOnlySetConnectResult(3);
        d_2.testOnlyDisconnect();
        // While disconnected every call reports Error_NotReady; the consume line also carries its
        // token, and the query line has two null lists.
        purchase.Consume("tok", false, consumed);
        purchase.Purchase("item1", false, null, null, bought);
        purchase.QueryItemDetails("item1", false, detailed);
        purchase.QueryUnconsumedFromCache(false, queried);
        purchase.Reconnect();
        d_2.testOnlySetConnectResult(0);
        // A successful reconnect adds no line; only the query after it shows that calls work
        // again.
        purchase.Reconnect();
        purchase.QueryUnconsumedFromCache(false, queried);
        assertEquals(Arrays.asList("init Error_InitFailed", "init Success", "connection Error_Disconnected",
                "Error_NotReady tok", "Error_NotReady", "Error_NotReady", "Error_NotReady null null",
                "connection Error_ReconnectFailed", "Success null null"), got);

        got.clear();
        // After Terminate, neither the disconnect, Reconnect nor any request reports to a
        // listener.
        purchase.Terminate();
        d_2.testOnlyDisconnect();
        purchase.Reconnect();
        purchase.Consume("tok", false, consumed);
        purchase.Purchase("item1", false, null, null, bought);
        purchase.QueryItemDetails("item1", false, detailed);
        purchase.QueryUnconsumedFromCache(false, queried);
        assertEquals(Collections.emptyList(), got);
    }
}
