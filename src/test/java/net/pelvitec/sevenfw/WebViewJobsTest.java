/*
 * Checks the web views MainActivity opens for the engine and the login cookies they share. Five
 * shadows stand in for native and platform parts. Engine answers the auto and simu checks and
 * records every native call as a string in calls; WebEngine returns a fixed model value and SDK
 * version; Portal answers the portal check. Page makes clearCache throw off the main thread, and
 * Cookies swaps in a cookie manager that records what is set. Since loads run on threads the app
 * starts, tests wait for the expected call and then run the looper, and tearDown resets every
 * static the tests change.
 */
package net.pelvitec.sevenfw;

import android.app.Activity;
import android.app.ActivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpCookie;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.sammynet.next.ort.a0159.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Web views for the engine (sevenActivity and CustomRootWebView) and login cookies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewJobsTest.Engine.class, WebViewJobsTest.WebEngine.class, WebViewJobsTest.Portal.class,
        WebViewJobsTest.Cookies.class, WebViewJobsTest.Page.class})
public class WebViewJobsTest {
    // Ints passed as the view type and the animation type. FULL, POPUP, ALIGN_UNDER, BANNER and
    // HIDDEN are types; NODE, RIGHT and STOP are animations, so the shared value 2 means POPUP in
    // one argument and RIGHT in the other.
    static final int FULL = 1, POPUP = 2, ALIGN_UNDER = 5, BANNER = 15, HIDDEN = 16, NODE = 0, RIGHT = 2, STOP = 5;
    // Copy-on-write because the app's own threads append while the test thread reads and counts.
    static final List<String> calls = new CopyOnWriteArrayList<>();
    // Answers the shadows give for the auto, simu and portal checks. Tests switch them on and
    // tearDown sets them back to false.
    static boolean auto, simu, portal;

    /** The engine: answers and records what it receives. */
    @Implements(sevenActivity.class)
    public static class Engine extends ShadowActivity {
        @Implementation protected static boolean nativeGetSimulatorSceneSevenActivity() { return auto; }
        @Implementation protected static boolean nativeisSimulationMode() { return simu; }
        @Implementation protected static void nativeShouldStartLoadWithRequest(String u) { calls.add("load " + u); }
        @Implementation protected static void nativeSetUrlScheme(Activity a, String u) { calls.add("scheme " + u); }
        @Implementation protected static void nativeEventCustomScheme(String u) { calls.add("custom " + u); }
        @Implementation protected static void nativeSetNowUrl(String u) { calls.add("now " + u); }
        @Implementation protected static void nativeLoadError() { calls.add("error"); }
        @Implementation protected static void nativeLoadWithError(int c) { calls.add("error " + c); }
        @Implementation protected static void nativeConnectedInWebView() { calls.add("connected"); }
        @Implementation protected static void nativeInitMyPlayData() { calls.add("myplay"); }
        @Implementation protected static void nativeStartAnimation() { calls.add("start anim"); }
        @Implementation protected static void nativeStopAnimation() { calls.add("stop anim"); }
    }

    @Implements(CustomRootWebView.class)
    public static class WebEngine extends ShadowViewGroup {
        @Implementation protected static String nativeModelResTypeParam() { return "7"; }
        @Implementation protected static String nativeSnwSdkVersion() { return "300"; }
    }

    @Implements(SevenApplication.class)
    public static class Portal extends ShadowApplication {
        @Implementation protected static boolean nativeIsPortal() { return portal; }
    }

