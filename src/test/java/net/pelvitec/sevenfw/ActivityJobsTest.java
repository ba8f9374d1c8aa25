/*
 * Robolectric tests of sevenActivity, launched as MainActivity, with its native engine replaced by
 * the Engine shadow. Engine records each native call as a string and answers the scene and slot
 * queries from static flags the tests set. Helpers launch or start the activity, answer permission
 * requests the way the system delivers them, click dialog buttons and send back keys; each helper
 * ends by idling the main looper so posted work has run before assertions. The static state is
 * shared, so reset clears it before each test, and stopDrawing ends the draw thread and drops the
 * static web screen references afterwards. The tests cover layout fitting, touch mapping,
 * permission and storage failures, deep links, back-key handling, engine dialogs and the surface
 * handshake with the draw thread.
 */
package net.pelvitec.sevenfw;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import jp.renlarix.ndk.webview.SnwNdkViewActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityJobsTest.Engine.class)
public class ActivityJobsTest {

    /** The engine: records what it receives, answers what the test sets. */
    @Implements(sevenActivity.class)
    public static class Engine extends ShadowActivity {
        /**
         * Copy-on-write list, because the draw thread appends calls while the test thread reads
         * and copies the list in await and in the surface tests.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Returned by the engine's scene, waiting-slot and slot queries. They decide how back keys
         * and scene touches are handled.
         */
        static boolean scene, waitSlot, slot;
        static Context sdkContext;

