/*
 * Exercises the engine's HTTP path against a local JDK HttpServer: sevenActivity.connect queues a
 * request, connectUpdate starts it on connectThread, and the result returns through the static
 * connectCallBack, which the Engine shadow records into a blocking queue. The server records every
 * exchange, echoes the body with a numbered cookie, and can hold the first blockHits requests
 * until the release latch opens, which produces timeouts. update joins the running thread before
 * the next connectUpdate so each step starts exactly one queued request. setUp clears the recorded
 * callbacks and the shared cookie store, and tearDown opens the latch and stops the server.
 */
package net.pelvitec.sevenfw;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineHttpJobsTest.Engine.class)
public class EngineHttpJobsTest {

    /** The engine's side: records each connectCallBack. */
    @Implements(sevenActivity.class)
    public static class Engine extends ShadowActivity {
        /**
         * Blocking, because callbacks arrive from the request thread; callback waits up to 10
         * seconds on it.
         */
        static final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        @Implementation
        protected static void connectCallBack(String param, String reHeader, byte[] reBody, long callback) {
            calls.add(new Object[]{param, reHeader, reBody, callback});
        }
    }

    private HttpServer server;
    private final BlockingQueue<HttpExchange> hits = new LinkedBlockingQueue<>();
    private final AtomicInteger hitCount = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because server handler threads read it while the test thread sets it.
     */
    private volatile int blockHits;
    private String base;

