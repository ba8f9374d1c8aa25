/*
 * Tests the native-purchase payment screen, restore, consume and reconnect paths of SnwNdkPayment
 * under Robolectric, with SnwNdkEngine shadows recording every engine callback into the shared
 * static `calls` list and held purchases into `owned()`. Each test shapes the billing outcome
 * through d_2 first, then starts a screen or calls a restore or consume method, and compares the
 * recorded calls in order. Much of the state is static and outlives a test: `calls`, the owned
 * purchases, `CountingPurchase.reconnects` and SnwNdkPayment's `unconsumedDataList`. That is why
 * setUp resets the engine and counter and tearDown clears the list and d_2. AsyncTask work runs on
 * a single-thread executor, so `awaitTask` can wait for it to finish.
 */
package jp.renlarix.ndk.payment;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.d_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.renlarix.ndk.SnwNdkEngine;
import net.pelvitec.sevenfw.TestDevice;

import static android.os.Looper.getMainLooper;
import static jp.renlarix.ndk.SnwNdkEngine.calls;
import static jp.renlarix.ndk.SnwNdkEngine.owned;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * CountingPurchase shadows every SnwPurchase the payment code creates, so reconnect attempts can
 * be counted without changing what they do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SnwNdkEngine.Connector.class, SnwNdkEngine.NoWebViewActivity.class, SnwNdkEngine.Payment.class,
        SnwNdkPaymentJobsTest.CountingPurchase.class})
public class SnwNdkPaymentJobsTest {
    // Replaces AsyncTask's executor for the length of one test and is shut down in tearDown, so
    // queued work cannot outlive the test.
    private ExecutorService background;
    private Activity host;
    private String pkg;

    /** Counts reconnect attempts, which go on as written. */
    @Implements(SnwPurchase.class)
    public static class CountingPurchase {
        /**
         * Static because it is shared by every shadowed SnwPurchase instance, so setUp and the
         * reconnect test zero it before counting.
         */
        static int reconnects;
        /**
         * Robolectric injects the SnwPurchase being shadowed here; the reflector below needs it to
         * reach the real method.
         */
        @RealObject
        SnwPurchase real;

        @Implementation
        protected void Reconnect() {
            reconnects++;
            // The @Direct reflector call runs the real Reconnect body and skips this shadow;
            // calling real.Reconnect() directly would re-enter this shadow and recurse without
            // end.
            reflector(Real.class, real).Reconnect();
        }

        @ForType(SnwPurchase.class)
        interface Real {
            @Direct
            void Reconnect();
        }
    }

    @Before
    public void setUp() {
        // The engine is reset before signIn, so the signed-in state is the only engine state a
        // test starts from.
        SnwNdkEngine.reset();
        SnwNdkEngine.signIn();
        CountingPurchase.reconnects = 0;
        background = Executors.newSingleThreadExecutor();
        // All AsyncTask background work now runs in submission order on this one thread, which is
        // what lets awaitTask wait for it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        pkg = host.getPackageName();
    }

    @After
    public void tearDown() throws Exception {
        background.shutdownNow();
        // The static unconsumedDataList is nulled through reflection, so restore items left over
        // from one test's query cannot reach the next test.
        Field queue = SnwNdkPayment.class.getDeclaredField("unconsumedDataList");
        queue.setAccessible(true);
        queue.set(null, null);
        d_2.testOnlyReset();
    }

