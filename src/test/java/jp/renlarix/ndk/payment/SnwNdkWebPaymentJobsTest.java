package jp.renlarix.ndk.payment;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.d_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.renlarix.ndk.SnwNdkEngine;
import net.pelvitec.sevenfw.TestDevice;

import static android.os.Looper.getMainLooper;
import static jp.renlarix.ndk.SnwNdkEngine.calls;
import static jp.renlarix.ndk.webview.SnwNdkViewJobsTest.req;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PostingWebView records each POST as "url body" in its static posts list, which the coin tests
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SnwNdkEngine.Connector.class, SnwNdkEngine.PaymentActivity.class, SnwNdkEngine.PostingWebView.class})
public class SnwNdkWebPaymentJobsTest {
    private static final String PAGE = "https://pay.example.com/page";
    // Also stored as coin_complete_url in setUp, so the screen posts receipts here and a load of
    // it counts as the complete page.
    private static final String COIN_COMPLETE = "https://pay.example.com/coin_complete";
    private ExecutorService background;
    private Activity host;
    private SnwNdkPaymentActivity activity;
    private WebView web;

    @Before
    public void setUp() {
        SnwNdkEngine.reset();
        SnwNdkEngine.signIn();
        // Stored after SnwNdkEngine.reset(), which would otherwise clear them; the screen reads
        // the complete-page URLs from these settings.
        SnwNdkEngine.settings.put("coin_complete_url", COIN_COMPLETE);
        SnwNdkEngine.settings.put("item_complete_url", "https://pay.example.com/item_complete");
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        background.shutdownNow();
        d_2.testOnlyReset();
        // The static activity references are nulled, so a screen from one test is not still
        // referenced in the next.
        SnwNdkPaymentActivity.trustedActivity = null;
        SnwNdkPaymentActivity.untrustedActivity = null;
    }