    @Before
    public void setUp() throws Exception {
        Engine.calls.clear();
        // The cookie manager is static and would otherwise send cookies from an earlier test.
        HttpConnection.cookieManager.getCookieStore().removeAll();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a held handler from stopping the next request, which the retry after
        // a timeout needs.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.setAttribute("body", body);
            hits.add(exchange);
            // Hits numbered up to blockHits wait for release, at most 10 seconds; later hits
            // answer at once.
            if (hitCount.incrementAndGet() <= blockHits) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // The cookie carries the hit number, so the first response sets "sid=s1".
            exchange.getResponseHeaders().add("Set-Cookie", "sid=s" + hitCount.get());
            exchange.getResponseHeaders().add("X-Reply", "r");
            byte[] out = ("got " + new String(body, "UTF-8")).getBytes("UTF-8");
            try {
                // Only /missing answers 404; write errors are ignored since the client may have
                // dropped a timed-out request.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            } catch (java.io.IOException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opened before stop so handlers still held return instead of waiting out their 10
        // seconds.
        release.countDown();
        server.stop(0);
        sevenActivity instance = sevenActivity.getInstance();
        if (instance != null) {
            // Machine type 1 switches request bodies to JSON, so it is put back to 0 on any
            // instance left running.
            instance.setJenkinsAutoMachineType(0);
        }
    }

    /**
     * Builds the request description: "url" plus name-value header pairs, so json("/a", "X-Token",
     * "t1") adds one header; an odd number of strings throws ArrayIndexOutOfBoundsException.
     */
    private String json(String path, String... headers) throws Exception {
        JSONObject json = new JSONObject().put("url", base + path);
        for (int i = 0; i < headers.length; i += 2) {
            json.put(headers[i], headers[i + 1]);
        }
        return json.toString();
    }

    private static Object[] callback() throws InterruptedException {
        Object[] call = Engine.calls.poll(10, TimeUnit.SECONDS);
        assertTrue("connectCallBack expected", call != null);
        return call;
    }

    /**
     * call[1] is the response header JSON, holding resultCode beside the response headers.
     */
    private static JSONObject header(Object[] call) throws Exception {
        return new JSONObject((String) call[1]);
    }

    private static Thread connectThread(sevenActivity activity) throws Exception {
        Field field = sevenActivity.class.getDeclaredField("connectThread");
        field.setAccessible(true);
        return (Thread) field.get(activity);
    }

    /** The engine's next connectUpdate, once the running request has ended. */
    private static void update(sevenActivity activity) throws Exception {
        Thread running = connectThread(activity);
        if (running != null) {
            running.join(10000);
        }
        activity.connectUpdate();
    }

    @Test
    public void engineRequestIsSentAndAnsweredThroughConnectCallBack() throws Exception {
        MainActivity activity = TestDevice.launch().get();
        String request = json("/a", "X-Token", "t1");
        // Callback id 42 comes back unchanged in call[3]; 5000 is the timeout in milliseconds.
        sevenActivity.connect(request, "k=v".getBytes("UTF-8"), 42L, 5000, 0, false);
        update(activity);

        Object[] call = callback();
        assertEquals(request, call[0]);
        assertEquals(200, header(call).getInt("resultCode"));
        // The JDK server sends header names with one leading capital, so "X-Reply" is read back as
        // "X-reply".
        assertEquals("r", header(call).getString("X-reply"));
        assertArrayEquals("got k=v".getBytes("UTF-8"), (byte[]) call[2]);
        assertEquals(42L, call[3]);
        HttpExchange hit = hits.poll();
        // A non-empty body is sent as a form POST, carrying the caller's headers.
        assertEquals("POST", hit.getRequestMethod());
        assertEquals("t1", hit.getRequestHeaders().getFirst("X-Token"));
        assertEquals("application/x-www-form-urlencoded", hit.getRequestHeaders().getFirst("Content-Type"));
    }

    @Test
    public void machineTypeSendsJsonCookiesAreKeptAndErrorBodiesComeBack() throws Exception {
        MainActivity activity = TestDevice.launch().get();
        sevenActivity.connect(json("/a"), new byte[0], 1L, 5000, 0, false);
        update(activity);
        callback();
        // An empty body turns the request into a GET.
        assertEquals("GET", hits.poll().getRequestMethod());

        activity.setJenkinsAutoMachineType(1);
        sevenActivity.connect(json("/missing"), "{}".getBytes("UTF-8"), 2L, 5000, 0, false);
        update(activity);
        Object[] call = callback();
        assertEquals(404, header(call).getInt("resultCode"));
        assertArrayEquals("got {}".getBytes("UTF-8"), (byte[]) call[2]);
        HttpExchange hit = hits.poll();
        assertEquals("application/json", hit.getRequestHeaders().getFirst("Content-Type"));
        // The second request carries the cookie set by the first response, and the 404 body still
        // reaches the engine.
        assertEquals("sid=s1", hit.getRequestHeaders().getFirst("Cookie"));
    }

    @Test
    public void oneRequestAtATimeAndTimeoutsAreRetried() throws Exception {
        MainActivity activity = TestDevice.launch().get();
        blockHits = 1;
        // Both requests time out after 300 ms; the first allows one retry, the second none.
        sevenActivity.connect(json("/slow"), new byte[0], 1L, 300, 1, false);
        sevenActivity.connect(json("/next"), new byte[0], 2L, 300, 0, false);
        update(activity);
        Thread first = connectThread(activity);
        activity.connectUpdate();
        // A second connectUpdate while a request runs leaves the same thread, so only one request
        // is in flight.
        assertSame(first, connectThread(activity));

        Object[] call = callback();
        assertEquals(1L, call[3]);
        assertEquals(200, header(call).getInt("resultCode"));
        // The first attempt was held past its timeout and its retry answered 200, giving two hits.
        assertEquals(2, hitCount.get());

        // The third hit, which is /next, is now held; without a retry it ends with errorCode and
        // an empty body.
        blockHits = 3;
        update(activity);
        call = callback();
        assertEquals(2L, call[3]);
        assertEquals(HttpConnection.errorCode, header(call).getInt("resultCode"));
        assertEquals(0, ((byte[]) call[2]).length);
    }

    @Test
    public void malformedJsonAndOfflineAnswerTheErrorCodeAndNoUrlNoCallback() throws Exception {
        MainActivity activity = TestDevice.launch().get();
        // Unparsable JSON still answers, echoing the raw string and the callback id with
        // errorCode.
        sevenActivity.connect("{bad", new byte[0], 5L, 5000, 0, false);
        update(activity);
        Object[] call = callback();
        assertEquals("{bad", call[0]);
        assertEquals(5L, call[3]);
        assertEquals(HttpConnection.errorCode, header(call).getInt("resultCode"));

        sevenActivity.connect("{\"X-Token\":\"t\"}", new byte[0], 6L, 5000, 0, false);
        update(activity);
        // A description without "url" ends with no callback; the join makes sure the thread has
        // finished before the queue is checked.
        connectThread(activity).join(10000);
        assertNull(Engine.calls.poll());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        sevenActivity.connect(json("/a"), new byte[0], 7L, 5000, 0, false);
        update(activity);
        call = callback();
        assertEquals(7L, call[3]);
        assertEquals(HttpConnection.errorCode, header(call).getInt("resultCode"));
        // While offline the request answers errorCode without reaching the server, so no hit was
        // ever counted in this test.
        assertEquals(0, hitCount.get());
    }

    @Test
    public void backgroundRequestsWhilePausedAreAllSentByBackgroundService() throws Exception {
        ActivityController<MainActivity> controller = TestDevice.launch();
        Application app = RuntimeEnvironment.getApplication();
        blockHits = 1;
        // While paused, requests flagged true at the end start BackgroundService instead of
        // running on the activity.
        controller.pause();
        sevenActivity.connect(json("/a"), new byte[0], 8L, 5000, 0, true);
        sevenActivity.connect(json("/b"), new byte[0], 9L, 5000, 0, true);
        for (int i = 0; i < 2; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
            // Robolectric does not run started services itself, so each recorded intent is handed
            // to a built service.
            Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        }
        // /a arrives first and is held; once released, callbacks come back in request order, 8
        // then 9.
        assertEquals("/a", hits.poll(10, TimeUnit.SECONDS).getRequestURI().getPath());
        release.countDown();
        assertEquals(8L, callback()[3]);
        assertEquals(9L, callback()[3]);
        assertEquals("/b", hits.poll(10, TimeUnit.SECONDS).getRequestURI().getPath());

        controller.resume();
        sevenActivity.connect(json("/c"), new byte[0], 10L, 5000, 0, true);
        // After resume a flagged request starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