    private void awaitTask() throws Exception {
        // An empty task on the single-thread executor completes only after every task queued
        // before it. Idling the main looper afterwards runs the results those tasks posted back.
        // The 5 second bound makes a stuck task fail the test instead of hanging it.
        background.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    // Calls startPaymentNoWebViewActivity on `from`, takes the intent it started there and runs
    // the new screen through setup. Whatever the screen does on creation has therefore already run
    // when it is returned, as the first test's checkReceipt assertion relies on. The product id is
    // always "item1".
    private SnwNdkPaymentNoWebViewActivity start(Activity from, String tId, int type, boolean limit) {
        new SnwNdkPayment(from).startPaymentNoWebViewActivity(tId, type, "item1", limit);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(SnwNdkPaymentNoWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void paymentWithoutWebViewBuysHandsTheReceiptConsumesAndClosesTheTransaction() throws Exception {
        Activity main = TestDevice.launch().get();
        d_2.testOnlyPayNextFlow(1);

        SnwNdkPaymentNoWebViewActivity screen = start(main, "T1", 0, false);
        // Right after setup the receipt has gone to the engine as one checkReceipt call carrying
        // the package, product and transaction id, and nothing else has been reported yet.
        assertEquals(Collections.singletonList("checkReceipt " + pkg + " item1 T1"), calls);
        // The purchase the flow left in owned(); its token is reused below to check that a second
        // consume does nothing.
        String token = owned().get(0);
        screen.consumePurchase();
        assertEquals(Collections.emptyList(), owned());
        d_2.testOnlyAddOwnedPurchase("item1", token, 1, "T1");
        // With the same token owned again, a second consumePurchase on the same screen leaves it
        // in place, so a screen consumes at most once.
        screen.consumePurchase();
        assertEquals(Collections.singletonList(token), owned());
        // Consuming alone never closes the screen; only closeTransaction does, and only once its
        // background task has finished.
        assertFalse(screen.isFinishing());

        screen.closeTransaction();
        // closeTransaction reports through the background executor, so the calls list is complete
        // only after awaitTask.
        awaitTask();
        assertEquals(Arrays.asList("checkReceipt " + pkg + " item1 T1", "closeTransaction T1", "success"), calls);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startPaymentNoWebViewActivityPassesTheExtrasAndPostsOffTheMainThread() throws Exception {
        SnwNdkPayment payment = new SnwNdkPayment(host);
        // Called from a non-main thread, so the start has to be posted to the main looper; nothing
        // is started until that looper is idled.
        Thread engine = new Thread(() -> payment.startPaymentNoWebViewActivity("", 10, "item1", true));
        engine.start();
        engine.join(5000);
        assertNull(shadowOf(host).getNextStartedActivity());
        shadowOf(getMainLooper()).idle();

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SnwNdkPaymentNoWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // With an empty transaction id, neither the transactionId nor the productId extra is set,
        // even though "item1" was passed.
        assertFalse(intent.hasExtra("transactionId") || intent.hasExtra("productId"));
        assertEquals(10, intent.getIntExtra("paymentType", -1));
        assertTrue(intent.getBooleanExtra("limitPendingUser", false));
    }

    // Clears the calls and d_2, optionally wipes the engine prefs to stand for signed out, applies
    // the billing setup and starts a screen for T1. The result joins isFinishing and the calls
    // list into one string; for example, a failed purchase that closes the screen gives "true
    // [failure 10]".
    private String outcome(boolean signedIn, boolean limit, Runnable billing) {
        calls.clear();
        d_2.testOnlyReset();
        if (!signedIn) {
            // Clearing SnwNdkEngine.prefs() is how this helper produces the signed-out case after
            // setUp's signIn.
            SnwNdkEngine.prefs().edit().clear().commit();
        }
        billing.run();
        return start(host, "T1", 0, limit).isFinishing() + " " + calls;
    }

    @Test
    public void failureCodesReachTheEngineAndFinish() {
        // An owned purchase of another product with state 2 is reported as failure 0, or as
        // failure 11 when limitPendingUser is true.
        Runnable pendingItem = () -> d_2.testOnlyAddOwnedPurchase("item0", "tok0", 2, "T0");
        assertEquals("true [failure 0]", outcome(true, false, pendingItem));
        assertEquals("true [failure 1]", outcome(true, false, () -> d_2.testOnlyNextFlowResult(4)));
        assertEquals("true [failure 10]", outcome(true, false, () -> d_2.testOnlyPayNextFlow(2)));
        assertEquals("true [failure 11]", outcome(true, true, pendingItem));
        assertEquals("true [failure 999]", outcome(true, false, () -> d_2.testOnlyNextFlowResult(7)));
        // Signed out, the screen stays open and reports nothing, even though a purchase flow was
        // set up.
        assertEquals("false []", outcome(false, false, () -> d_2.testOnlyPayNextFlow(1)));
    }

    @Test
    public void closeTransactionReportsAFailedStatus() throws Exception {
        d_2.testOnlyPayNextFlow(1);
        SnwNdkPaymentNoWebViewActivity screen = start(host, "T1", 0, false);
        // A non-success close status is passed through unchanged as the failure code, and the
        // screen still finishes.
        SnwNdkEngine.closeStatus = 500;

        screen.closeTransaction();
        awaitTask();

        assertEquals(Arrays.asList("checkReceipt " + pkg + " item1 T1", "closeTransaction T1", "failure 500"), calls);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void restoreHandsOneItemPerCallFromOneQueryThenEnds() {
        Activity main = TestDevice.launch().get();
        SnwNdkPayment payment = new SnwNdkPayment(main);
        d_2.testOnlyAddOwnedPurchase("item1", "tokA", 1, "T1");
        d_2.testOnlyAddOwnedPurchase("item2", "tokB", 1, "T2");
        // This third purchase, with state 2, is never handed out by the restore calls below.
        d_2.testOnlyAddOwnedPurchase("item9", "tokP", 2, "T9");

        payment.checkOwnedItemsForRestore();
        // Added after the first query, so it does not appear in this round: each restore round
        // hands out items from the single query made when the round began.
        d_2.testOnlyAddOwnedPurchase("item3", "tokC", 1, "T3");
        payment.checkOwnedItemsForRestore();
        payment.checkOwnedItemsForRestore();
        // The third call ended the round with afterRestore, so this fourth call starts a new query
        // and hands out item1 again.
        payment.checkOwnedItemsForRestore();

        assertEquals(Arrays.asList("checkReceiptForRestore item1 tokA T1", "checkReceiptForRestore item2 tokB T2",
                "afterRestore", "checkReceiptForRestore item1 tokA T1"), calls);
    }

    @Test
    public void restoredCoinPurchaseEndsTheRestoreAndOpensTheCoinScreen() {
        SnwNdkPayment payment = new SnwNdkPayment(host);
        // With a coin purchase found, the restore ends and this URL opens as a
        // SnwNdkPaymentActivity with paymentType 99.
        SnwNdkEngine.settings.put("coin_select_url", "https://pay.example.com/coin_select");
        d_2.testOnlyAddOwnedPurchase("coin100", "tokA", 1, null);

        payment.checkOwnedItemsForRestore();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SnwNdkPaymentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://pay.example.com/coin_select", intent.getStringExtra("url"));
        assertEquals(99, intent.getIntExtra("paymentType", -1));

        // Without coin_select_url, a coin purchase still ends the restore on each call and no
        // screen starts. item1, queued behind it, is never handed out in these two calls.
        SnwNdkEngine.settings.clear();
        d_2.testOnlyReset();
        d_2.testOnlyAddOwnedPurchase("coin200", "tokB", 1, "coin_x");
        d_2.testOnlyAddOwnedPurchase("item1", "tokC", 1, "T1");
        payment.checkOwnedItemsForRestore();
        payment.checkOwnedItemsForRestore();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(Arrays.asList("afterRestore", "afterRestore", "afterRestore"), calls);
    }

    @Test
    public void restoreEndsWhenTheConnectionOrTheQueryFails() {
        SnwNdkPayment payment = new SnwNdkPayment(host);
        d_2.testOnlyAddOwnedPurchase("item1", "tokA", 1, "T1");
        // The first restore ends at once on the failed connect. The second, made after the result
        // is set back to 0, also ends with afterRestore; only the third hands out item1.
        d_2.testOnlySetConnectResult(3);
        payment.checkOwnedItemsForRestore();
        d_2.testOnlySetConnectResult(0);
        payment.checkOwnedItemsForRestore();
        payment.checkOwnedItemsForRestore();

        assertEquals(Arrays.asList("afterRestore", "afterRestore", "checkReceiptForRestore item1 tokA T1"), calls);
    }

    @Test
    public void reconnectGivesUpAfterTheFourthFailure() throws Exception {
        SnwNdkPayment payment = new SnwNdkPayment(host);
        d_2.testOnlySetConnectResult(3);
        payment.checkOwnedItemsForRestore();
        // snwPurchase is private, so reflection is the way to reach the instance the payment
        // object owns and reconnect it.
        Field field = SnwNdkPayment.class.getDeclaredField("snwPurchase");
        field.setAccessible(true);
        d_2.testOnlySetConnectResult(0);
        ((SnwPurchase) field.get(payment)).Reconnect();
        d_2.testOnlySetConnectResult(3);
        // The counter is zeroed here, so only the attempts triggered by the disconnect below are
        // counted.
        CountingPurchase.reconnects = 0;

        d_2.testOnlyDisconnect();

        // Exactly four attempts, then no more. The two afterRestore entries come from before the
        // disconnect, so giving up adds no engine call.
        assertEquals(4, CountingPurchase.reconnects);
        assertEquals(Arrays.asList("afterRestore", "afterRestore"), calls);
    }

    @Test
    public void consumeItemConnectsConsumesAndReleasesTheConnection() {
        Activity main = TestDevice.launch().get();
        SnwNdkPayment payment = new SnwNdkPayment(main);
        d_2.testOnlyAddOwnedPurchase("item1", "tokA", 1, "T1");
        d_2.testOnlyAddOwnedPurchase("item2", "tokB", 1, "T2");

        // Consuming tokA removes only that purchase.
        payment.consumeItem("tokA");
        assertEquals(Collections.singletonList("tokB"), owned());
        // No reconnect follows this disconnect, which shows that consumeItem released its
        // connection when it was done.
        d_2.testOnlyDisconnect();
        assertEquals(0, CountingPurchase.reconnects);

        d_2.testOnlySetConnectResult(3);
        // When the connect fails, consumeItem leaves tokB owned and reports nothing.
        payment.consumeItem("tokB");
        d_2.testOnlySetConnectResult(0);
        assertEquals(Collections.singletonList("tokB"), owned());
    }
}