    /** The engine's startView, then the screen it starts, its first page loaded. */
    private void open(Activity from, String tId, int type, String productId, boolean limit) {
        // A null tId selects the one-argument startView, which the start test shows gives
        // paymentType 99 and no transaction extras.
        if (tId == null) {
            new SnwNdkPayment(from).startView(PAGE);
        } else {
            new SnwNdkPayment(from).startView(PAGE, tId, type, productId, limit);
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        activity = Robolectric.buildActivity(SnwNdkPaymentActivity.class, intent).setup().get();
        // The screen's WebView is the first child of the content view; the helpers need it to
        // reach its client.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The first page is marked finished, as a real load would be, before any callback is fed.
        finished(intent.getStringExtra("url"));
    }

    private void finished(String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Idling runs whatever the screen posted to the main looper from onPageFinished.
        shadowOf(getMainLooper()).idle();
    }

    private boolean go(String url) {
        // Returns shouldOverrideUrlLoading's answer: true means the screen took over the
        // navigation and the WebView does not load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, req(url));
    }

    private void awaitTask() throws Exception {
        background.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void coinPurchaseFromTheAppPostsTheReceiptConsumesAndReportsSuccess() {
        Activity main = TestDevice.launch().get();
        open(main, null, 0, null, false);
        // Set after open; the billing setup only has to be in place before the coin_select
        // callback.
        d_2.testOnlyPayNextFlow(1);

        // The coin callback buys the item and posts the receipt straight away. With no transaction
        // id the body has productId, packageName and token, but no transaction_id.
        assertTrue(go("app://coin_select_callback?item_id=coin100"));
        String post = SnwNdkEngine.PostingWebView.posts.get(0);
        assertTrue(post, post.startsWith(COIN_COMPLETE + " {\"receipt_data\":{"));
        assertTrue(post, post.contains("\"productId\":\"coin100\"") && post.contains("\"packageName\":\"" + main.getPackageName() + "\""));
        String token = SnwNdkEngine.owned().get(0);
        assertTrue(post, post.contains("\"token\":\"" + token + "\"") && !post.contains("transaction_id"));
        // Taken over but ignored, since the complete page has not finished loading yet, so the
        // screen stays open.
        assertTrue(go("app://coin_complete_callback"));
        assertFalse(activity.isFinishing());

        // The purchase is consumed only once COIN_COMPLETE finishes loading. After that, ordinary
        // links load normally and the completion callback closes the screen with one success.
        finished(COIN_COMPLETE);
        assertEquals(Collections.emptyList(), SnwNdkEngine.owned());
        assertFalse(go("https://pay.example.com/next"));
        assertTrue(go("app://coin_complete_callback"));
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList("success"), calls);
    }

    @Test
    public void startViewPassesTheTransactionAndPostsWhenCalledOffTheMainThread() throws Exception {
        SnwNdkPayment payment = new SnwNdkPayment(host);
        // A transaction start appends transaction_id and currency_type to the URL and also passes
        // them, with the product and the limit flag, as extras.
        payment.startView(PAGE, "T1", 0, "item1", true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SnwNdkPaymentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PAGE + "?transaction_id=T1&currency_type=0", intent.getStringExtra("url"));
        assertEquals("T1", intent.getStringExtra("transactionId"));
        assertEquals("item1", intent.getStringExtra("productId"));
        assertTrue(intent.getBooleanExtra("limitPendingUser", false));

        // From another thread, nothing starts until the main looper is idled. Type 10 leaves out
        // the productId extra.
        Thread engine = new Thread(() -> payment.startView(PAGE, "T2", 10, "item1", false));
        engine.start();
        engine.join(5000);
        assertNull(shadowOf(host).getNextStartedActivity());
        shadowOf(getMainLooper()).idle();
        intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PAGE + "?transaction_id=T2&currency_type=10", intent.getStringExtra("url"));
        assertFalse(intent.hasExtra("productId"));
        assertEquals(10, intent.getIntExtra("paymentType", -1));

        // The one-argument form passes the URL unchanged, sets paymentType 99 and leaves out
        // transactionId.
        payment.startView(PAGE);
        intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PAGE, intent.getStringExtra("url"));
        assertEquals(99, intent.getIntExtra("paymentType", -1));
        assertFalse(intent.hasExtra("transactionId"));
    }

    @Test
    public void itemByCoinClosesTheTransactionThenShowsTheCompletePage() throws Exception {
        // A payment_options entry for T1, which a successful item purchase should remove.
        SnwNdkEngine.prefs().edit().putString("payment_options_T1", "x").commit();
        open(host, "T1", 10, "item1", false);

        // For type 10, confirming closes the transaction on the background executor. When that
        // succeeds, the item_complete URL with the transaction id is loaded.
        assertTrue(go("app://item_confirm_callback"));
        awaitTask();
        assertEquals("https://pay.example.com/item_complete?transaction_id=T1", shadowOf(web).getLastLoadedUrl());
        finished("https://pay.example.com/item_complete?transaction_id=T1");
        // The completion callback closes the screen and reports success once, after the
        // closeTransaction call.
        assertTrue(go("app://item_complete_callback"));

        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("closeTransaction T1", "success"), calls);
        assertFalse(SnwNdkEngine.prefs().contains("payment_options_T1"));
    }

    @Test
    public void itemByCoinFailuresReportTheStatusOnce() throws Exception {
        // A 409 close status is reported as failure 409 and ends the screen, with no complete page
        // loaded.
        SnwNdkEngine.closeStatus = 409;
        open(host, "T1", 10, "item1", false);
        go("app://item_confirm_callback");
        awaitTask();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("closeTransaction T1", "failure 409"), calls);

        calls.clear();
        SnwNdkEngine.closeStatus = 201;
        // A 201 close status with no item_complete_url configured is reported as failure 999
        // instead.
        SnwNdkEngine.settings.remove("item_complete_url");
        open(host, "T2", 10, "item1", false);
        go("app://item_confirm_callback");
        awaitTask();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("closeTransaction T2", "failure 999"), calls);
    }

    @Test
    public void itemByBillingBuysWithTheTransactionAndHandsTheReceiptToTheEngine() {
        open(host, "T1", 0, "item1", false);
        d_2.testOnlyPayNextFlow(1);

        // For type 0, confirming runs a billing purchase whose receipt goes to the engine as
        // checkReceipt, with the transaction id.
        assertTrue(go("app://item_confirm_callback"));

        assertEquals(Collections.singletonList("checkReceipt " + host.getPackageName() + " item1 T1"), calls);
        // After the purchase, later links are still taken over instead of loaded.
        assertTrue(go("https://pay.example.com/next"));
    }

    @Test
    public void coinPurchaseInAnItemPaymentPostsTheTransactionAndConsumesAfterThePage() {
        open(host, "T1", 10, "item1", false);
        d_2.testOnlyPayNextFlow(1);

        // Inside an item payment the coin receipt POST carries transaction_id T1.
        go("app://coin_select_callback?item_id=coin100");
        assertTrue(SnwNdkEngine.PostingWebView.posts.get(0).contains("\"transaction_id\":\"T1\""));
        // The coin is consumed when the complete page finishes; the screen stays open and nothing
        // reaches the engine.
        finished(COIN_COMPLETE);

        assertEquals(Collections.emptyList(), SnwNdkEngine.owned());
        assertFalse(go("https://pay.example.com/next"));
        assertTrue(calls.isEmpty());
    }

    // Prepares billing and the sign-in state, opens a type 0 item payment for T1 and confirms it.
    // The result joins isFinishing, the calls and whether a later link is taken over; for example,
    // "true [failure 1] true".
    private String failureOf(boolean signedIn, boolean limit, Runnable billing) {
        calls.clear();
        if (!signedIn) {
            SnwNdkEngine.prefs().edit().clear().commit();
        }
        d_2.testOnlyReset();
        billing.run();
        open(host, "T1", 0, "item1", limit);
        go("app://item_confirm_callback");
        return activity.isFinishing() + " " + calls + " " + go("https://pay.example.com/next");
    }

    @Test
    public void purchaseResultsReachTheEngineWithTheirCodes() {
        // With no billing setup, or with another pending item while limitPendingUser is false,
        // nothing is reported, the screen stays open and links load.
        assertEquals("false [] false", failureOf(true, false, () -> { }));
        assertEquals("true [failure 1] true", failureOf(true, false, () -> d_2.testOnlyNextFlowResult(4)));
        assertEquals("true [failure 10] true", failureOf(true, false, () -> d_2.testOnlyPayNextFlow(2)));
        assertEquals("true [failure 999] true", failureOf(true, false, () -> d_2.testOnlyNextFlowResult(7)));
        Runnable pendingItem = () -> d_2.testOnlyAddOwnedPurchase("item0", "tok0", 2, "T0");
        assertEquals("false [] false", failureOf(true, false, pendingItem));
        assertEquals("true [failure 11] true", failureOf(true, true, pendingItem));
        // Signed out, this screen reports failure 999 and closes, unlike the native screen, which
        // stays open silently.
        assertEquals("true [failure 999] true", failureOf(false, false, () -> { }));
    }

    @Test
    public void untrustedPaymentPageCannotCallBack() {
        // The page's host is outside the listed domains, and no page-finished signal is sent.
        new SnwNdkPayment(host).startView("https://pay.example.net/page");
        activity = Robolectric.buildActivity(SnwNdkPaymentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // Both callbacks are taken over yet do nothing: no finish and no engine call.
        assertTrue(go("app://coin_select_callback?cancel"));
        assertTrue(go("app://coin_select_callback?item_id=coin100"));
        assertFalse(activity.isFinishing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void closeReportsUserCancelAndDropsOnlyItemPaymentOptions() {
        SnwNdkEngine.prefs().edit().putString("payment_options_T1", "x").putString("payment_options_T2", "y").commit();
        open(host, "T1", 10, "item1", false);
        // Cancelling an item payment reports failure 0, closes the screen and drops that
        // transaction's payment_options entry.
        assertTrue(go("app://item_confirm_callback?cancel"));
        assertTrue(activity.isFinishing());
        assertFalse(SnwNdkEngine.prefs().contains("payment_options_T1"));

        open(host, "T2", 99, null, false);
        // Cancelling a paymentType 99 screen also reports failure 0, but keeps the T2
        // payment_options entry.
        assertTrue(go("app://coin_select_callback?cancel"));
        assertTrue(activity.isFinishing());
        assertTrue(SnwNdkEngine.prefs().contains("payment_options_T2"));
        assertEquals(Arrays.asList("failure 0", "failure 0"), calls);
    }

    @Test
    public void backKeyClosesThePaymentScreenWithOneUserCancel() {
        open(host, "T1", 10, "item1", false);
        // Two full back presses close the screen and report failure 0 only once.
        for (int i = 0; i < 2; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList("failure 0"), calls);
    }
}