    /** Robolectric's web view, refusing calls off the main thread as a device's does. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected void clearCache(boolean includeDiskFiles) {
            // With this check, a cacheclear link handled on a loading thread makes the test fail
            // unless the clearing is passed to the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
            }
            super.clearCache(includeDiskFiles);
        }
    }

    /** Robolectric's cookie store, also keeping the cookie strings the app sets. */
    @Implements(CookieManager.class)
    public static class Cookies {
        /**
         * Every string given to setCookie, in order, with its attributes.
         */
        static final List<String> set = new ArrayList<>();
        /**
         * One shared manager, so the app and the test read the same store. It behaves as the usual
         * store and only records each value on the way.
         */
        static final CookieManager manager = new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                set.add(value);
                super.setCookie(url, value);
            }
        };

        /**
         * Every CookieManager.getInstance() call in the app returns this manager.
         */
        @Implementation protected static CookieManager getInstance() { return manager; }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        controller = TestDevice.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Resets every static the tests touch: the shadow answers, the ready flag, the banner
        // offset, the holder's URLs and types, HttpConnection's cookie store and basic
        // credentials, the portal version, and both cookie records. The private static baseUrl has
        // to be cleared through reflection.
        calls.clear();
        auto = simu = portal = false;
        SevenApplication.ready = false;
        CustomRootWebView.bannerOffsetX = 0;
        WebViewHolder holder = WebViewHolder.getInstance();
        holder.setUrl("");
        holder.setRetryUrl("");
        holder.setWebType(CustomRootWebView.WebType.WEB_TYPE_FULL);
        holder.setAnimeType(CustomRootWebView.AnimeType.WEB_ANIME_TYPE_NODE);
        HttpConnection.cookieManager.getCookieStore().removeAll();
        HttpConnection.basicId = HttpConnection.basicPass = "";
        Debug.PORTAL_VERSION = null;
        Cookies.set.clear();
        Cookies.manager.removeAllCookies(null);
        Field baseUrl = sevenActivity.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(String call) throws InterruptedException {
        await(call, 1);
    }

    /** Waits for a call from threads the app started (launchUrl, retryWebView), then runs what they posted. */
    static void await(String call, int times) throws InterruptedException {
        // The first idle runs posted work that starts the thread. Then it polls every 10 ms, at
        // most 500 times (about 5 s), until the call has been recorded the given number of times.
        // The assertion message lists all calls if it fails.
        idle();
        for (int i = 0; i < 500 && Collections.frequency(calls, call) < times; i++) {
            Thread.sleep(10);
        }
        assertEquals(call + " in " + calls, times, Collections.frequency(calls, call));
        idle();
    }

    /** The web views on the screen. */
    List<CustomRootWebView> views() {
        // Searches the whole decor view, so a web view nested at any depth is found. A found web
        // view's own children are not searched.
        List<CustomRootWebView> list = new ArrayList<>();
        find(activity.getWindow().getDecorView(), list);
        return list;
    }

    static void find(View view, List<CustomRootWebView> list) {
        if (view instanceof CustomRootWebView) {
            list.add((CustomRootWebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), list);
            }
        }
    }

    // Fails unless exactly one web view is on screen.
    CustomRootWebView only() {
        assertEquals(1, views().size());
        return views().get(0);
    }

    static WebView page(CustomRootWebView view) {
        return (WebView) view.getWebView();
    }

    static String url(CustomRootWebView view) {
        // The last URL passed to loadUrl on that page. It is null if the page has only been given
        // HTML.
        return shadowOf(page(view)).getLastLoadedUrl();
    }

    static String html(WebView page) {
        // The HTML of the page's last loadDataWithBaseURL call.
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    // Opens a FULL view with the given animation, waits until the engine hears of its load, and
    // returns that single view.
    CustomRootWebView open(String url, int anim) throws InterruptedException {
        activity.startWebView(url, null, FULL, anim);
        await("load " + url);
        return only();
    }

    @Test
    public void startWebViewJoinsTheBodyToTheQueryAndReusesTheOpenView() throws Exception {
        // The body joins the query with & when the URL already has one and with ? when it has
        // none. A second start while a view is open reuses it and loads there.
        activity.startWebView("https://h/a?x=1", "y=2", FULL, NODE);
        await("load https://h/a?x=1&y=2");
        CustomRootWebView view = only();
        assertEquals("https://h/a?x=1&y=2", url(view));

        activity.startWebView("https://h/b", "y=2", FULL, NODE);
        await("load https://h/b?y=2");
        assertSame(view, only());
        assertEquals("https://h/b?y=2", url(view));

        // With no animation, finishing removes the view once the looper runs. With STOP the view
        // is gone within one second of looper time.
        activity.finishWebView();
        idle();
        assertTrue(views().isEmpty());

        open("https://h/s", STOP);
        activity.finishWebView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(views().isEmpty());
    }

    @Test
    public void requestWhileTheViewFinishesIsParkedAndReplayedOnFinish() throws Exception {
        // Closed while its opening animation still runs: it closes once that ends.
        activity.startWebView("https://h/o", null, FULL, RIGHT);
        // One task starts the opening animation without letting it end. The loop then waits in
        // real time for the load to reach the engine.
        shadowOf(Looper.getMainLooper()).runOneTask();
        for (int i = 0; i < 500 && !calls.contains("load https://h/o"); i++) {
            Thread.sleep(10);
        }
        activity.finishWebView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(views().isEmpty());

        // This time the opening animation completes before the view is finished.
        CustomRootWebView old = open("https://h/p1", RIGHT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView oldPage = page(old);

        // Finish and start are called back to back. After two tasks the old view is finishing but
        // still shown, and the new URL is not loaded yet. Once the finish ends, the held request
        // is replayed as a new ALIGN_UNDER view and the old page is destroyed.
        activity.finishWebView();
        activity.startWebView("https://h/p2", null, ALIGN_UNDER, NODE);
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(old.isFinished());
        assertSame(old, only());
        assertFalse(calls.contains("load https://h/p2"));

        await("load https://h/p2");
        CustomRootWebView replayed = only();
        assertNotSame(old, replayed);
        assertEquals(ALIGN_UNDER, replayed.getViewType());
        assertTrue(shadowOf(oldPage).wasDestroyCalled());
    }

    @Test
    public void withReadyAFinishedViewIsKeptAndRestartedAtOnce() throws Exception {
        // With ready set, a finished view leaves the screen but its page is not destroyed. The
        // next start puts back the same view and page, and the new URL's load reaches the engine
        // twice.
        SevenApplication.ready = true;
        CustomRootWebView view = open("https://h/r1", NODE);
        WebView page = page(view);
        activity.finishWebView();
        idle();
        assertTrue(views().isEmpty());
        assertFalse(shadowOf(page).wasDestroyCalled());

        activity.startWebView("https://h/r2", null, FULL, NODE);
        await("load https://h/r2", 2);
        assertSame(view, only());
        assertSame(page, view.getWebView());
        assertFalse(view.isFinished());
    }

    @Test
    public void htmlDialogOpensAViewOrCoversThePageAndCloses() throws Exception {
        // With no view open, the HTML dialog opens its own view, and closing it removes that view.
        activity.setHtmlDialogView("<p>alone</p>", FULL);
        idle();
        assertEquals("<p>alone</p>", html(page(only())));
        activity.closeHtmlDialogView();
        idle();
        assertTrue(views().isEmpty());

        CustomRootWebView view = open("https://h/d", NODE);
        // Over an open view, the dialog goes into its waitLayout as a second WebView and hides the
        // main page. Closing empties waitLayout and shows the page again without dropping the
        // view.
        activity.setHtmlDialogView("<p>d</p>", POPUP);
        idle();
        ViewGroup wait = view.findViewById(R.id.waitLayout);
        assertEquals("<p>d</p>", html((WebView) wait.getChildAt(0)));
        assertEquals(View.GONE, page(view).getVisibility());

        activity.closeHtmlDialogView();
        idle();
        assertEquals(0, wait.getChildCount());
        assertEquals(View.VISIBLE, page(view).getVisibility());
        assertSame(view, only());
    }

    @Test
    public void withReadyTheDialogViewIsKeptAndShownAgain() {
        // With ready set, the dialog view leaves the screen on close but is kept. The next dialog
        // reuses it, and waitLayout holds only one page carrying the latest HTML.
        SevenApplication.ready = true;
        activity.setHtmlDialogView("<p>1</p>", FULL);
        idle();
        CustomRootWebView dialog = only();
        activity.closeHtmlDialogView();
        idle();
        assertTrue(views().isEmpty());

        activity.setHtmlDialogView("<p>2</p>", FULL);
        idle();
        assertSame(dialog, only());
        assertEquals("<p>2</p>", html((WebView) ((ViewGroup) dialog.findViewById(R.id.waitLayout)).getChildAt(0)));

        activity.closeHtmlDialogView();
        idle();
        activity.setHtmlDialogView("<p>3</p>", FULL);
        idle();
        ViewGroup wait = dialog.findViewById(R.id.waitLayout);
        assertEquals(1, wait.getChildCount());
        assertEquals("<p>3</p>", html((WebView) wait.getChildAt(0)));
    }

    @Test
    public void myPlayDataOpensAViewThatTakesItsHtml() {
        // startMyPlayData opens a view and asks the engine for its data (myplay), and
        // setMyPlayData puts the HTML into that page. A second start reuses the view and asks
        // again.
        activity.startMyPlayData(FULL);
        idle();
        CustomRootWebView view = only();
        assertEquals(List.of("myplay"), calls);
        activity.setMyPlayData("<b>m</b>");
        assertEquals("<b>m</b>", html(page(view)));

        activity.startMyPlayData(FULL);
        idle();
        assertSame(view, only());
        assertEquals(List.of("myplay", "myplay"), calls);
    }

    @Test
    public void reloadRetryLoadAndJavaScriptGoToTheOpenPage() throws Exception {
        activity.setWebViewLoginInfo("https://h.example/", "h.example", "u", "s");
        // offer=flg is rewritten to offer=0 before loading, and the engine is told the rewritten
        // URL.
        activity.startWebView("https://h.example/g?offer=flg", null, FULL, NODE);
        await("load https://h.example/g?offer=0");
        WebView page = page(only());
        // callJavaScript loads the script as a javascript: URL in the open page.
        activity.callJavaScript("f()");
        assertEquals("javascript:f()", shadowOf(page).getLastLoadedUrl());

        // For /top, loadWebView loads /top/?is_normal=1, and the p=1 body does not appear in the
        // URL. retryWebView replaces model_res_type=num with the value WebEngine answers, 7.
        activity.loadWebView("https://h.example/top", "p=1");
        await("load https://h.example/top/?is_normal=1");
        activity.retryWebView("https://h.example/r?model_res_type=num");
        await("load https://h.example/r?model_res_type=7");
        activity.retryWebView("seven://x");
        assertTrue(calls.contains("scheme seven://x"));
        activity.retryWebView("cacheclear://x");
        assertTrue(shadowOf(page).wasClearCacheCalled());
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // Through loadWebView the cacheclear link is handled off the main thread, so the loop
        // keeps idling until the second reload arrives, and stops early if a load error is
        // reported.
        activity.loadWebView("cacheclear://y", "");
        for (int i = 0; i < 500 && shadowOf(page).getReloadInvocations() < 2 && !calls.contains("error"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(2, shadowOf(page).getReloadInvocations());

        activity.showWaitDialog();
        idle();
        assertNotNull(activity.findViewById(R.id.indicatorImageView));
        calls.clear();
        // reloadWebView loads the page's last rewritten URL again. Finishing that page load then
        // removes the wait dialog's indicator.
        activity.reloadWebView();
        await("load https://h.example/g?offer=0");
        assertEquals("https://h.example/g?offer=0", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://h.example/g?offer=0");
        idle();
        assertNull(activity.findViewById(R.id.indicatorImageView));
    }

    @Test
    public void visibilityBannerOffsetAndAnimationOfTheOpenView() throws Exception {
        CustomRootWebView view = open("https://h/v", NODE);
        // Visibility follows goneWebView and visibleWebView. In calls, the load comes first,
        // followed by start anim and then stop anim.
        activity.goneWebView();
        idle();
        assertEquals(View.GONE, view.getVisibility());
        activity.visibleWebView();
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(List.of("start anim", "stop anim"), calls.subList(1, 3));

        // setPosX_WebView stores the offset in bannerOffsetX but moves only a BANNER view. The
        // FULL view stays at x 0; after the switch to BANNER it sits at 40, and the next call
        // moves it to 70.
        activity.setPosX_WebView(40);
        idle();
        assertEquals(0f, view.getX(), 0f);
        assertEquals(40, CustomRootWebView.bannerOffsetX);
        activity.startWebViewAnimation(0, BANNER, RIGHT);
        // One task applies the RIGHT animation to the page. The rest of the queue sets the BANNER
        // type and frame, with a height of display width × 50 / 320.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(page(view).getAnimation());
        idle();
        assertEquals(BANNER, view.getViewType());
        assertEquals(40f, view.getX(), 0f);
        assertEquals(view.getDisplayWidth() * 50 / 320, page(view).getLayoutParams().height);
        activity.setPosX_WebView(70);
        idle();
        assertEquals(70f, view.getX(), 0f);
    }

    @Test
    public void resumeReloadsThePageOrDropsTheViewOnLowMemory() throws Exception {
        // A resume reloads the open page's URL and keeps the same view.
        CustomRootWebView view = open("https://h/s1", NODE);
        calls.clear();
        controller.pause().resume();
        await("load https://h/s1");
        assertSame(view, only());

        // Under low memory a resume drops the view, so the next start has to build a new one.
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(low);
        controller.pause().resume();
        activity.startWebView("https://h/s2", null, FULL, NODE);
        await("load https://h/s2");
        assertNotSame(view, views().get(views().size() - 1));
    }

    @Test
    public void withReadyResumeRebuildsFromTheResumedUrl() throws Exception {
        // With ready set, a resume first reloads the open URL, which is the second t1 load, and
        // then loads the URL given to setResumedLoadUrl in the same view.
        SevenApplication.ready = true;
        CustomRootWebView view = open("https://h/t1", NODE);
        activity.setResumedLoadUrl("https://h/t2");
        controller.pause().resume();
        await("load https://h/t1", 2);
        await("load https://h/t2");
        assertEquals("https://h/t2", url(view));
    }

    @Test
    public void setWebViewLoginInfoSetsTheFourCookiesAgainOnResume() {
        // Four cookies are set for the base URL, and the base URL is kept without its trailing
        // slash. Each cookie expires three days (259200000 ms) ahead in GMT, with path /, the
        // given domain and HttpOnly.
        activity.setWebViewLoginInfo("https://h.example/", "h.example", "u1", "s1");
        String all = "next_uid=u1; next_sid=s1; next_app_type=android; cid=cid";
        assertEquals(all, CookieManager.getInstance().getCookie("https://h.example/"));
        assertEquals("https://h.example", sevenActivity.getBaseUrl());
        SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = gmt.format(new Date(ShadowSystem.currentTimeMillis() + 3 * 24 * 3600 * 1000L));
        assertEquals(4, Cookies.set.size());
        for (String cookie : Cookies.set) {
            assertTrue(cookie, cookie.endsWith("; expires=" + expires + " GMT; path=/; domain=h.example; HttpOnly;"));
        }

        // After the store is emptied, a resume sets the same four cookies again.
        CookieManager.getInstance().removeAllCookies(null);
        controller.pause().resume();
        assertEquals(all, CookieManager.getInstance().getCookie("https://h.example/"));
    }

    @Test
    public void cidCookieReachesThePageAndBasicAuthAnswersOnlyTheBaseHost() throws Exception {
        // A cid cookie in HttpConnection's store is carried into the web view's store when a page
        // opens, so the page's cookie is cid=abc.
        activity.setWebViewLoginInfo("https://h.example/", "h.example", "u", "s");
        HttpConnection.cookieManager.getCookieStore().add(URI.create("https://h.example/"),
                HttpCookie.parse("Set-Cookie: cid=abc; Path=/").get(0));
        WebView page = page(open("https://h.example/k", NODE));
        assertEquals("cid=abc", CookieManager.getInstance().getCookie("https://h.example/k"));

        // Basic auth answers with HttpConnection's id and password only for the base host. A
        // request from any other host is cancelled.
        HttpConnection.basicId = "id";
        HttpConnection.basicPass = "pw";
        List<String> answers = new ArrayList<>();
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onReceivedHttpAuthRequest(page, auth(answers), "h.example", "realm");
        client.onReceivedHttpAuthRequest(page, auth(answers), "other.example", "realm");
        assertEquals(List.of("id:pw", "cancel"), answers);
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void frameOfEachWebTypeAtTheDisplaySize() throws Exception {
        // At 1080 × 1920, ALIGN_UNDER gives a full-width page 1056 high starting 864 down, which
        // reaches the bottom. BANNER gives 1080 × 50 / 320 = 168 (168.75 truncated) at the top,
        // with the view moved to the banner offset. HIDDEN gives a 0 × 0 frame.
        activity.startWebView("https://h/f", null, ALIGN_UNDER, NODE);
        await("load https://h/f");
        CustomRootWebView view = only();
        View page = page(view);
        assertFrame(page, 1080, 1056, 0, 864);
        CustomRootWebView.bannerOffsetX = 25;
        activity.startWebViewAnimation(0, BANNER, NODE);
        idle();
        assertFrame(page, 1080, 168, 0, 0);
        assertEquals(25f, view.getX(), 0f);
        activity.startWebViewAnimation(0, HIDDEN, NODE);
        idle();
        assertFrame(page, 0, 0, 0, 0);
    }

    static void assertFrame(View v, int width, int height, int x, int y) {
        // Size comes from the layout params and position from getX and getY, truncated to int.
        assertEquals(List.of(width, height, x, y),
                List.of(v.getLayoutParams().width, v.getLayoutParams().height, (int) v.getX(), (int) v.getY()));
    }

    @Test
    public void linksOnThePageAreRewrittenForTheEngine() throws Exception {
        activity.setWebViewLoginInfo("https://h.example/", "h.example", "u", "s");
        activity.startWebView("seven://s", null, FULL, NODE);
        await("scheme seven://s");
        WebView page = page(only());
        assertNull(shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // With auto on, a followed link is loaded by the page itself with simu=1 added, and /top
        // becomes /top/?is_normal=1. offer=flg becomes offer=0 and model_res_type=num becomes 7.
        // The engine is told the original URL, followed by connected.
        auto = true;
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://h.example/a")));
        assertEquals("https://h.example/a?simu=1", shadowOf(page).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(page, request("https://h.example/top"));
        assertEquals("https://h.example/top/?is_normal=1&simu=1", shadowOf(page).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(page, request("https://h.example/a?offer=flg&model_res_type=num"));
        assertEquals("https://h.example/a?offer=0&model_res_type=7&simu=1", shadowOf(page).getLastLoadedUrl());
        // With simu on, portal_app_ver is replaced by a version string. For example, portal
        // version 2.1.0 with SDK version 300 gives 1.0.0.210.300.
        simu = true;
        Debug.PORTAL_VERSION = "2.1.0";
        client.shouldOverrideUrlLoading(page, request("https://h.example/v?portal_app_ver=0"));
        assertEquals("https://h.example/v?portal_app_ver=1.0.0.210.300", shadowOf(page).getLastLoadedUrl());
        auto = false;
        // With auto off, simu=1 is no longer added, but the skill path still gets /?is_normal=1.
        // The holder keeps that URL, and its retry URL is the load before it.
        client.shouldOverrideUrlLoading(page, request("https://h.example/nextavatarskill/strengthcomposition"));
        String skill = "https://h.example/nextavatarskill/strengthcomposition/?is_normal=1";
        assertEquals(skill, shadowOf(page).getLastLoadedUrl());
        assertEquals(skill, WebViewHolder.getInstance().getUrl());
        assertEquals("https://h.example/v?portal_app_ver=1.0.0.210.300", WebViewHolder.getInstance().getRetryUrl());
        assertTrue(calls.containsAll(List.of("load https://h.example/a", "connected")));

        assertTrue(client.shouldOverrideUrlLoading(page, request("seven://go")));
        assertTrue(calls.contains("scheme seven://go"));
        assertTrue(client.shouldOverrideUrlLoading(page, request("cacheclear://")));
        assertTrue(shadowOf(page).wasClearCacheCalled());
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertEquals(skill, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void pageFinishTapTimeoutAndErrorReachTheEngine() throws Exception {
        CustomRootWebView view = open("https://h/e", NODE);
        WebView page = page(view);
        WebViewClient client = shadowOf(page).getWebViewClient();
        String tap = "scheme seven://seven/?p=%7B%22action%22%3A4%7D";
        // A tap before the first onPageFinished sends nothing. Once the page has finished, the
        // engine gets the now URL and a tap sends the tap scheme, but with portal on a tap sends
        // nothing.
        tap(view.getChildAt(0));
        client.onPageStarted(page, "https://h/e", null);
        client.onPageFinished(page, "https://h/e");
        idle();
        assertTrue(calls.contains("now https://h/e"));
        assertFalse(calls.contains(tap));
        tap(view.getChildAt(0));
        assertTrue(calls.contains(tap));
        portal = true;
        calls.clear();
        tap(view.getChildAt(0));
        assertTrue(calls.isEmpty());

        client.onPageStarted(page, "https://h/e2", null);
        // The 30 s timer's task, built as onPageStarted builds it, run as the timer would.
        TimerTask timeout = (TimerTask) Class.forName(CustomRootWebView.SnwWebViewClient.class.getName() + "$1")
                .getDeclaredConstructors()[0].newInstance(client, page);
        // The timeout reports a load error. After it, an error on a subresource is ignored and an
        // error on the main frame is reported again.
        timeout.run();
        idle();
        assertEquals(List.of("error"), calls);
        client.onReceivedError(page, subresource("https://h/e2.png"), error(-2));
        assertEquals(List.of("error"), calls);
        client.onReceivedError(page, request("https://h/e2"), error(-2));
        assertEquals(List.of("error", "error"), calls);
    }

    @Test
    public void htmlPageSendsSevenLinksLoadsAndErrorsToTheEngine() {
        activity.setHtmlDialogView("<p>h</p>", FULL);
        idle();
        WebView page = page(only());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, request("seven://h")));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://h/x")));
        assertNull(shadowOf(page).getLastLoadedUrl());
        client.onReceivedError(page, subresource("https://h/x.png"), error(-1));
        client.onReceivedError(page, request("https://h/x"), error(-6));
        client.onPageFinished(page, "file:///");
        idle();
        assertEquals(List.of("custom seven://h", "load https://h/x", "error -6"), calls.subList(0, 3));
        assertEquals("now file:///", calls.get(calls.size() - 1));
        assertFalse(calls.contains("error -1"));
    }

    /** A request for the page itself (the main frame). */
    static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /** A request for an image or script of the page. */
    static WebResourceRequest subresource(String url) {
        return request(url, false);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy answers getUrl and isForMainFrame. Any other boolean method returns
        // false and everything else returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url)
                                : method.getName().equals("isForMainFrame") ? mainFrame
                                : method.getReturnType() == boolean.class ? false : null);
    }

    static WebResourceError error(int code) {
        // Reports the given error code with a fixed description.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "failed";
            }
        };
    }

    static void tap(View view) {
        // Sends just an ACTION_UP at (1, 1), with no DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static HttpAuthHandler auth(List<String> answers) {
        // Records proceed as "user:password" and cancel as "cancel", in call order.
        return new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
    }
}