        @Implementation protected static void JNIonCreate(String p, String[] a, Context c, SurfaceView v) { calls.add("create"); }
        @Implementation protected static void nativeOnStart() { calls.add("start"); }
        @Implementation protected static void nativeOnResume() { calls.add("resume"); }
        @Implementation protected static void nativeOnPause() { calls.add("pause"); }
        @Implementation protected static void nativeOnStop() { calls.add("stop"); }
        @Implementation protected static void nativeOnDestroy() { calls.add("destroy"); }
        @Implementation protected static void nativeConnectGabu() { calls.add("gabu"); }
        @Implementation protected static void nativeOnWindowFocusActive(int w, int h) { calls.add("focus " + w + "x" + h); }
        /**
         * t is recorded in hex. In the tests a press arrives as 201, a move as 200 and a release
         * as 202.
         */
        @Implementation protected static void nativeOnTouchEvent(int x, int y, int t) { calls.add("touch " + x + "," + y + " " + Integer.toHexString(t)); }
        @Implementation protected static boolean nativeGetSimulatorSceneSevenActivity() { return scene; }
        @Implementation protected static boolean nativeIsWaitSlot() { return waitSlot; }
        @Implementation protected static boolean nativeIsSlot() { return slot; }
        @Implementation protected static void nativeCancelAutoPlay() { calls.add("cancelAuto"); }
        @Implementation protected static void nativeShowingEndDialog(boolean on) { calls.add("endDialog " + on); }
        @Implementation protected static void nativeFinish() { calls.add("finish"); }
        @Implementation protected static void dialogButtonCallBack(long id) { calls.add("button " + id); }
        @Implementation protected static void nativeOnSurfaceCreated(Surface s) { calls.add("surfaceCreated"); }
        @Implementation protected static void nativeOnSurfaceChanged(int w, int h, Context c) { calls.add("surfaceChanged " + w + "x" + h); }
        @Implementation protected static void nativeSceneNotifySurfaceChanged(int w, int h, Context c) { calls.add("sceneChanged " + w + "x" + h); }
        @Implementation protected static void nativeSceneOnPause() { calls.add("scenePause"); }
        @Implementation protected static void nativeOnSurfaceDestroyed(Surface s) { calls.add("surfaceDestroyed"); }
        /**
         * Keeps the context passed in instead of logging a call, so the SDK test can check which
         * object was handed over.
         */
        @Implementation protected static void nativeSnwSdkInit(Context c) { sdkContext = c; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private sevenActivity activity;

    @Before
    public void reset() throws Exception {
        Engine.calls.clear();
        Engine.scene = Engine.waitSlot = Engine.slot = false;
        Engine.sdkContext = null;
        // dialogCode is static, and -1 stands for no dialog shown; tests compare it after each
        // permission answer. lastBackPressTime is a private static, reset to 0 so the back-hint
        // timing never carries over from another test.
        sevenActivity.dialogCode = -1;
        Field last = sevenActivity.class.getDeclaredField("lastBackPressTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    @After
    public void stopDrawing() {
        if (activity != null) {
            // The surface tests start a draw thread that would otherwise outlive the test and keep
            // calling the engine.
            activity.stopDrawThread();
        }
        // Both static SnwNdkViewActivity fields are cleared, so the web screens built in the SDK
        // test do not reach later tests.
        SnwNdkViewActivity.trustedActivity = null;
        SnwNdkViewActivity.untrustedActivity = null;
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms with a 5 second limit, written in nanoseconds. Used for engine calls
        // that arrive from the draw thread.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Qualifiers set the window before launch. At mdpi, "w1080dp-h2400dp-mdpi" gives a 1080x2400
     * pixel window; an empty string keeps the default.
     */
    private ActivityController<MainActivity> launch(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ActivityController<MainActivity> c = TestDevice.launch();
        activity = c.get();
        return c;
    }

    /** A start with the given permissions denied and storage in the given state. */
    private ActivityController<MainActivity> start(String storage, String... denied) {
        // prepare runs first, then the denied permissions and storage state are set before setup
        // creates the activity. The idle afterwards lets the posted permission checks run.
        TestDevice.prepare();
        shadowOf(app).denyPermissions(denied);
        ShadowEnvironment.setExternalStorageState(storage);
        ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class, TestDevice.launcherIntent()).setup();
        idle();
        activity = c.get();
        return c;
    }

    private void rationale(String permission, boolean show) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    /** Answers the pending request as the system does and returns the permission it asked. */
    private String answer(Activity a, int result, String answered) {
        ShadowActivity s = shadowOf(a);
        ShadowActivity.IntentForResult asked = s.getNextStartedActivityForResult();
        assertNotNull("no request pending", asked);
        ShadowActivity.PermissionsRequest request = s.getLastRequestedPermission();
        assertEquals(0x1000, request.requestCode);
        String permission = request.requestedPermissions[0];
        if (result == GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        s.receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{answered != null ? answered : permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
        return permission;
    }

    private static AlertDialog appDialog(sevenActivity a) {
        // Permission and error dialogs are shown as a DialogFragment under the tag "APP_DIALOG";
        // this returns the dialog inside it.
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("APP_DIALOG")).getDialog();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private static void back(sevenActivity a) {
        // Sends a full press, down then up, so handlers that act on either phase see it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** surfaceChanged as the system calls it; a watchdog breaks a handshake that never ends. */
    private static void changeSurface(ShadowSurfaceView.FakeSurfaceHolder holder) throws InterruptedException {
        // The watchdog sleeps 10 seconds and then interrupts the test thread and sets fired. When
        // emitSurfaceChanged returns in time, interrupting the watchdog ends its sleep and fired
        // stays false. If fired is true, surfaceChanged blocked waiting on the draw thread.
        Thread main = Thread.currentThread();
        AtomicBoolean fired = new AtomicBoolean();
        Thread dog = new Thread(() -> {
            try {
                Thread.sleep(10_000);
                fired.set(true);
                main.interrupt();
            } catch (InterruptedException e) {
                // handshake done
            }
        });
        dog.start();
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 2400);
        dog.interrupt();
        dog.join();
        assertFalse("surfaceChanged deadlocked", fired.get());
    }

    private static FrameLayout root(sevenActivity a) {
        // The activity's own root layout. Child 0 is the SurfaceView and child 1 the web layer
        // whose margins and size the tests check.
        return (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter
        // here.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    private static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void launchReachesEngineFitsNineSixteenAndForwardsLifecycle() {
        // A 1080x2400 window is fitted to 9:16. The width stays 1080, the height becomes 1080*16/9
        // = 1920, and the top margin is (2400-1920)/2 = 240. The engine is told 1080x1920, and
        // launching never reports a pause.
        ActivityController<MainActivity> c = launch("w1080dp-h2400dp-mdpi");
        assertTrue(Engine.calls.containsAll(Arrays.asList("create", "start", "resume", "focus 1080x1920")));
        assertFalse(Engine.calls.contains("pause"));
        FrameLayout.LayoutParams web = (FrameLayout.LayoutParams) root(activity).getChildAt(1).getLayoutParams();
        assertEquals(240, web.topMargin);
        assertEquals(1920, web.height);
        Engine.calls.clear();
        // Controller lifecycle steps reach the engine one for one and in the same order.
        c.pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "stop", "destroy"), Engine.calls);
    }

    @Test
    public void wideWindowGetsBarsAndTouchesArriveLocal() {
        // A 1600x2560 window is wider than 9:16, so the height limits the game area. The width
        // becomes 2560*9/16 = 1440 and the left margin (1600-1440)/2 = 80, with no top margin. Two
        // letterbox bars fill the sides, and the engine is told 1440x2560.
        launch("w1600dp-h2560dp-mdpi");
        FrameLayout root = root(activity);
        FrameLayout.LayoutParams web = (FrameLayout.LayoutParams) root.getChildAt(1).getLayoutParams();
        assertEquals(Arrays.asList(80, 1440, 0), Arrays.asList(web.leftMargin, web.width, web.topMargin));
        int bars = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            bars += root.getChildAt(i) instanceof sevenActivity.LetterboxBarView ? 1 : 0;
        }
        assertEquals(2, bars);
        assertTrue(Engine.calls.contains("focus 1440x2560"));
        View surface = root.getChildAt(0);
        Engine.calls.clear();
        // A move before any press is dropped. The press at (100,50) arrives as 20,50, shifted by
        // the 80 px left margin; the move and release at (110,60) arrive as 30,60.
        touch(surface, MotionEvent.ACTION_MOVE, 100, 50);
        touch(surface, MotionEvent.ACTION_DOWN, 100, 50);
        touch(surface, MotionEvent.ACTION_MOVE, 110, 60);
        touch(surface, MotionEvent.ACTION_UP, 110, 60);
        // In a scene, the press is reported as before. The two moves left of the game area (local
        // x -70 and -75) together produce a single release at 0,0.
        Engine.scene = true;
        touch(surface, MotionEvent.ACTION_DOWN, 100, 50);
        touch(surface, MotionEvent.ACTION_MOVE, 10, 60);
        touch(surface, MotionEvent.ACTION_MOVE, 5, 60);
        assertEquals(Arrays.asList("touch 20,50 201", "touch 30,60 200", "touch 30,60 202",
                "touch 20,50 201", "touch 0,0 202"), Engine.calls);
    }

    @Test
    public void phoneOrStorageDenialShowsDialogsThatFinishOrOpenSettings() {
        // Phone and storage are both denied, and storage is the first permission asked. The engine
        // is not called before the answer.
        MainActivity a = start(Environment.MEDIA_MOUNTED, PHONE, STORAGE).get();
        assertTrue(Engine.calls.isEmpty());
        // Storage denied while the rationale is shown gives dialog 400, and its positive button
        // finishes the activity.
        rationale(STORAGE, true);
        assertEquals(STORAGE, answer(a, DENIED, null));
        assertEquals(400, sevenActivity.dialogCode);
        click(appDialog(a), POSITIVE);
        assertTrue(a.isFinishing());

        a = start(Environment.MEDIA_MOUNTED, PHONE).get();
        assertEquals(PHONE, answer(a, DENIED, null));
        assertEquals(301, sevenActivity.dialogCode);
        // Earlier starts are cleared so the next started activity is the one opened by the
        // positive button. After a phone denial that is the app details settings screen for this
        // package, and the activity also finishes.
        shadowOf(a).clearNextStartedActivities();
        click(appDialog(a), POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        assertTrue(a.isFinishing());

        // Without a rationale, a storage denial gives dialog 401 instead, and its negative button
        // finishes the activity.
        rationale(STORAGE, false);
        a = start(Environment.MEDIA_MOUNTED, STORAGE).get();
        answer(a, DENIED, null);
        assertEquals(401, sevenActivity.dialogCode);
        click(appDialog(a), NEGATIVE);
        assertTrue(a.isFinishing());

        a = start(Environment.MEDIA_MOUNTED, PHONE).get();
        // A grant whose reply names a different permission is treated as an error, dialog 999.
        // Both cancelling it and pressing positive finish the activity. Across all these paths the
        // engine is never called.
        answer(a, GRANTED, "android.permission.CAMERA");
        assertEquals(999, sevenActivity.dialogCode);
        appDialog(a).cancel();
        idle();
        assertTrue(a.isFinishing());
        a = start(Environment.MEDIA_MOUNTED, PHONE).get();
        answer(a, GRANTED, "android.permission.CAMERA");
        click(appDialog(a), POSITIVE);
        assertTrue(a.isFinishing());
        assertTrue(Engine.calls.isEmpty());
    }

    @Test
    public void rationaleDialogAsksAgainAndTheStartThenReachesEngineOnce() {
        // When the rationale applies before any request, dialog 402 appears first and nothing has
        // been requested yet. Its positive button makes the actual request.
        rationale(STORAGE, true);
        ActivityController<MainActivity> c = start(Environment.MEDIA_MOUNTED, STORAGE);
        MainActivity a = c.get();
        assertEquals(402, sevenActivity.dialogCode);
        assertNull(shadowOf(a).getLastRequestedPermission());
        click(appDialog(a), POSITIVE);
        assertEquals(STORAGE, answer(a, GRANTED, null));
        // After the grant, the engine receives create and start only; window focus alone does not
        // report a size.
        c.windowFocusChanged(true);
        assertEquals(Arrays.asList("create", "start"), Engine.calls);
        SurfaceHolder holder = ((SurfaceView) root(a).getChildAt(0)).getHolder();
        // Once the surface exists, the size report follows, at position 3 of the call list.
        a.surfaceCreated(holder);
        assertTrue(Engine.calls.get(3).startsWith("focus "));
    }

    @Test
    public void accountsAndLocationAreAskedOnceEachAndNeverStopTheStart() {
        // Location is asked before accounts and each only once. Denying both shows no dialog and
        // lets the start reach the engine.
        MainActivity a = start(Environment.MEDIA_MOUNTED, ACCOUNTS, LOCATION).get();
        assertEquals(LOCATION, answer(a, DENIED, null));
        assertEquals(ACCOUNTS, answer(a, DENIED, null));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(-1, sevenActivity.dialogCode);
        assertEquals(Arrays.asList("create", "start"), Engine.calls);
    }

    @Test
    public void unmountedStorageShowsErrorAndFinishesWithoutEngine() {
        // With storage unmounted, an error dialog appears at start and its positive button
        // finishes the activity. The engine stays untouched even through pause and stop.
        ActivityController<MainActivity> c = start(Environment.MEDIA_UNMOUNTED);
        AlertDialog d = latest();
        assertEquals("アプリ内部エラー", shadowOf(d).getTitle());
        click(d, POSITIVE);
        assertTrue(c.get().isFinishing());
        c.pause().stop();
        assertTrue(Engine.calls.isEmpty());
    }

    @Test
    public void newIntentKeepsPlaybitQueryAndGabuIdAndMergesExtras() {
        ActivityController<MainActivity> c = launch("");
        // A playbit link keeps its query, here "tid=7", and the new intent's extras are merged
        // into the activity's intent.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sevenapp://playbit?tid=7")).putExtra("k", "v"));
        assertEquals("tid=7", activity.getPlaybitTIDString());
        assertEquals("v", activity.getIntent().getStringExtra("k"));
        // A registidfromgabu link stores its gabu_id and calls nativeConnectGabu.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sevenapp://registidfromgabu?gabu_id=abc")));
        assertEquals("abc", activity.getGabuIDString());
        assertTrue(Engine.calls.contains("gabu"));
        // A playbit link without a query leaves the tid empty after a pause and resume, and a
        // registidfromgabu link without gabu_id leaves the id empty.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sevenapp://playbit")));
        c.pause().resume();
        assertEquals("", activity.getPlaybitTIDString());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sevenapp://registidfromgabu")));
        assertEquals("", activity.getGabuIDString());
    }

    @Test
    public void backOutsideSceneAsksToEndAndYesExits() {
        launch("");
        // Outside a scene, back opens the end dialog and tells the engine it is showing. Negative
        // keeps the app running; positive tells the engine the dialog is gone and finishes.
        back(activity);
        AlertDialog d = latest();
        assertEquals("アプリを終了します\nよろしいですか？", shadowOf(d).getMessage());
        assertTrue(Engine.calls.contains("endDialog true"));
        click(d, NEGATIVE);
        assertFalse(activity.isFinishing());
        back(activity);
        click(latest(), POSITIVE);
        assertTrue(Engine.calls.contains("endDialog false"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backInSceneEndsOnlyWhileSlotWaitsElseHintsOncePerThreeSeconds() {
        launch("");
        // In a scene while the slot waits, back first cancels auto-play. Here the buttons are
        // reversed from the plain end dialog: positive only closes the dialog, and negative
        // finishes.
        Engine.scene = Engine.waitSlot = true;
        back(activity);
        assertTrue(Engine.calls.contains("cancelAuto"));
        click(latest(), POSITIVE);
        assertTrue(Engine.calls.contains("endDialog false"));
        assertFalse(activity.isFinishing());
        back(activity);
        click(latest(), NEGATIVE);
        assertTrue(activity.isFinishing());

        // When the slot is not waiting, back shows a hint toast instead, at most one per 3000 ms
        // counted from the last hint shown. After 4 s the first hint shows; a press exactly 3000
        // ms later shows nothing; 1 ms more (3001 ms since the hint) shows another, whose text
        // depends on whether a slot is running.
        Engine.waitSlot = false;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        back(activity);
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        back(activity);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("変動及び打出停止後にダイアログが表示されます。", ShadowToast.getTextOfLatestToast());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        Engine.slot = true;
        back(activity);
        assertEquals("全リール停止完了後にダイアログが表示されます。", ShadowToast.getTextOfLatestToast());
        // With a web view open, the hint text changes to one about closing the window, and it is
        // still limited by the same 3000 ms gap.
        activity.startWebView("https://example.com/", null, 0, 0);
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
        back(activity);
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ウインドウを閉じて"));
    }

    @Test
    public void engineDialogShowsButtonsAndAnswersTheClickedId() {
        launch("");
        // Buttons are assigned in array order to positive, negative and neutral. A click reports
        // that button's callback id to dialogButtonCallBack, so the neutral click gives 33.
        activity.showDialog("T", "M", new sevenActivity.DialogButton[]{
                button("OK", 11), button("No", 22), button("Later", 33)});
        idle();
        AlertDialog d = latest();
        assertEquals("T", shadowOf(d).getTitle());
        assertEquals("M", shadowOf(d).getMessage());
        assertEquals("OK", d.getButton(POSITIVE).getText());
        assertEquals("No", d.getButton(NEGATIVE).getText());
        click(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("button 33"), filter("button"));
        // With a null title and no buttons, the dialog still shows, but its positive button is
        // hidden.
        activity.showDialog(null, "", new sevenActivity.DialogButton[0]);
        idle();
        d = latest();
        assertTrue(d.isShowing());
        assertEquals(View.GONE, d.getButton(POSITIVE).getVisibility());

        SnwDialogFragment kept = SnwDialogFragment.newInstance();
        // A dialog fragment made non-cancelable stays open when back is pressed on its dialog.
        kept.setCancelable(false);
        kept.show(activity.getSupportFragmentManager(), "KEPT");
        idle();
        kept.getDialog().onBackPressed();
        idle();
        assertTrue(kept.getDialog().isShowing());
    }

    private static sevenActivity.DialogButton button(String title, long id) {
        sevenActivity.DialogButton b = new sevenActivity.DialogButton();
        b.title = title;
        b.callback = id;
        return b;
    }

    private static List<String> filter(String prefix) {
        List<String> out = new java.util.ArrayList<>();
        for (String c : Engine.calls) {
            if (c.startsWith(prefix)) {
                out.add(c);
            }
        }
        return out;
    }

    @Test
    public void surfaceStartsDrawThreadHandsShakeAndDestroyEndsIt() throws Exception {
        launch("w1080dp-h2400dp-mdpi");
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) root(activity).getChildAt(0)).getFakeSurfaceHolder();
        // The activity registers itself as the holder callback, so the loops below reach it like
        // system calls would.
        assertTrue(holder.getCallbacks().contains(activity));
        Engine.calls.clear();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // surfaceChanged must return without waiting on the draw thread. The engine sees
        // surfaceCreated then surfaceChanged at once, while the scene's size change arrives later
        // from the draw thread.
        changeSurface(holder);
        assertEquals(Arrays.asList("surfaceCreated", "surfaceChanged 1080x2400"),
                new java.util.ArrayList<>(Engine.calls).subList(0, 2));
        await(() -> Engine.calls.contains("sceneChanged 1080x2400"));
        // Destroying the surface pauses the scene first, and the engine's surfaceDestroyed is the
        // last call.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
        List<String> all = new java.util.ArrayList<>(Engine.calls);
        List<String> tail = all.subList(all.size() - 2, all.size());
        assertEquals(Arrays.asList("scenePause", "surfaceDestroyed"), tail);
    }

    @Test
    public void pausedSurfaceChangeReachesSceneOnResumeAndExitFinishesThroughDrawLoop() throws Exception {
        ActivityController<MainActivity> c = launch("w1080dp-h2400dp-mdpi");
        SurfaceView view = (SurfaceView) root(activity).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        activity.surfaceCreated(holder);
        // While paused, the size change reaches the engine but not the scene. The scene receives
        // it only after resume.
        c.pause();
        changeSurface(holder);
        assertTrue(Engine.calls.contains("surfaceChanged 1080x2400"));
        assertFalse(Engine.calls.contains("sceneChanged 1080x2400"));
        c.resume();
        await(() -> Engine.calls.contains("sceneChanged 1080x2400"));
        // Leaving through the end dialog finishes the activity by way of the draw loop's call to
        // nativeFinish, with no scene pause on the way out.
        back(activity);
        click(latest(), POSITIVE);
        await(() -> Engine.calls.contains("finish") && activity.isFinishing());
        assertFalse(Engine.calls.contains("scenePause"));
    }

    @Test
    public void removeAndAddSurfaceViewWithTheDebugFlag() {
        launch("");
        // Removing and adding the surface is exercised only with the static Debug.removeSurface
        // flag on. The finally block turns it off again so other tests keep the default.
        Debug.removeSurface = true;
        try {
            activity.removeSurfaceView();
            idle();
            assertFalse(root(activity).getChildAt(0) instanceof SurfaceView);
            // The re-added SurfaceView goes last in the root and registers the activity as its
            // holder callback again.
            activity.addSurfaceView();
            idle();
            FrameLayout root = root(activity);
            SurfaceView added = (SurfaceView) root.getChildAt(root.getChildCount() - 1);
            assertTrue(shadowOf(added).getFakeSurfaceHolder().getCallbacks().contains(activity));
        } finally {
            Debug.removeSurface = false;
        }
    }

    @Test
    public void sdkHooksCloseWebScreensAndInitTheSdk() {
        launch("");
        // Two web screens are open with different URLs, and the close hook finishes both of them.
        SnwNdkViewActivity trusted = Robolectric.buildActivity(SnwNdkViewActivity.class,
                new Intent().putExtra("url", "https://pay.example.com/")).setup().get();
        SnwNdkViewActivity untrusted = Robolectric.buildActivity(SnwNdkViewActivity.class,
                new Intent().putExtra("url", "https://other.test/")).setup().get();
        activity.snwNdkWebViewActivityClose();
        idle();
        assertTrue(trusted.isFinishing());
        assertTrue(untrusted.isFinishing());
        // The SDK init hook passes the activity itself to the engine as its context.
        activity.snwSdkInitFromJNI();
        idle();
        assertSame(activity, Engine.sdkContext);
    }
}
