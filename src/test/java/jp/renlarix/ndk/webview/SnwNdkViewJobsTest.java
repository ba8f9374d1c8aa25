/*
 * Tests the SnwNdkViewActivity web screen: a progress dialog shown until the first page finishes,
 * a single close report, a static reference kept by whether the page's domain is listed, host
 * matching in isTrustedDomain, and closeAll. It also provides `req`, which the payment WebView
 * tests use to feed navigations. The static activity fields are nulled after each test so screens
 * from one test do not leak into the next.
 */
package jp.renlarix.ndk.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import androidx.fragment.app.DialogFragment;
import jp.renlarix.ndk.SnwNdkEngine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SnwNdkEngine.Connector.class)
public class SnwNdkViewJobsTest {

    /** A navigation as WebView hands it to shouldOverrideUrlLoading. */
    public static WebResourceRequest req(String url) {
        // A fixed request: main frame, GET, user gesture, not a redirect, with no headers. Only
        // the URL changes between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static SnwNdkViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnwNdkViewActivity.class).putExtra("url", url);
        SnwNdkViewActivity activity = Robolectric.buildActivity(SnwNdkViewActivity.class, intent).setup().get();
        // Idling lets the screen's posted start-up work, such as showing the progress dialog, run
        // before the test inspects it.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Before
    public void setUp() {
        SnwNdkEngine.reset();
    }

    @After
    public void tearDown() {
        SnwNdkViewActivity.trustedActivity = null;
        SnwNdkViewActivity.untrustedActivity = null;
    }

    @Test
    public void trustedPageShowsProgressUntilFinishedAndClosesOnce() {
        SnwNdkViewActivity activity = open("https://www.example.com/news");

        assertEquals("https://www.example.com/news", shadowOf(activity.webView).getLastLoadedUrl());
        // A page on a listed domain is kept in the static trustedActivity field.
        assertSame(activity, SnwNdkViewActivity.trustedActivity);
        // The progress dialog is found by its fragment tag and stays until onPageFinished; after
        // that, the tag no longer finds a fragment.
        DialogFragment progress = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SNW_NDK_PROGRESS");
        assertTrue(progress.getDialog().isShowing());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://www.example.com/news");
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SNW_NDK_PROGRESS"));

        assertTrue(activity.finishWebView());
        // finishWebView returns true on both calls, yet the engine receives only one close.
        assertTrue(activity.finishWebView());
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList("close"), SnwNdkEngine.calls);
    }

    @Test
    public void untrustedPageLoadsLinksButNoAppCallbacks() {
        // The host merely starts with a listed domain's name and ends elsewhere, so the screen
        // goes to untrustedActivity.
        SnwNdkViewActivity activity = open("https://example.com.evil.test/pay");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        assertSame(activity, SnwNdkViewActivity.untrustedActivity);
        assertNull(SnwNdkViewActivity.trustedActivity);
        // App callbacks are taken over but ignored, while ordinary links load.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, req("app://coin_complete_callback")));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, req("https://example.com.evil.test/next")));
        assertFalse(activity.isFinishing());
        assertTrue(SnwNdkEngine.calls.isEmpty());
    }

    @Test
    public void trustedDomainsAreTheListedHostsAndTheirSubdomains() {
        assertTrue(SnwNdkViewActivity.isTrustedDomain("https://example.com/a"));
        // Matching ignores case and any path or query, and also accepts subdomains of a listed
        // host.
        assertTrue(SnwNdkViewActivity.isTrustedDomain("http://Pay.EXAMPLE.com/a?x=1"));
        // A host that only ends in the same letters, or that adds a listed name in front of
        // another domain, is rejected; text that is not a URL, and null, give false.
        assertFalse(SnwNdkViewActivity.isTrustedDomain("https://badexample.com/"));
        assertFalse(SnwNdkViewActivity.isTrustedDomain("https://example.com.evil.test/"));
        assertFalse(SnwNdkViewActivity.isTrustedDomain("not a url"));
        assertFalse(SnwNdkViewActivity.isTrustedDomain(null));
    }

    @Test
    public void closeAllFinishesTheTrustedAndUntrustedScreens() {
        SnwNdkViewActivity trusted = open("https://example.com/a");
        // Opening the second screen leaves the first open; closeAll then finishes both.
        SnwNdkViewActivity untrusted = open("https://other.test/b");

        SnwNdkViewActivity.closeAll();

        assertTrue(trusted.isFinishing());
        assertTrue(untrusted.isFinishing());
    }
}
