/*
 * Runs a native library ("SevenPortal") inside one Android activity and connects it to the
 * platform. Lifecycle, surface and touch events are passed to native methods. A separate draw
 * thread paces frames and hands the EGL context to the UI thread through surfaceLock whenever the
 * surface changes. Native code calls the public methods here to queue HTTP requests, show dialogs,
 * web views, loading screens and indicators, write debug logs and read device state; requests run
 * one at a time and answer through connectCallBack. On Android 6 and later, startup waits for the
 * runtime permission checks to finish before initialize() builds the views and native state.
 */
package net.pelvitec.sevenfw;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.impl.cookie.BasicClientCookie2;
import org.json.JSONException;
import org.json.JSONObject;

import jp.sammynet.next.ort.a0159.R;

import net.pelvitec.sevenfw.Debug.Logger;

public class sevenActivity extends FragmentActivity implements SurfaceHolder.Callback,
        CustomRootWebView.CustomRootWebViewDelegate, SnwDialogFragment.DialogListener {

    /**
     * Monitor for pendingConnections, for reads of instance and for finishWebView. It is created
     * in initialize(), so getInstance, connect and connectUpdate need initialize() to have run
     * first.
     */
    private static Object lock;
    /**
     * FIFO queue of ConnectRequest objects. connect() appends to it and connectUpdate() takes
     * index 0. It is static so the static connect() entry point can reach it without an instance.
     */
    private static List pendingConnections;
    /**
     * True from onResume until onPause. The draw thread draws frames only while it is set. While
     * it is clear, connect() may schedule a background job and a finished connection starts the
     * next queued one itself.
     */
    private static boolean resumed;
    /**
     * Wall-clock milliseconds of the last press that isIntervalElapsed accepted.
     */
    private static long lastBackPressTime;
    private static String baseUrl;
    /**
     * Set at the very end of initialize(). connect() schedules background jobs only once it is
     * non-null, and scheduleBackgroundJob uses it as its Context.
     */
    private static sevenActivity instance;

    /**
     * Filled from strings by applyJenkinsAutoParams. The getters below replace some out-of-range
     * values with defaults and write those defaults back here.
     */
    private static int jenkinsRank = 0;
    private static int jenkinsMode = 0;
    private static int jenkinsSet = 0;
    private static int jenkinsSpin = 0;
    /**
     * Counts calls to addJenkinsAutoSet; compared against jenkinsSet.
     */
    private static int jenkinsCounter = 0;
    /**
     * Becomes true only after all eight values in applyJenkinsAutoParams have parsed;
     * isGetJenkinsAuto returns it.
     */
    private static boolean jenkinsConfigured = false;
    private static int jenkinsAuto = 0;
    private static int jenkinsSpeed = 0;
    private static int jenkinsIsLcd = 0;
    private static int jenkinsAutoConnectHttp = 0;
    /**
     * Set by setJenkinsAutoMachineType. Types 1 and 2 select the clamping ranges in
     * getJenkinsAutoRank and getJenkinsAutoSpin. Any value above 0 makes connectUpdate post JSON
     * instead of a form body.
     */
    private static int jenkinsMachineType = 0;
    /**
     * Code of the permission or error dialog currently shown by showPermissionDialog, or -1 when
     * none is shown. onDialogDismiss resets it to -1. The positive, negative and cancel handlers
     * switch on it to choose between finishing, opening settings and asking again.
     */
    public static int dialogCode = -1;
    public static int lastDialogCode = -1;
    /**
     * Id of the download notification channel; createDownloadNotificationChannel assigns the same
     * value again before it creates the channel.
     */
    private static String downloadChannelId = "download_notification";

    /**
     * Created near the end of initialize(). nativeOnDrawFrame on the draw thread, nativeOnPause on
     * the UI thread and connectCallBack on connection threads all hold it, so none of them enters
     * native code while another does.
     */
    private Object nativeLock;
    private FrameLayout rootLayout;
    private FrameLayout webContainer;
    /**
     * Cover image inflated in initialize(). screenCoverON adds it and screenCoverOFF removes it.
     * showWaitDialog brings it in front of the wait indicator.
     */
    private ImageView screenCoverView;
    /**
     * Main web view hosted in webContainer. It is created or replaced only on the UI thread, by
     * startWebView, setHtmlDialogView, startMyPlayData or onFinish, and is null while no page is
     * shown.
     */
    private CustomRootWebView rootWebView;
    /**
     * Separate web view for HTML dialogs. It is used only when SevenApplication.ready is true;
     * otherwise HTML dialogs are loaded into rootWebView.
     */
    private CustomRootWebView htmlDialogWebView;
    /**
     * True while a runtime permission request or its explanation is outstanding.
     * onWindowFocusChanged ignores focus changes while it is set, because the system permission UI
     * takes focus. startDrawThread clears it and replays one focus gain so the layout still gets
     * done.
     */
    private boolean permissionRequested;
    private SurfaceView surfaceView;
    /**
     * False until initialize() completes. The permission checks call initialize() only while it is
     * false, so the activity is built once.
     */
    private boolean initialized;
    /**
     * Created in initialize() on the UI thread, so anything posted to it runs on the UI thread.
     * Methods that post to it without a null check require initialize() to have run.
     */
    private Handler mainHandler;
    /**
     * Holds at most one token. showWaitDialog adds a token only when the queue is empty, and
     * hideWaitDialog removes the indicator once the queue is empty again.
     */
    private List waitDialogQueue;
    SurfaceHolder surfaceHolder;
    private View waitIndicatorView;
    private AnimationDrawable indicatorAnimation;
    private Paint textPaint;
    private RelativeLayout indicatorLayout;
    private ProgressBar indicatorProgress;
    private InputMethodManager inputMethodManager;
    /**
     * True from the moment connectUpdate takes a request until its worker thread has delivered the
     * callback, so only one connection runs at a time.
     */
    private boolean connecting;
    /**
     * True while the app is ending, and on Android 6+ from onCreate until initialize() completes.
     * While it is set, onStart, onResume, onPause and onStop skip their native calls. When the
     * draw loop ends with it set, the draw thread calls nativeFinish and finish.
     */
    private boolean finishing;
    /**
     * Size that the draw thread passes to nativeSceneNotifySurfaceChanged. surfaceChanged writes
     * it from the saved screen size before it releases the draw thread.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Display size read in initialize(). surfaceChanged reports these values instead of the size
     * the surface callback receives.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Width of each black side bar, computed in onWindowFocusChanged; 0 when the content fills the
     * width. showLoadingScreen also uses it.
     */
    private int letterboxOffset;
    /**
     * Fitted content size from onWindowFocusChanged, passed to LoadingView.
     */
    private int windowWidth;
    private int windowHeight;
    private long heapNativeKb;
    private long heapJavaKb;
    private long heapTotalKb;
    private String heapFileName;
    /**
     * Set by onUrlLoad when the URL contains "redraw=1". While it is set, the draw thread
     * invalidates the web views at most once per second.
     */
    private boolean redrawRequested;
    /**
     * Web view request that arrived while the current view was finishing. onFinish turns it into a
     * view when SevenApplication.ready is false.
     */
    private PendingWebRequest pendingWebRequest;
    private TextView connectDebugView;
    private TextView memoryDebugView;
    private LoadingView loadingScreenView;
    /**
     * Messages collected by addTipsMessage for the next LoadingView. removeLoadingScreen clears
     * it.
     */
    private Vector tipsList;
    /**
     * nanoTime of the last posted web view invalidation, used to limit invalidations to one per
     * second.
     */
    private long lastRedrawTime;
    /**
     * Placement of webContainer inside rootLayout, set in onWindowFocusChanged. toLocalPoint and
     * isOutOfBounds use it to map touches on the surface into content coordinates.
     */
    private int marginTop = 0;
    private int marginLeft = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Root layout size captured on the first focus gain that finds the field still 0, then reused
     * on every later focus change even if the root layout changes size.
     */
    private int windowLayoutWidth = 0;
    private int windowLayoutHeight = 0;
    private boolean textFieldShown = false;
    private View textFieldView = null;
    private View letterboxLeftView = null;
    private View letterboxRightView = null;
    private Thread drawThread = null;
    /**
     * Loop condition of the draw thread. Clearing it ends the loop; stopDrawThread and exitApp do
     * this.
     */
    private boolean drawRunning = false;
    private SurfaceHolder holder = null;
    /**
     * Set by surfaceChanged to ask the draw thread to give up the EGL context; the draw thread
     * clears it once it has told native code about the new size. surfaceCreated also clears it.
     */
    private boolean surfaceChangePending = false;
    /**
     * Monitor for the two-way wait/notify handshake between surfaceChanged on the UI thread and
     * the draw thread.
     */
    private Object surfaceLock = new Object();
    private Thread connectThread = null;
    private String loginUrl = null;
    private String loginDomain = null;
    private String loginUid = null;
    private String loginSid = null;
    private String appType = null;
    private String playbitTid = "";
    private String gabuId = "";
    private String customUrl = "";
    private String pendingOpenUrl = "";

    private final static int PERMISSIONS_REQUEST_GET_ACCOUNTS = 1001;
    private final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1002;
    private final static int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1003;
    private final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1004;
    /**
     * A single request code (0x1000 = 4096) used for every runtime permission request.
     * onRequestPermissionsResult tells the requests apart by permissions[0].
     */
    private final int permissionRequestCode = 0x00001000;
    /**
     * Bit 0x01 marks that location has been asked and bit 0x02 that accounts have been asked in
     * the current pass. onRequestPermissionsResult sets a bit whatever the user answers, so each
     * is asked at most once per pass. checkPhoneAndStoragePermissions resets it to 0 when it
     * starts the accounts and location stage.
     */
    int permissionAttempts = 0;
    /**
     * Guards screenCoverON against adding the cover view twice, and tells screenCoverOFF whether
     * there is a cover to remove.
     */
    private boolean screenCoverShown = false;
    /**
     * Last network type seen while HttpConnection reported a connection. isDisconnectedBySwitch
     * uses it once after the connection is lost and then resets it to NONE.
     */
    private NetworkType networkType = NetworkType.NONE;

    static {
        // Loaded in the static initializer, so the library is present before any native method of
        // this class can run. If loading fails, an UnsatisfiedLinkError stops the class from
        // initializing.
        System.loadLibrary("SevenPortal");
        instance = null;
        jenkinsRank = 0;
        jenkinsMode = 0;
        jenkinsSet = 0;
        jenkinsSpin = 0;
        jenkinsCounter = 0;
        jenkinsConfigured = false;
        jenkinsAuto = 0;
        jenkinsSpeed = 0;
        jenkinsIsLcd = 0;
        jenkinsAutoConnectHttp = 0;
        jenkinsMachineType = 0;
        dialogCode = -1;
        lastDialogCode = -1;
        downloadChannelId = "download_notification";
    }

    // Reads the first decimal number of the line starting at offset, as kB, and returns it in bytes.
    private static long readKilobytes(byte[] buffer, int offset) {
        // Stops at the end of the line or of the buffer and returns 0 if no digit appears.
        // Example: from the offset just after "MemTotal" in "MemTotal:     3809084 kB", the colon
        // and spaces are skipped, 3809084 is read, and 3900502016 is returned.
        for (; offset < buffer.length && buffer[offset] != '\n'; offset++) {
            if (buffer[offset] >= '0' && buffer[offset] <= '9') {
                int end;
                for (end = offset + 1; end < buffer.length && buffer[end] >= '0' && buffer[end] <= '9'; end++) {
                }
                // The four-argument String constructor with a high byte of 0 turns each byte into
                // the char of the same value, which is enough for ASCII digits. Multiplying by
                // 1024L widens to long; parseInt itself throws for values above 2147483647.
                return Integer.parseInt(new String(buffer, 0, offset, end - offset)) * 1024L;
            }
        }
        return 0L;
    }

    private void exitApp() {
        // If the draw thread is running, clearing drawRunning lets it leave its loop, see
        // finishing and call nativeFinish and finish itself. Otherwise the activity finishes here
        // directly.
        boolean exiting = drawRunning;

        finishing = true;

        if (exiting) {
            drawRunning = false;
        } else {
            finish();
        }
    }

    public static String getDownloadChannelId() {
        return downloadChannelId;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static sevenActivity getInstance() {
        // Reads instance under the shared lock, so the lock must already exist. initialize()
        // creates it.
        synchronized (lock) {
            return instance;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private NetworkType getNetworkType() {
        NetworkType type = NetworkType.NONE;
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            type = (ni.getType() == ConnectivityManager.TYPE_WIFI) ? NetworkType.WIFI: NetworkType.MOBILEDATA;
        }
        return type;
    }

    public static native void JNIonCreate(String packageName, String[] args, Context context, SurfaceView view);

    @TargetApi(Build.VERSION_CODES.O)
    private NetworkType getNetworkTypeApi26() {
        NetworkType type = NetworkType.NONE;
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network n = cm.getActiveNetwork();
        if (n != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc != null) {
                type = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?
                        NetworkType.WIFI : NetworkType.MOBILEDATA;
            }
        }
        return type;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isAirplaneModeOn() {
        // Reads the global airplane-mode setting, treating a missing value as off.
        return 1 == Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isMobileDataEnabledLegacy() {
        boolean mobileDataEnabled = false;
        try {
            TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Class c = Class.forName(telephonyService.getClass().getName());
            Method m = c.getDeclaredMethod("getDataEnabled");
            m.setAccessible(true);
            mobileDataEnabled = (Boolean)m.invoke(telephonyService);
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private boolean isDataEnabled() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Public API on Android 8+. Returns false when the telephony service is absent.
        return telephonyService != null && telephonyService.isDataEnabled();
    }

    /**
     * Rate-limits back-key messages to one per 3000 ms. It also returns true when the clock has
     * moved behind the stored time. The stamp is updated only when it returns true, so repeated
     * presses do not push the window forward. Example: last accepted at 10000 → a call at 12000
     * returns false; a call at 13001 returns true and stores 13001.
     */
    public static boolean isIntervalElapsed() {
        long current = System.currentTimeMillis();
        if (lastBackPressTime + 3000 < current || current < lastBackPressTime) {
            lastBackPressTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private boolean isMainThread() {
        // Compares the current thread with the main looper's thread; screenCoverON uses it to skip
        // posting when it is already on the UI thread.
        return Thread.currentThread().equals(getMainLooper().getThread());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isWifiOn() {
        // Reads the global Wi-Fi switch setting, not whether a Wi-Fi network is connected; a
        // missing value counts as off.
        return 1 == Settings.Global.getInt(getContentResolver(), Settings.Global.WIFI_ON, 0);
    }

    private static boolean matchesAt(byte[] buffer, int offset, String pattern) {
        int pn = pattern.length();
        // A match needs at least one byte after the pattern inside the buffer. Bytes are compared
        // to chars, so only ASCII patterns can match.
        if (offset + pn >= buffer.length) {
            return false;
        }
        for (int pi = 0; pi < pn; pi++) {
            if (buffer[pi + offset] != pattern.charAt(pi)) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionFor(int permissionRequest) {
        int type = -1;
        String permissionStr = null;

        switch (permissionRequest) {
            case PERMISSIONS_REQUEST_GET_ACCOUNTS:
                type = 102;
                permissionStr = Manifest.permission.GET_ACCOUNTS;
                break;
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                type = 202;
                permissionStr = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                type = 302;
                permissionStr = Manifest.permission.READ_PHONE_STATE;
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                type = 402;
                permissionStr = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                break;
        }

        permissionRequested = true;
        if(shouldShowRequestPermissionRationale(permissionStr)) {
            showPermissionDialog(type);
        } else {
            requestPermissions(new String[]{permissionStr}, permissionRequestCode);
        }
    }

    /**
     * Each argument goes through Integer.parseInt. A non-numeric value throws
     * NumberFormatException, which leaves the fields parsed so far updated and jenkinsConfigured
     * unchanged.
     */
    public static void applyJenkinsAutoParams(String rank, String mode, String set, String spin,
                                              String auto, String speed, String isLcd, String connect) {
        jenkinsRank = Integer.parseInt(rank);
        jenkinsMode = Integer.parseInt(mode);
        jenkinsSet = Integer.parseInt(set);
        jenkinsSpin = Integer.parseInt(spin);
        jenkinsAuto = Integer.parseInt(auto);
        jenkinsSpeed = Integer.parseInt(speed);
        jenkinsIsLcd = Integer.parseInt(isLcd);
        jenkinsAutoConnectHttp = Integer.parseInt(connect);
        Logger.error("SevenActivity", "JDOE2::rank = " + jenkinsRank +
                        " mode = " + jenkinsMode + " set = " + jenkinsSet + " spin = " + jenkinsSpin);
        jenkinsConfigured = true;
    }

    /**
     * Builds rootLayout and sets it as content only on the first call. A new SurfaceView is added
     * on every call, because addSurfaceView can call this again after removeSurfaceView.
     * Registering this activity as the holder callback is what leads to surfaceCreated and the
     * start of the draw thread.
     */
    private void startSurfaceView(String account) {
        Logger.error("sevenActivity", "checkFlow_startSurfaceView");
        if (rootLayout == null) {
            nativeSetDebugLoginId(account);
            rootLayout = new FrameLayout(getApplicationContext());
            setContentView(rootLayout);
        }
        surfaceView = new SurfaceView(getApplicationContext());
        surfaceView.getHolder().addCallback(this);
        // Added before webContainer on the first call, so web views stack above the game surface.
        rootLayout.addView(surfaceView);

        if (webContainer == null) {
            webContainer = new FrameLayout(getApplicationContext());
            rootLayout.addView(webContainer);
        }

        if (Debug.DEBUG) {
            if (Debug.enabled) {
                if (memoryDebugView == null) {
                    memoryDebugView = new TextView(getApplicationContext());
                    memoryDebugView.setTextColor(Color.BLUE);
                    memoryDebugView.setText("N/A");
                    memoryDebugView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                    memoryDebugView.setGravity(Gravity.RIGHT);
                    memoryDebugView.setBackgroundColor(Color.argb(0x80, 0xff, 0xff, 0xff));
                    rootLayout.addView(memoryDebugView);
                }
            }
        }

        // The listener holds the activity only weakly and maps touches through toLocalPoint.
        surfaceView.setOnTouchListener(new SurfaceTouchListener(this));
    }

    /**
     * Static entry point for native code. It only enqueues the request; connectUpdate starts it. A
     * background request made while the activity is paused also schedules a background job, but
     * only after initialize() has set instance.
     */
    public static void connect(String json, byte[] bodyBytes, long callbackId,
                               int timeoutMs, int maxRetry, boolean background) {
        synchronized (lock) {
            pendingConnections.add(new ConnectRequest(json, bodyBytes, callbackId,
                    timeoutMs, maxRetry));
            if (background) {
                if (!resumed) {
                    if(instance != null) {
                        scheduleBackgroundJob();
                    }
                }
            }
        }
    }

    public static native void connectCallBack(String param, String reHeader, byte[] reBody, long callback);

    public static native void dialogButtonCallBack(long callback);

    /**
     * Appends "[yyyy/MM/dd_HH:mm:ss] message" to process/ plus heapFileName under the resource
     * root. heapFileName is set only in debug builds. mkdir creates only the last directory level
     * and also returns false when the directory already exists, so the log line can appear without
     * any failure. Write errors are printed and ignored.
     */
    private void writeProcessMemoryLog(String message) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("'['yyyy/MM/dd_HH:mm:ss']' ");
        String stamp = sdf.format(date);
        String path = getResourceRootDir() + "process/" + heapFileName;

        File file = new File(path);

        if (file.getParentFile().mkdir() == false) {
            Logger.error("writeProcessMemory", "directory not created");
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(stamp + message + "\n");
            bw.flush();
            // Closing the BufferedWriter closes fos as well; the second close in finally has no
            // further effect on an already closed FileOutputStream.
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static native void nativeCancelAutoPlay();

    public static native void nativeClearDialogStack();

    public static native void nativeClearScene();

    public static native void nativeClearWebView();

    public static native void nativeConnectGabu();

    public static native void nativeConnectedInWebView();

    public static native void nativeDebugNoPFLoginFlag(boolean flag);

    public static native void nativeEventCustomScheme(String url);

    public static native void nativeFinish();

    public static native byte nativeGetActivityGpuAccelerationFlag();

    public static native boolean nativeGetSimulatorSceneSevenActivity();

    public static native void nativeInitMyPlayData();

    public static native boolean nativeIsShowingPlatformWebView();

    public static native boolean nativeIsSlot();

    public static native boolean nativeIsWaitSlot();

    public static native void nativeLoadDebugFlag();

    public static native void nativeLoadError();

    public static native void nativeLoadWithError(int errorCode);

    public static native void nativeOnDestroy();

    public static native void nativeOnDrawFrame(Context context);

    public static native void nativeOnPause();

    public static native void nativeOnResume();

    public static native void nativeOnStart();

    public static native void nativeOnStop();

    public static native void nativeOnSurfaceChanged(int width, int height, Context activity);

    public static native void nativeOnSurfaceCreated(Surface surface);

    public static native void nativeOnSurfaceDestroyed(Surface surface);

    public static native void nativeOnTouchEvent(int x, int y, int type);

    public static native void nativeOnWindowFocusActive(int width, int height);

    public static native void nativeReleaseEglCurrentContext();

    public static native void nativeSceneNotifySurfaceChanged(int surfaceWidth, int surfaceHeight, Context activity);

    public static native void nativeSceneOnPause();

    public static native void nativeSceneOnResume();

    public static native void nativeSetActivity(Activity activity, AssetManager assetmanager);

    public static native void nativeSetDebugLoginId(String account);

    public static native void nativeSetNowUrl(String url);

    public static native void nativeSetScreenCoverFlag(boolean flg);

    public static native void nativeSetUrlScheme(Activity activity, String url);

    public static native void nativeShouldStartLoadWithRequest(String url);

    public static native void nativeShowingEndDialog(boolean onShow);

    public static native void nativeSnwSdkInit(Context context);

    public static native void nativeStartAnimation();

    public static native void nativeStopAnimation();

    public static native void nativeWebViewDidFinishLoad();

    public static native boolean nativeisSimulationMode();

    @TargetApi(Build.VERSION_CODES.O)
    private void createDownloadNotificationChannel() {
        NotificationChannel channel = null;
        downloadChannelId = "download_notification";
        channel = new NotificationChannel(
                downloadChannelId,
                "ダウンロード通知",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setShowBadge(false);
        NotificationManager manager = getInstance().getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    /**
     * Uses the static instance as the Context, so callers must ensure instance is set; connect()
     * checks this. The job runs BackgroundService with Trigger.NOW under the tag "background_tag".
     * Any result other than 0 (success) is only logged.
     */
    public static void scheduleBackgroundJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(instance));
        int result = dispatcher.schedule(
                dispatcher.newJobBuilder()
                        .setService(BackgroundService.class)
                        .setTag("background_tag")
                        .setTrigger(Trigger.NOW)
                        .build()
        );

        if (result != 0) {
            Logger.error("CreateBackGroundJub", "schedule error");
        }
    }

    public static native void setJNI();

    private void initialize() {

        Logger.error("sevenActivity", "checkFlow_Initialize");
        // Stays false until the end, so the permission flow does not call initialize() again if a
        // callback arrives while this method is still running.
        initialized = false;
        // Handles the launch intent the same way as a later one, so playbit or gabu data in the
        // starting URI is picked up.
        onNewIntent(getIntent());
        boolean isMediaUnAvailable;

        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            isMediaUnAvailable = false;
        } else {
            isMediaUnAvailable = true;
        }

        // Without mounted external storage, startup stops here. The dialog's OK button and cancel
        // both finish the activity, and finishing stays true so lifecycle callbacks skip native
        // work.
        if (isMediaUnAvailable) {
            Logger.logDebug("ExtraStrage None");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("アプリ内部エラー");
            builder.setMessage("データインストールされている\n外部記憶メディア(SDカードなど)を\n正しくマウントしてください。");
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Logger.debug("AlertDialog", "push out side");
                    finishing = true;
                    finish();
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.debug("AlertDialog", "push ok");
                    finishing = true;
                    finish();
                }
            });
            finishing = true;
            builder.show();
            return;
        }

        // Debug flags are loaded before the activity and asset manager are passed to native code.
        nativeLoadDebugFlag();
        nativeSetActivity(this, getResources().getAssets());

        // From here on, onStart, onResume, onPause and onStop make their native calls.
        finishing = false;
        pendingWebRequest = null;

        redrawRequested = false;

        lastRedrawTime = 0;
        // Only a temporary layout. startSurfaceView, called further down in this method, replaces
        // it with rootLayout because rootLayout is still null.
        setContentView(R.layout.title_layout);

        if (Debug.DEBUG) {
            TextView tv = findViewById(R.id.versionName);
            tv.setText("Ver:" + DebugLoginActivity.getVersionName(this));
            tv.setVisibility(View.VISIBLE);

            tv = findViewById(R.id.portalVersion);
            tv.setText("PortalVer:" + Debug.PORTAL_VERSION);
            tv.setVisibility(View.VISIBLE);

            Date date = new java.util.Date();
            // Debug builds name the heap log by start time, e.g. heap_20240102_030405.txt. In
            // other builds heapFileName stays null.
            SimpleDateFormat sdf = new java.text.SimpleDateFormat("'heap_'yyyyMMdd_HHmmss'.txt'");
            heapFileName = sdf.format(date);
        }
        HttpConnection.setConnectivityManager((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Makes java.net connections in this process use HttpConnection's cookie store.
        CookieHandler.setDefault(HttpConnection.cookieManager);

        // Bound to the looper of the calling thread. initialize() runs from onCreate or from
        // permission callbacks, both on the UI thread.
        mainHandler = new Handler();

        // keepScreen posts to mainHandler, so the keep-screen-on flag takes effect after
        // initialize() returns.
        keepScreen(true);

        waitDialogQueue = new ArrayList();
        waitIndicatorView = null;
        indicatorAnimation = null;
        indicatorLayout = null;
        indicatorProgress = null;

        textPaint = new Paint();
        Typeface typeface = null;
        // Three system font files are tried in order. If none exists, textPaint keeps the default
        // typeface and only a warning is logged.
        File fontFile = new File("/system/fonts/MTLc3m.ttf");
        if (fontFile.exists()) {
            typeface = Typeface.createFromFile(fontFile);
        } else {
            fontFile = new File("/system/fonts/MTLmr3m.ttf");
            if (fontFile.exists()) {
                typeface = Typeface.createFromFile(fontFile);
            } else {
                fontFile = new File("/system/fonts/Roboto-Regular.ttf");
                if (fontFile.exists()) {
                    typeface = Typeface.createFromFile(fontFile);
                } else {
                    Logger.warn("sevenActivity", "font setting error.");
                }
            }
        }
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }

        // The connection queue and its lock are created here. connect() or getInstance() called
        // before this point would find them null.
        pendingConnections = new ArrayList();
        connecting = false;
        lock = new Object();
        heapJavaKb = 0;
        heapNativeKb = 0;
        heapTotalKb = 0;

        tipsList = new Vector();

        if(Debug.DEBUG) {
            connectDebugView = new TextView(getApplicationContext());
            connectDebugView.setTextColor(Color.RED);
            connectDebugView.setText("Connect");
        }

        // Registers the JNI bindings before the first native scene call that follows.
        setJNI();

        nativeClearScene();

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textFieldView = inflater.inflate(R.layout.edittext_layout, null);

        String account = "";
        // In debug builds, or when FORCE_APP_CONNECT is set, intent extras can supply a debug
        // login id, the no-login flag and the memory overlay switch.
        if (Debug.DEBUG || Debug.FORCE_APP_CONNECT) {
            Intent intent = getIntent();
            if (intent.hasExtra("id")) {
                account = intent.getStringExtra("id");
            }
            if (intent.hasExtra("flag")) {
                nativeDebugNoPFLoginFlag(intent.getBooleanExtra("flag", false));
            }

            if (intent.hasExtra("memory")) {
                Debug.enabled = intent.getBooleanExtra("memory", false);
            }
        }

        Point size = new Point();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display size becomes the screen size. surfaceChanged later reports these
        // numbers to native code.
        windowManager.getDefaultDisplay().getSize(size);
        setScreenWidth(size.x);
        setScreenHeight(size.y);

        // The SurfaceView must exist before JNIonCreate, which receives it.
        startSurfaceView(account);

        JNIonCreate(this.getPackageName(), null, this, surfaceView);

        // Reads at most 1024 bytes of /proc/meminfo and scans it line by line until a MemTotal
        // line gives a non-zero size. The result in bytes is stored in Debug.startTime; it stays 0
        // if the line is not found.
        if (Debug.DEBUG && Debug.enabled) {
            byte[] proc = new byte[1024];
            try {
                Debug.startTime = 0;
                FileInputStream fisProc = new FileInputStream("/proc/meminfo");
                int bytesRead = fisProc.read(proc);
                fisProc.close();

                long totalMemory = 0;
                for (int i = 0; i < bytesRead && totalMemory == 0; i++) {
                    if (matchesAt(proc, i, "MemTotal")) {
                        // Skips the eight characters of "MemTotal" so readKilobytes starts at the
                        // colon and reads the first number after it.
                        i += 8;
                        totalMemory = readKilobytes(proc, i);
                    }
                    // Moves to the newline; the for loop's i++ then steps to the start of the next
                    // line.
                    while (i < 1024 && proc[i] != '\n') {
                        ++i;
                    }
                }
                Debug.startTime = totalMemory;
            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        // Created before instance is published and before initialized turns true.
        nativeLock = new Object();

        View coverView = inflater.inflate(R.layout.screen_cover, null);
        if (coverView != null) {
            screenCoverView = coverView.findViewById(R.id.screen_cover);
        }
        // Publishing instance lets connect() schedule background jobs and lets
        // createDownloadNotificationChannel reach the service through getInstance().
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDownloadNotificationChannel();
        }
        initialized = true;
    }

    public static native void textFieldCallback(String string);

    private void truncateFile(String fileName) {
        // An existing file is cut to zero bytes by opening it without append and writing an empty
        // string. A missing file is not created.
        final File file = new File(fileName);
        if (file.exists() == true) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file, false);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                BufferedWriter bw = new BufferedWriter(osw);
                bw.write("");
                bw.flush();
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void checkPhoneAndStoragePermissions() {
        // Below Android 6 permissions are granted at install time, and onCreate initializes
        // directly instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        Context context = this.getBaseContext();

        // Only permissions the manifest declares are checked. When both phone and storage are
        // missing, storage wins because it is assigned last. Phone is asked on the next pass,
        // which starts when the storage result is granted.
        int needRequest = 0;
        if (hasPermissionRequested(Manifest.permission.READ_PHONE_STATE, context)) {
            if(this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                needRequest = PERMISSIONS_REQUEST_READ_PHONE_STATE;
            }
        }

        if (hasPermissionRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE, context)) {
            if(this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                needRequest = PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
            }
        }

        if(0 != needRequest) {
            requestPermissionFor(needRequest);
        }else if(!initialized) {
            // Phone and storage are settled, so the accounts and location stage begins with a
            // fresh attempt mask.
            permissionAttempts = 0;
            checkAccountAndLocationPermissions();
        }
        return;
    }

    private void checkAccountAndLocationPermissions() {
        // The second stage of the permission flow, reached from checkPhoneAndStoragePermissions
        // and re-entered after each accounts or location answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        Context context = this.getBaseContext();

        int needRequest = 0;
        if (hasPermissionRequested(Manifest.permission.GET_ACCOUNTS, context)) {
            System.out.println("GET_ACCOUNTS : permission = " + this.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                    + " / flag = " + this.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)
                    + " / cnt = " + permissionAttempts);
            if(this.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Bit 0x02 means accounts were already asked in this pass, so a refusal does not
                // lead to a second request.
                if( (permissionAttempts & 0x02) == 0) {
                    needRequest = PERMISSIONS_REQUEST_GET_ACCOUNTS;
                }
            }
        }
        if (hasPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, context)) {
            System.out.println("ACCESS_FINE_LOCATION : permission = " + this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    + " / flag = " + this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    + " / cnt = " + permissionAttempts);
            if(this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Bit 0x01 plays the same role for location. When both are missing, location is
                // asked first because it is assigned last.
                if( (permissionAttempts & 0x01) == 0) {
                    needRequest = PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION;
                }
            }
            // PPSDKUtil.init runs here only when location is granted; pre-M startup calls it
            // unconditionally in onCreate.
            if(this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                PPSDKUtil.init(this.getApplicationContext());
            }
        }

        // When nothing remains to ask, startup completes. onStart is called by hand because the
        // system's onStart already ran while finishing was still true and skipped nativeOnStart.
        if(0 != needRequest) {
            requestPermissionFor(needRequest);
        }else if(!initialized) {
            initialize();
            onStart();
        }
        return;
    }

    public void dismissAppDialog() {
        // Looks up the "APP_DIALOG" fragment and dismisses it only if it is attached and is a
        // SnwDialogFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("APP_DIALOG");
        if (fragment != null && fragment.isAdded() && fragment instanceof SnwDialogFragment) {
            ((SnwDialogFragment)fragment).dismiss();
        }
    }

    public void showEndDialog(boolean cancelable) {
        // Both variants are non-cancelable; the parameter only chooses the wording and the
        // buttons. In the cancelable variant the positive button carries the cancel label and only
        // reports the dialog closed. The negative button exits through exitApp without reporting
        // the dialog closed. nativeShowingEndDialog(true) is sent after show().
        AlertDialog.Builder builder = null;

        if (cancelable){
            builder = new AlertDialog.Builder(this);
            builder.setTitle("確認");
            builder.setMessage("アプリを終了しますか？\n※正常に遊技を終了するには「精算」する必要があります。\n" +
                    "※遊技開始から一定時間経過すると強制的に精算されます。");
            builder.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    nativeShowingEndDialog(false);
                }
            });
            builder.setNegativeButton("終了", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitApp();
                }
            });
        }else {
            builder = new AlertDialog.Builder(this);
            builder.setTitle("確認");
            builder.setMessage("アプリを終了します\nよろしいですか？");
            builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    nativeShowingEndDialog(false);
                    exitApp();
                }
            });
            builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    nativeShowingEndDialog(false);
                }
            });
        }

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        nativeShowingEndDialog(true);
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public String[] getRequestedPermissions(Context context) {
        // Returns the permissions declared in this package's manifest, or null when the package is
        // not found or declares none.
        PackageManager manager = context.getPackageManager();
        PackageInfo info;

        try {
            info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        }catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return info.requestedPermissions;
    }

    public boolean hasPermissionRequested(String permission, Context context) {
        // A null permission or context returns false without querying the package manager.
        if (permission != null && context != null) {
            String[] permissions = getRequestedPermissions(context);
            if (permissions == null) {
                return false;
            }
            for (String requested : permissions) {
                if (requested.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isOutOfBounds(int x, int y) {
        // Bounds are inclusive, so a touch exactly on the right or bottom edge (x == viewWidth)
        // still counts as inside.
        return x < 0 || x > viewWidth || y < 0 || y > viewHeight;
    }

    public void setScreenHeight(int height) {
        screenHeight = height;
    }

    public void setScreenWidth(int width) {
        screenWidth = width;
    }

    public void showPermissionDialog(int type) {
        // Returns when an "APP_DIALOG" fragment already exists, so only one permission dialog is
        // shown at a time. The hundreds digit of type picks the permission: 1 accounts, 2
        // location, 3 phone, 4 storage. The last digit picks the kind: 0 ends the app, 1 offers
        // the settings screen, 2 explains and asks. 999 is an unexpected-error dialog.
        if (getSupportFragmentManager().findFragmentByTag("APP_DIALOG") != null) {
            return;
        }
        SnwDialogFragment snwDialogFragment = SnwDialogFragment.newInstance();
        switch (type) {
            case 100:
                dialogCode = type;
                snwDialogFragment.setMessage("連絡先へのアクセスが許可されていません。アプリを終了します。");
                snwDialogFragment.setPositiveText("OK");
                snwDialogFragment.setNegativeText("");
                snwDialogFragment.setCancelable(true);
                break;
            case 101:
                dialogCode = type;
                snwDialogFragment.setMessage("連絡先へのアクセスが許可されていません。アプリ情報の「許可」から「連絡先」を有効にしてください。");
                snwDialogFragment.setPositiveText("設定を開く");
                snwDialogFragment.setNegativeText("キャンセル");
                snwDialogFragment.setCancelable(true);
                break;
            case 102:
                dialogCode = type;
                snwDialogFragment.setMessage("このアプリでプッシュ通知を受け取るためには連絡先へのアクセスを許可してください。");
                snwDialogFragment.setPositiveText("次へ");
                snwDialogFragment.setNegativeText("");
                snwDialogFragment.setCancelable(true);
                break;
            case 200:
                dialogCode = type;
                snwDialogFragment.setMessage("位置情報へのアクセスが許可されていません。アプリを終了します。");
                snwDialogFragment.setPositiveText("OK");
                snwDialogFragment.setNegativeText("");
                snwDialogFragment.setCancelable(true);
                break;
            case 201:
                dialogCode = type;
                snwDialogFragment.setMessage("位置情報へのアクセスが許可されていません。アプリ情報の「許可」から「位置情報」を有効にしてください。");
                snwDialogFragment.setPositiveText("設定を開く");
                snwDialogFragment.setNegativeText("キャンセル");
                snwDialogFragment.setCancelable(true);
                break;
            case 202:
                dialogCode = type;
                snwDialogFragment.setMessage("このアプリではユーザーの利便性向上のため位置情報を取得しています。");
                snwDialogFragment.setPositiveText("次へ");
                snwDialogFragment.setNegativeText("");
                snwDialogFragment.setCancelable(true);
                break;
            case 300:
                dialogCode = type;
                snwDialogFragment.setMessage("電話へのアクセスが許可されていません。アプリを終了します。");
                snwDialogFragment.setPositiveText("OK");
                snwDialogFragment.setNegativeText("");
                snwDialogFragment.setCancelable(true);
                break;
            case 301:
                dialogCode = type;
                snwDialogFragment.setMessage("電話へのアクセスが許可されていません。アプリ情報の「許可」から「電話」を有効にしてください。");
                snwDialogFragment.setPositiveText("設定を開く");
                snwDialogFragment.setNegativeText("キャンセル");
                snwDialogFragment.setCancelable(true);
                break;
            case 302:
                dialogCode = type;
                snwDialogFragment.setMessage("このアプリではユーザー情報識別のために電話へのアクセス許可が必要です。");
                snwDialogFragment.setPositiveText("次へ");
                snwDialogFragment.setNegativeText("");
                snwDialogFragment.setCancelable(true);
                break;
            case 400:
                dialogCode = type;
                snwDialogFragment.setMessage("ストレージへのアクセスが許可されていません。アプリを終了します。");
                snwDialogFragment.setPositiveText("OK");
                snwDialogFragment.setNegativeText("");
                snwDialogFragment.setCancelable(true);
                break;
            case 401:
                dialogCode = type;
                snwDialogFragment.setMessage("ストレージへのアクセスが許可されていません。アプリ情報の「許可」から「ストレージ」を有効にしてください。");
                snwDialogFragment.setPositiveText("設定を開く");
                snwDialogFragment.setNegativeText("キャンセル");
                snwDialogFragment.setCancelable(true);
                break;
            case 402:
                dialogCode = type;
                snwDialogFragment.setMessage("このアプリではデータを読み込むためにストレージへのアクセス許可が必要です。");
                snwDialogFragment.setPositiveText("次へ");
                snwDialogFragment.setNegativeText("");
                snwDialogFragment.setCancelable(true);
                break;
            case 999:
                dialogCode = type;
                snwDialogFragment.setMessage("予期せぬエラーが発生しました。アプリを終了します。");
                snwDialogFragment.setPositiveText("OK");
                snwDialogFragment.setNegativeText("");
                snwDialogFragment.setCancelable(true);
                break;
            default:
                break;
        }
        // An unknown type leaves dialogCode unchanged; while it is -1, nothing is shown.
        if (0 <= dialogCode) {
            snwDialogFragment.setTitle(getTitle().toString());
            snwDialogFragment.show(getSupportFragmentManager(), "APP_DIALOG");
        }
    }

    @Override
    public void onClosed() {
        // Delegate callback from the web view; native code is told to clear its web view state.
        nativeClearWebView();
    }

    public void startDrawThread() {
        Logger.error("=============", "=============================");
        Logger.error("sevenActivity", "checkFlow_startDrawableThread");
        // Any previous thread is stopped and joined first, so at most one draw loop runs.
        stopDrawThread();
        drawRunning = true;
        final Context activity = this;
        drawThread = new Thread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public synchronized void run() {
                Logger.error("sevenActivity", "checkFlow_startDrawableThread:run()_start");
                long timeDraw = System.nanoTime();
                // Paired with nativeSceneOnPause at the end of run() when the loop ends without
                // finishing.
                nativeSceneOnResume();
                long timeNative = timeDraw;
                long timeLogWrite = timeNative;
                // contexted records that the EGL context was already released while paused with a
                // surface change pending, so the resumed loop skips a second release. surfaced
                // stays false until the first surface change has been passed on; no frame is drawn
                // before that.
                boolean contexted = false;
                boolean surfaced = false;
                while (drawRunning) {
                    if (resumed) {
                        // Handshake with surfaceChanged: that method sets the flag, interrupts
                        // this thread and waits on surfaceLock.
                        if (surfaceChangePending) {
                            if (!contexted) {
                                synchronized (surfaceLock) {
                                    // The context is released on this thread so the UI thread can
                                    // use it in nativeOnSurfaceChanged. notify wakes
                                    // surfaceChanged. Thread.interrupted clears the interrupt
                                    // surfaceChanged sent, so wait() blocks instead of throwing at
                                    // once. The wait lasts until surfaceChanged notifies back.
                                    nativeReleaseEglCurrentContext();
                                    surfaceLock.notify();
                                    Thread.interrupted();
                                    try {
                                        surfaceLock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Runs after the UI thread has finished nativeOnSurfaceChanged, so
                            // native scene code sees the new size on the draw thread.
                            nativeSceneNotifySurfaceChanged(surfaceWidth, surfaceHeight, activity);
                            surfaceChangePending = false;
                            contexted = false;
                            surfaced = true;
                        }
                        long current = System.nanoTime();
                        // about 60 frames per second
                        if (current > timeDraw + 16666666L) {
                            if (surfaced) {
                                synchronized (nativeLock) {
                                    nativeOnDrawFrame(activity);
                                }
                            }
                            // The next frame is timed from now, so a late frame does not cause a
                            // burst of catch-up frames.
                            timeDraw = current;
                        }

                        // Debug memory overlay. On Jelly Bean and later it refreshes every 5 s
                        // from the per-process PSS and system memory info. Older systems refresh
                        // every 20 s from PSS sums and the MemTotal read in initialize().
                        if (Debug.DEBUG && Debug.enabled) {
                            long timeNow = System.nanoTime();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (timeNow > timeNative + 5000000000L) {
                                    System.gc();

                                    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

                                    StringBuilder msg = new StringBuilder();
                                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

                                    List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
                                    // A single-element pid array that stays 0 if no running
                                    // process has this package's name.
                                    int[] pids = new int[1];
                                    if (procList != null) {
                                        for (ActivityManager.RunningAppProcessInfo info : procList) {
                                            if (getPackageName().equals(info.processName)) {
                                                pids[0] = info.pid;
                                                break;
                                            }
                                        }
                                    }
                                    android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
                                    long usePss = 0;
                                    if (memoryInfoArray != null) {
                                        for (android.os.Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                                            // getTotalPss is in kB; the last entry returned wins.
                                            usePss = pidMemoryInfo.getTotalPss();
                                        }
                                    }

                                    activityManager.getMemoryInfo(memoryInfo);

                                    msg.append("[use:");
                                    // kB to MB, floored to two decimals. Example: 123456 kB →
                                    // 120.5625 → floor(12056.25) / 100 = 120.56.
                                    msg.append(Math.floor(usePss / 1024.0f * 100.0f) / 100.0);
                                    msg.append("] [free:");
                                    // availMem is in bytes, so it is divided by 1024 twice; total
                                    // is shown in whole MB.
                                    msg.append(Math.floor(memoryInfo.availMem / 1024.0f / 1024.0f * 100.0f) / 100.0);
                                    msg.append("] [total:");
                                    msg.append(memoryInfo.totalMem / 1024L / 1024L);
                                    msg.append("] MB");
                                    final String usedMemory = msg.toString();

                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.logDebug(usedMemory);
                                            memoryDebugView.setText(usedMemory);
                                        }
                                    });
                                    // The overlay refreshes on every pass, but a file line is
                                    // written only after Debug.timeoutNanos have passed since the
                                    // last write.
                                    if (timeNow > Debug.timeoutNanos + timeLogWrite) {
                                        writeProcessMemoryLog(usedMemory);
                                        timeLogWrite = timeNow;
                                    }
                                    timeNative = timeNow;
                                }
                            } else {
                                int index = 0;
                                if (timeNow > timeNative + 20000000000L) {
                                    System.gc();

                                    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

                                    StringBuilder msg = new StringBuilder();

                                    List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
                                    int[] pids = null;
                                    int pid = -1;
                                    if (procList != null) {
                                        pids = new int[procList.size()];
                                        int i = 0;
                                        for (ActivityManager.RunningAppProcessInfo pidInfo : procList) {
                                            pids[i] = pidInfo.pid;

                                            if (getPackageName().equals(pidInfo.processName)) {
                                                // pid holds the list index of this app's process,
                                                // not its process id. getProcessMemoryInfo returns
                                                // entries in the order of the pid array, so the
                                                // index selects this app's entry.
                                                pid = i;
                                            }
                                            i++;
                                        }
                                    }
                                    android.os.Debug.MemoryInfo[] memoryInfoArray;
                                    long usePss;
                                    long freeMem;
                                    if (pids != null && (memoryInfoArray = activityManager.getProcessMemoryInfo(pids)) != null) {
                                        freeMem = 0;
                                        usePss = 0;
                                        for (android.os.Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                                            freeMem += pidMemoryInfo.getTotalPss();
                                            if (index == pid) {
                                                usePss = pidMemoryInfo.getTotalPss();
                                            }
                                            index++;
                                        }
                                    } else {
                                        usePss = 0;
                                        freeMem = 0;
                                    }

                                    List<ActivityManager.RunningAppProcessInfo> processesInfoList = activityManager.getRunningAppProcesses();
                                    if (processesInfoList != null) {
                                        int[] allPids = new int[processesInfoList.size()];
                                        for (int i = 0; i < processesInfoList.size(); i++) {
                                            allPids[i] = processesInfoList.get(i).pid;
                                        }
                                        android.os.Debug.MemoryInfo[] allMemoryInfo = activityManager.getProcessMemoryInfo(allPids);
                                        if (allMemoryInfo != null) {
                                            for (android.os.Debug.MemoryInfo pidMemoryInfo : allMemoryInfo) {
                                                freeMem += pidMemoryInfo.getTotalPss();
                                            }
                                        }
                                    }

                                    // Debug.startTime is MemTotal in bytes. Dividing by 1024 gives
                                    // kB, from which the summed PSS in kB is subtracted.
                                    long freeKb = Debug.startTime / 1024L - freeMem;

                                    msg.append("[use:");
                                    msg.append(Math.floor(usePss / 1024.0f * 100.0f) / 100.0);
                                    msg.append("] [free:");
                                    msg.append(Math.floor(freeKb / 1024.0f * 100.0f) / 100.0);
                                    msg.append("] [total:");
                                    msg.append(Debug.startTime / 1024L / 1024L);
                                    msg.append("] MB");
                                    final String usedMemory = msg.toString();

                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.logDebug(usedMemory);
                                            memoryDebugView.setText(usedMemory);
                                        }
                                    });
                                    if (timeNow > Debug.timeoutNanos + timeLogWrite) {
                                        writeProcessMemoryLog(usedMemory);
                                        timeLogWrite = timeNow;
                                    }
                                    timeNative = timeNow;
                                }
                            }
                        }

                        // Invalidates the web views at most once per second while the last loaded
                        // URL asked for redraws. The dialog view is invalidated only when
                        // SevenApplication.ready is true, since only then is it used.
                        if (redrawRequested) {
                            long now = System.nanoTime();
                            if (now > lastRedrawTime + 1000000000L) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rootWebView != null) {
                                            rootWebView.invalidate();
                                        }
                                    }
                                });
                                if (SevenApplication.ready) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (htmlDialogWebView != null) {
                                                htmlDialogWebView.invalidate();
                                            }
                                        }
                                    });
                                }
                                lastRedrawTime = now;
                            }
                        }

                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // While paused, the thread sleeps up to 60 s. onResume interrupts it to wake
                    // early, and surfaceChanged does too so a surface change can be handled while
                    // paused.
                    try {
                        Logger.error("sevenActivity", "pause sleep");
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        Logger.error("sevenActivity", "Pause sleep interrupt");
                    }
                    // Does the release half of the handshake while paused. contexted then tells
                    // the resumed loop to skip straight to nativeSceneNotifySurfaceChanged.
                    if (surfaceChangePending && !contexted) {
                        synchronized (surfaceLock) {
                            Logger.error("sevenActivity", "pause update surface");
                            nativeReleaseEglCurrentContext();
                            surfaceLock.notify();
                            Thread.interrupted();

                            try {
                                surfaceLock.wait();
                            } catch (InterruptedException e) {
                            }
                            contexted = true;
                        }
                    }
                }
                // finishing set (by exitApp or addJenkinsAutoSet) turns loop exit into app
                // shutdown. Otherwise the scene is paused and the EGL context released so another
                // draw thread can take it.
                if (finishing) {
                    nativeFinish();
                    finish();
                } else {
                    nativeSceneOnPause();
                    nativeReleaseEglCurrentContext();
                }
            }
        });
        drawThread.start();
        // Focus changes were ignored during the permission request; replaying one here runs the
        // layout and nativeOnWindowFocusActive.
        if (permissionRequested) {
            permissionRequested = false;
            onWindowFocusChanged(true);
        }
    }

    public boolean addJenkinsAutoSet() {
        // Returns true until the counter reaches jenkinsSet, then finishes and removes the task.
        // Example: jenkinsSet 3 → calls 1 and 2 return true, call 3 returns false.
        jenkinsCounter++;
        if (jenkinsSet <= jenkinsCounter) {
            finishing = true;
            finishAndRemoveTask();
            return false;
        } else {
            return true;
        }
    }

    public void addLocalPush(int notificationID, int second, String message) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The alarm fires second seconds from now in wall-clock time and wakes the device.
        calendar.add(Calendar.SECOND, second);

        String title = getResources().getString(jp.renlarix.snwndk.R.string.app_name);
        Context context = getBaseContext();
        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.putExtra("id", notificationID);
        intent.putExtra("title", title);
        intent.putExtra("text", message);

        // The notification id doubles as the request code. Scheduling the same id again replaces
        // the pending alarm and, through FLAG_UPDATE_CURRENT, its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public void addSurfaceView() {
        Logger.error("sevenActivity", "checkFlow_addSurfaceView");
        // Only when Debug.removeSurface is set; the surface is rebuilt on the UI thread through
        // startSurfaceView with an empty account.
        if (Debug.removeSurface) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startSurfaceView("");
                }
            });
        }
    }

    public void addTipsMessage(String msg) {
        tipsList.add(msg);
    }

    @Override
    public boolean isSimuMode() {
        return nativeisSimulationMode();
    }

    public void breakItemIconResource() {
        // Each break method truncates one resource file under the resource root to zero bytes;
        // missing files are left alone.
        String rootPath = getResourceRootDir();
        String target = "data100/snfs00.pb";
        truncateFile(rootPath+target);
    }

    public void breakPortalResource() {
        String rootPath = getResourceRootDir();
        String target = "common/snfs00.pb";
        truncateFile(rootPath+target);
    }

    public void breakSimulatorResource(int type) {
        String rootPath = getResourceRootDir();
        // The type is zero-padded to four digits: type 7 → "a0007", so the file is a0007/sn000.nx
        // under the root.
        String target = String.format("a%04d", type);
        truncateFile(rootPath+target+"/sn000.nx");
    }

    public void breakSoundResource() {
        String rootPath = getResourceRootDir();
        String target = "data01/sn000.nx";
        truncateFile(rootPath+target);
    }

    @Override
    public void onPageLoaded(String url) {
        // The URL is recorded before native code hears that loading finished.
        nativeSetNowUrl(url);
        nativeWebViewDidFinishLoad();
    }

    public void stopDrawThread() {
        Logger.error("sevenActivity", "checkFlow_stopDrawableThread");
        if (drawThread != null) {
            try {
                // Clearing the flag ends the loop; interrupt wakes the thread from its 60 s pause
                // sleep or from a handshake wait. join blocks the caller until the loop's exit
                // path has run. If the join is interrupted, drawThread keeps its reference.
                drawRunning = false;
                drawThread.interrupt();
                drawThread.join();
                drawThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        }
    }

    public void callJavaScript(String function) {
        if (rootWebView != null) {
            rootWebView.evaluateJs(function);
        }
    }

    public void callShowEndDialog() {
        // Posted to the UI thread so native code can call it from its own thread; the dialog shown
        // is the cancelable variant.
        Logger.debug("sevenActivity", "callShowEndDialog");
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showEndDialog(true);
                }
            });
        }
    }

    public void cancelLocalPush(int notificationID) {
        Context context = getBaseContext();
        Intent intent = new Intent(context, LocalPushReceiver.class);
        // PendingIntent matching ignores extras, so the same receiver class and the same id as in
        // addLocalPush find that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Logger.logDebug("cancelLocalPush id:" + notificationID);
    }

    public void clearCustomURL() {
        customUrl = "";
    }

    public void clearGabuID() {
        setGabuIDString("");
    }

    public void clearPlaybitTID() {
        setPlaybitTIDString("");
    }

    public void closeHtmlDialogView() {
        // Runs on the UI thread. With SevenApplication.ready, the dialog view is only closed and
        // detached. Otherwise rootWebView is used, and it is destroyed and dropped once it is
        // neither loading nor showing a dialog.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (SevenApplication.ready) {
                        if (htmlDialogWebView != null) {
                            if (htmlDialogWebView.hasHtmlDialog()) {
                                htmlDialogWebView.closeHtmlDialogView();
                            } else {
                                htmlDialogWebView.closeWebView();
                            }
                            // Inside this branch ready is true, so the two inner checks never
                            // pass; the view is only removed from webContainer and kept for reuse.
                            if (!htmlDialogWebView.isLoadingOrDialog()) {
                                if (!SevenApplication.ready) {
                                    htmlDialogWebView.onDestroyView();
                                }
                                webContainer.removeView(htmlDialogWebView);
                                if (!SevenApplication.ready) {
                                    htmlDialogWebView = null;
                                }
                            }
                        }
                    } else if (rootWebView != null) {
                        if (rootWebView.hasHtmlDialog()) {
                            rootWebView.closeHtmlDialogView();

                            // When the web view is still loading or has another dialog after the
                            // HTML dialog closes, its frame is rebuilt and the page made visible
                            // again.
                            if (rootWebView.isLoadingOrDialog()) {
                                rootWebView.initWebViewFrame(rootWebView.getViewType());
                                rootWebView.getWebView().setVisibility(View.VISIBLE);
                            }
                        } else {
                            rootWebView.closeWebView();
                        }
                        if (!rootWebView.isLoadingOrDialog()) {
                            rootWebView.onDestroyView();
                            webContainer.removeView(rootWebView);
                            rootWebView = null;
                        }
                    }
                }
            });
        }
    }

    public void connectUpdate() {
        // Starts at most one request. It returns when the queue is empty or a request is already
        // running. The head is taken and connecting is set under the lock, so two callers cannot
        // start the same request.
        synchronized (lock) {
            List pending = pendingConnections;
            if (pending == null || pending.isEmpty() || connecting) {
                return;
            }

            if(Debug.DEBUG) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(rootLayout != null) {
                            rootLayout.addView(connectDebugView);
                        }
                    }
                });
            }

            final ConnectRequest request = (ConnectRequest) pendingConnections.get(0);
            pendingConnections.remove(0);
            connecting = true;
            final Runnable connectionTask = new Runnable() {

                @Override
                public void run() {

                    HttpConnection.HttpResponse response = null;
                    try {
                        String url = null;
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The JSON's "url" key gives the target; every other key is copied as a
                        // string into the map passed to sendRequest.
                        JSONObject jobj = new JSONObject(request.json);
                        for (Iterator<String> it = jobj.keys(); it.hasNext(); ) {
                            String key = it.next();
                            if (key.equals("url")) {
                                url = jobj.getString(key);
                            } else {
                                map.put(key, jobj.getString(key));
                            }
                        }

                        try {
                            // Debug output of the body, raw and URL-decoded, both read as UTF-8.
                            Logger.debug("HttpConnection", "rawPostBody:" + new String(request.bodyBytes, "UTF-8"));
                            Logger.debug("HttpConnection", "postBody:" + URLDecoder.decode(new String(request.bodyBytes, "UTF-8"), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if(url != null) {
                            Logger.error("sevenActivity", "connection:"+url);
                        }

                        // Offline, the request fails at once with HttpConnection.errorCode
                        // delivered through the normal callback, and no network call is made.
                        if (!HttpConnection.isConnected()) {
                            if(Debug.DEBUG) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rootLayout != null) {
                                            rootLayout.removeView(connectDebugView);
                                        }
                                    }
                                });
                            }
                            response = new HttpConnection.HttpResponse();
                            response.setResultCode(HttpConnection.errorCode);
                            synchronized (nativeLock) {
                                connectCallBack(request.json, response.getHeaders(), response.getBody(), request.callbackId);
                            }
                            sevenActivity.this.connecting = false;
                            if (!resumed) connectUpdate();

                            return;
                        }

                        if(url != null) {

                            // A machine type above 0 sends the body as JSON; otherwise it goes as
                            // a form-encoded body.
                            if (jenkinsMachineType > 0) {
                                response = HttpConnection.sendRequest(url, map, request.bodyBytes, "application/json", request.timeoutMillis, request.retryCount);
                            } else {
                                response = HttpConnection.sendRequest(url, map, request.bodyBytes, "application/x-www-form-urlencoded", request.timeoutMillis, request.retryCount);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        response = new HttpConnection.HttpResponse();
                        response.setResultCode(HttpConnection.errorCode);
                    }

                    if(Debug.DEBUG) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (rootLayout != null) {
                                    rootLayout.removeView(connectDebugView);
                                }
                            }
                        });
                    }

                    // Delivered under nativeLock so it cannot overlap a frame draw or
                    // nativeOnPause. When the JSON had no "url" key and parsed without error,
                    // response stays null and no callback is made.
                    synchronized (nativeLock) {
                        if (response != null) {
                            connectCallBack(request.json, response.getHeaders(), response.getBody(), request.callbackId);
                        }
                    }
                    sevenActivity.this.connecting = false;
                    // While paused no engine calls connectUpdate, so the next queued request
                    // starts here.
                    if (!resumed) connectUpdate();
                }
            };

            Logger.error("connectUpdate", "connectingThread_setup");
            // Each request gets its own new thread.
            connectThread = new Thread(connectionTask);
            connectThread.start();
            Logger.error("connectUpdate", "connectingThread_start");
        }
    }

    public Bitmap createStringTexture(String string, float r, float g, float b,
                                      float a, int fontSize) {
        // Channels from 0 to 1 are scaled to 0 to 255 and truncated: 1.0 → 255, 0.5 → 127.
        // Out-of-range results are clamped by the int overload.
        return createStringTexture(string, (int)(r * 255.0f),
        (int)(g * 255.0f),
        (int)(b * 255.0f), (int)(a * 255.0f), fontSize);
    }

    public Bitmap createStringTexture(String string, int r, int g, int b, int a,
                                      int fontSize) {

        // textPaint is shared with getStringWidth and getStringHeight, which set the text size
        // themselves before measuring.
        textPaint.setAntiAlias(true);

        if (r > 255) {
            r = 255;
        } else if (r < 0) {
            r = 0;
        }
        if (g > 255) {
            g = 255;
        } else if (g < 0) {
            g = 0;
        }
        if (b > 255) {
            b = 255;
        } else if (b < 0) {
            b = 0;
        }
        if (a > 255) {
            a = 255;
        } else if (a < 0) {
            a = 0;
        }
        String[] stringList = string.split("\n");
        // String.split drops trailing empty lines: "a\n\n" gives ["a"], while "" gives [""], so
        // the bitmap always has at least one line.
        int stringNum = stringList.length > 0 ? stringList.length : 1;
        textPaint.setColor(Color.argb(a, r, g, b));
        textPaint.setTextSize(fontSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Truncated to int, so the bitmap height can be slightly less than stringNum times
        // getStringHeight.
        int lineHeight = (int)(fm.descent - fm.ascent);
        // textureWidth is the bitmap width: the widest line, at least 2 px.
        int textureWidth = 2;
        for (String str : stringList) {
            int stringWidth = (int)textPaint.measureText(str);
            if (stringWidth > textureWidth) {
                textureWidth = stringWidth;
            }
        }
        // ARGB_8888 uses 4 bytes per pixel: a 300 × 105 text block takes 126000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(textureWidth, stringNum * lineHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        for (int i = 0; i < stringList.length; i++) {
            // The y expression reduces to -ascent + lineHeight * i, so each line's top touches its
            // slot. Example: ascent -28 and descent 7 → lineHeight 35, baselines 28, 63, 98.
            canvas.drawText(stringList[i], 0,
                        (fm.descent - fm.ascent) / 2 - (fm.ascent + fm.descent) / 2 + lineHeight * i,
                        textPaint);
        }

        return bitmap;
    }

    @Override
    public void onSevenScheme(String url) {
        // Custom-scheme URLs from the web view are passed to native code unchanged.
        nativeEventCustomScheme(url);
    }

    @Override
    public void onError() {
        nativeLoadError();
    }

    @Override
    public void onShow() {
        nativeInitMyPlayData();
    }

    public void finishWebView() {
        synchronized (lock) {
            Logger.debug("sevenActivity", "finishWebView");
            if (rootWebView != null) {
                rootWebView.finishWebView();
            }
        }
    }

    @Override
    public void onUrlLoad(String url) {
        // The flag follows the most recent URL, so a later URL without "redraw=1" stops the
        // periodic invalidation.
        redrawRequested = url.contains("redraw=1");
        nativeShouldStartLoadWithRequest(url);
    }

    public String getAdjustAppToken() {
        return getString(R.string.adjust_app_token);
    }

    public String getCommonResourceRootDir() {
        // Uses the first external files directory when storage is mounted, otherwise internal
        // storage, with a trailing slash. Returns "" when the directory is unavailable.
        File path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = getExternalFilesDirs(null)[0];
        }
        else {
            path = getFilesDir();
        }
        if(path != null) {
            return path.getAbsolutePath() + "/";
        }
        return "";
    }

    public String getCustomURLString() {
        String link = "";
        // One-shot read of the "custom_link_url" extra. A non-empty link is kept in customUrl for
        // pushmodal. The extra is then blanked so the next call returns "".
        Intent intent = getIntent();
        if(intent.hasExtra("custom_link_url")) {
            link = intent.getStringExtra("custom_link_url");
            if(!link.isEmpty())
            {
               customUrl = link;
            }
            intent.putExtra("custom_link_url","");
        }
        return link;
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public String getExternalStorageRootDir() {
        // Unlike the other root-directory getters, this path has no trailing slash, and it is ""
        // when storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return getExternalFilesDirs(null)[0].getAbsolutePath();
        }
        return "";
    }

    public String getGabuIDString() {
        return gabuId;
    }

    public long getInternalMemoryAvailableSize() {
        Logger.debug("sevenActivity", "getInternalMemoryAvailableSize");
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        boolean isExternal = false;
        long availableSize = 0;
        // Without mounted external storage (neither writable nor read-only), the data partition is
        // measured.
        if (!mounted && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File path = Environment.getDataDirectory();
            if(path != null) {
                availableSize = path.getFreeSpace();
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String dataPath = Environment.getDataDirectory().getAbsolutePath();
                    if(dataPath != null)
                    {
                        StatFs stat = new StatFs(dataPath);
                        long blockSize = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                        long sdFreeSize = stat.getFreeBytes();
                        Logger.debug("inner", "getFreeSpace:" + sdFreeSize);
                        Logger.debug("inner", "getFreeBytes:" + sdFreeSize);
                        Logger.debug("inner", "block*size:" + blockSize);
                        // The free-byte count can include blocks the app cannot use. When it
                        // exceeds the available-block figure, the smaller figure is used. Example:
                        // free space 5000 MB, free bytes 5000 MB, available blocks × size 4800 MB
                        // → 4800 MB is returned.
                        if(availableSize >= sdFreeSize && sdFreeSize > blockSize)
                        {
                            Logger.debug("inner", "size update!!");
                            availableSize = blockSize;
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.debug("", "size exception:" + ex);
            }
        } else {
            try {
                // With external storage mounted or read-only, the first external files directory
                // is measured; before KitKat the size stays 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    File[] path = getExternalFilesDirs(null);
                    StatFs sf = new StatFs(path[0].getAbsolutePath());
                    availableSize = sf.getBlockSizeLong() * sf.getAvailableBlocksLong();
                }
            } catch (Exception e) {
                Logger.debug("", "size exception:" + e);
            }
            isExternal = true;
        }
        Logger.error("sevenActivity", "残り"+
                (isExternal?"外部":"内部")+
                "ストレージ容量:" + availableSize +
                "("+ (availableSize / 1024f) / 1024f+"M)");

        return availableSize;
    }

    public boolean getJenkinsAuto() {
        boolean ret = false;
        // Only the value 1 counts as on; any other parsed value, including 2, is off. The same
        // holds for the next two getters.
        if (jenkinsAuto == 1) {
            ret = true;
        }
        return ret;
    }

    public boolean getJenkinsAutoConnectHttp() {
        boolean ret = false;
        if (jenkinsAutoConnectHttp == 1) {
            ret = true;
        }
        return ret;
    }

    public boolean getJenkinsAutoIsLCD() {
        boolean ret = false;
        if (jenkinsIsLcd == 1) {
            ret = true;
        }
        return ret;
    }

    public int getJenkinsAutoMode() {
        return jenkinsMode;
    }

    public int getJenkinsAutoRank() {
        // Machine type 1 accepts ranks 1 to 6 and falls back to 4. Type 2 accepts 1 to 4 and falls
        // back to 1. Other types return the rank unchanged. The fallback is stored back into
        // jenkinsRank.
        if (jenkinsMachineType == 1) {
            if (1 > jenkinsRank || jenkinsRank > 6) { jenkinsRank = 4; }
        } else if (jenkinsMachineType == 2) {
            if (1 > jenkinsRank || jenkinsRank > 4) { jenkinsRank = 1; }
        }
        return jenkinsRank;
    }

    public int getJenkinsAutoSet() {
        // At least one set; the minimum is written back, so addJenkinsAutoSet later compares
        // against 1.
        if (jenkinsSet < 1) { jenkinsSet = 1; }
        return jenkinsSet;
    }

    public int getJenkinsAutoSpeed() {
        return jenkinsSpeed;
    }

    public int getJenkinsAutoSpin() {
        if (jenkinsMachineType == 1) {
            // Values below 1 fall back to 10000 for type 1 and 80000 for type 2, and the fallback
            // is stored back.
            if (jenkinsSpin < 1) { jenkinsSpin = 10000; }
        } else if (jenkinsMachineType == 2) {
            if (jenkinsSpin < 1) { jenkinsSpin = 80000; }
        }
        return jenkinsSpin;
    }

    public String getNris() {
        String nris;
        // The ANDROID_ID setting is hashed with MD5 and written as lower-case hex, two digits per
        // byte with a leading zero where needed (0x0a → "0a"), 32 characters in all. If MD5 is
        // unavailable, the result is "".
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(androidId.getBytes());
            byte[] digest = md5.digest();

            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                int b = digest[i] & 0xFF;
                if (b < 0x10) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(b));
            }
            nris = hex.toString();
            Logger.debug("sevenActivity", "getNris() AndroidID:" + androidId + " ⇒ MD5:" + nris);
        } catch (NoSuchAlgorithmException e) {
            nris = "";
            e.printStackTrace();
        }
        return nris;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getPlaybitTIDString() {
        return playbitTid;
    }

    public String getPortalVersion() {
        return Debug.PORTAL_VERSION;
    }

    public String getResourceRootDir() {
        File path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = getExternalFilesDir(null);
        }
        else {
            path = getFilesDir();
        }
        if(path != null) {
            return path.getAbsolutePath() + "/";
        }

        return "";
    }

    public String getResourceSaveRootDir() {
        File path = getFilesDir();
        if(path != null) {
            return path.getAbsolutePath() + "/";
        }
        return "";
    }

    public String getSnwAppId() {
        return getString(R.string.snw_app_id);
    }

    public float getStringHeight(int fontSize) {
        // Same descent minus ascent as the line height in createStringTexture, but without
        // truncation to int.
        textPaint.setTextSize(fontSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    public float getStringWidth(String string, int fontSize) {
        textPaint.setTextSize(fontSize);
        return textPaint.measureText(string);
    }

    public String getVersion() {
        // Returns the versionName from the package info, or "" when the package is not found.
        PackageManager packageManager = getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public String geturlOpen() {
        // One-shot: the URL chosen in pushmodal is returned once, then cleared.
        String urlString = pendingOpenUrl;
        pendingOpenUrl = "";
        return urlString;
    }

    public void goneWebView() {
        // On the UI thread the web view is hidden and native animation starts; nothing happens if
        // no web view exists.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (rootWebView != null) {
                    rootWebView.setVisibility(View.GONE);
                    nativeStartAnimation();
                }
            }
        });
    }

    @Override
    public void onDialogCancel(String name) {
        // Cancelling any known permission or error dialog, including the explanation dialogs, ends
        // the app.
        if (name.equals("APP_DIALOG")) {
            switch (dialogCode) {
            case 100:
            case 101:
            case 102:
            case 200:
            case 201:
            case 202:
            case 300:
            case 301:
            case 302:
            case 400:
            case 401:
            case 402:
            case 999:
                dismissAppDialog();
                finish();
                break;
            default:
                break;
            }
        }
    }

    public void hideTextField() {
        // The flag is cleared before the post, so a second call made before the post runs returns
        // early.
        if (!textFieldShown) {
            return;
        }
        if (textFieldView == null) {
            return;
        }
        textFieldShown = false;
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                inputMethodManager.hideSoftInputFromWindow(textFieldView.getWindowToken(), 0);
                rootLayout.requestFocus();

                rootLayout.removeView(textFieldView);
            }
        });
    }

    @Override
    public void hideWaitDialog(int waitParam) {
        if (waitDialogQueue != null && waitDialogQueue.isEmpty() != true) {
            waitDialogQueue.remove(0);
            if (waitDialogQueue.isEmpty() == true) {
                mainHandler.post(new Runnable() {

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void run() {
                        if (waitIndicatorView != null) {
                            if (indicatorAnimation != null) {
                                indicatorAnimation.setCallback(null);
                                indicatorAnimation.stop();
                                ImageView iv = waitIndicatorView.findViewById(R.id.indicatorImageView);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    iv.setBackground(null);
                                indicatorAnimation = null;
                            }
                            rootLayout.removeView(waitIndicatorView);
                            waitIndicatorView = null;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDialogDismiss(String name) {
        if (name.equals("APP_DIALOG")) {
            // Dismissal frees dialogCode so showPermissionDialog can show the next dialog.
            dialogCode = -1;
        }
    }

    public boolean isDisconnectedBySwitch() {
        // While connected, it records the current network type. After the connection is lost, it
        // reports true once if airplane mode is on, or the switch for the last known type is off.
        // Example: last type WIFI, HttpConnection now disconnected and the Wi-Fi switch off →
        // true. networkType is then reset to NONE, so later calls return false until a connection
        // is seen again.
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.getActiveNetworkInfo();
        boolean disconnected = false;
        if (HttpConnection.isConnected()) {
            NetworkType currentType;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                currentType = getNetworkTypeApi26();
            } else {
                currentType = getNetworkType();
            }
            if(currentType != NetworkType.NONE) {
                networkType = currentType;
            }
        } else {
            if (networkType != NetworkType.NONE) {
                boolean airplane = false;
                boolean wifiOn = true;
                boolean dataEnabled = true;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    airplane = isAirplaneModeOn();
                    wifiOn = isWifiOn();
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dataEnabled = isDataEnabled();
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dataEnabled = isMobileDataEnabledLegacy();
                }
                if(airplane
                        || (networkType == NetworkType.WIFI && !wifiOn)
                        || (networkType == NetworkType.MOBILEDATA && !dataEnabled))
                {
                    Logger.error("sevenActivity", "isDisconnectedBySwitch() AirplaneMode:"+airplane+", networkType:"+networkType);
                    disconnected = true;
                }
                networkType = NetworkType.NONE;
            }
        }
        return disconnected;
    }

    public boolean isGetJenkinsAuto() {
        return jenkinsConfigured;
    }

    public boolean isInstalledApplication(String appName) {
        PackageManager packageManager = this.getPackageManager();
        List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(0);
        boolean isInstalled = false;
        // A null or empty name returns false without searching.
        if (appName != null && !appName.equals("")) {
            for (ApplicationInfo applicationInfo : applicationInfoList) {
                if (appName.equals(applicationInfo.packageName)) {
                    isInstalled = true;
                    break;
                }
            }
        }
        return isInstalled;
    }

    @Override
    public void onPageStart() {
        // Delegate callback at page start; native code is told a connection started inside the web
        // view.
        nativeConnectedInWebView();
    }

    @Override
    public boolean isAutoMode() {
        return nativeGetSimulatorSceneSevenActivity();
    }

    public void keepScreen(final boolean keep) {
        // Posted, so it can be called from any thread once mainHandler exists.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (keep == true) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    @Override
    public void onDialogNegative(String name) {
        if (name.equals("APP_DIALOG")) {
            // Only the settings-offer dialogs (x01) react to their negative button, by ending the
            // app; the other codes have no negative button.
            if (dialogCode == 101 || dialogCode == 201 || dialogCode == 301 || dialogCode == 401) {
                dismissAppDialog();
                finish();
            }
        }
    }

    public boolean launchApplication(String appName, String jsonParam) {
        // Finds the launcher activity of the package appName and sends it ACTION_SEND with the
        // JSON text in the "json" extra. Returns whether such an activity was found.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pkgManager = this.getPackageManager();
        List<ResolveInfo> allApps = pkgManager.queryIntentActivities(intent, 0);
        String packageName = "";
        String className = "";
        boolean isStartedActivity = false;

        // There is no break, so when a package has several launcher activities the last one listed
        // is used.
        for (ResolveInfo resolveInfo : allApps) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals(appName) == true) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                packageName = activityInfo.applicationInfo.packageName;
                className = activityInfo.name;
                isStartedActivity = true;
            }
        }
        if (isStartedActivity == true && packageName != null && packageName.equals("") != true && className != null && className.equals("") != true) {
            ComponentName cn = new ComponentName(packageName, className);
            Intent intentFlag = new Intent(Intent.ACTION_SEND);
            intentFlag.setComponent(cn);
            intentFlag.setAction(Intent.ACTION_SEND);
            intentFlag.setType("text/plain");
            intentFlag.putExtra("json", jsonParam);
            intentFlag.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentFlag.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Debug launches pass their debug switches on to the launched app.
            if (Debug.DEBUG || Debug.FORCE_APP_CONNECT) {
                intentFlag.putExtra("xwalk", getIntent().getBooleanExtra("xwalk", false));
                intentFlag.putExtra("memory", getIntent().getBooleanExtra("memory", false));
                intentFlag.putExtra("connect", Debug.CONNECT_CHECK);
                intentFlag.putExtra("menunative", Debug.MENU_NATIVE);
                intentFlag.putExtra("surface", Debug.removeSurface);
                intentFlag.putExtra("battery", Debug.BATTERY_CHECK);
                intentFlag.putExtra("store", Debug.STORE_SAVE_DATA);
                intentFlag.putExtra("flag", Debug.EXTRA_FLAG);
            }
            startActivity(intentFlag);
        }
        return isStartedActivity;
    }

    public void launchPachiGabu(String uri) {
        // Unlike startExternalBrowser, it does not catch a missing handler, so the exception
        // reaches the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    public void loadWebView(String url, String postBody) {
        if (rootWebView != null) {
            rootWebView.loadPageUrl(url, postBody);
        }
    }

    @Override
    public void onLoadError(int errorCode) {
        nativeLoadWithError(errorCode);
    }

    public int maxHeap() {
        // The large-heap memory class in MB from ActivityManager.
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLargeMemoryClass();
    }

    @Override
    public void onFinish() {
        if (rootWebView != null) {
            if (rootWebView.isPageLoading()) {
                rootWebView.closeWebView();
            } else {
                rootWebView.closeHtmlDialogView();
            }

            if (!rootWebView.isLoadingOrDialog()) {
                if (!SevenApplication.ready) {
                    rootWebView.onDestroyView();
                }
                webContainer.removeView(rootWebView);
                if (!SevenApplication.ready) {
                    rootWebView = null;
                }
            }
        }

        // A request that arrived while the view was finishing is replayed here. It builds a new
        // view when the old one was dropped, or reuses the existing one.
        if (!SevenApplication.ready && pendingWebRequest != null) {
            if(mainHandler != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (rootWebView == null) {
                            rootWebView = new CustomRootWebView(sevenActivity.this,
                                    pendingWebRequest.viewType,
                                    pendingWebRequest.viewPage,
                                    pendingWebRequest.myPlayData,
                                    pendingWebRequest.htmlData,
                                    pendingWebRequest.url,
                                    false);
                            rootWebView.setDelegate(sevenActivity.this);
                            rootWebView.setDisplaySize(webContainer.getWidth(), webContainer.getHeight(), getResources().getDisplayMetrics().density);
                            rootWebView.initView();
                            webContainer.addView(rootWebView);
                            rootWebView.applyWebViewLayout();
                            pendingWebRequest = null;
                        } else {
                            rootWebView.createWebView(
                                    pendingWebRequest.viewType,
                                    pendingWebRequest.viewPage,
                                    pendingWebRequest.myPlayData,
                                    pendingWebRequest.htmlData,
                                    pendingWebRequest.url,
                                    false);

                            rootWebView.applyWebViewLayout();
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getAccelerationLevel() {
        return nativeGetActivityGpuAccelerationFlag();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.error("sevenActivity", "checkFlow_onCreate");
        // On Android 6+, finishing stays true so lifecycle callbacks skip native work until the
        // permission flow reaches initialize(). Older systems initialize at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            finishing = true;
            checkPhoneAndStoragePermissions();
        } else {
            PPSDKUtil.init(getApplicationContext());
            initialize();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.error("sevenActivity", "checkFlow_onDestroy isFinishing:"+(isFinishing()?"true":"false"));
        // After super.onDestroy, the web views are destroyed, then native state, and finally the
        // view tree is recycled and rootLayout dropped.
        super.onDestroy();

        if (rootWebView != null) {
            rootWebView.onDestroyView();
        }

        if (SevenApplication.ready) {
            if (htmlDialogWebView != null) {
                htmlDialogWebView.onDestroyView();
            }
        }

        nativeOnDestroy();

        if (rootLayout != null) {
            CustomRootWebView.recycleView(rootLayout);
            rootLayout.removeAllViews();
            rootLayout = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key in the simulator scene: with a web view open, a hint toast is shown at most
        // every 3 s. While native code waits on a slot, the cancelable end dialog appears and auto
        // play is cancelled. Otherwise a rate-limited hint is shown whose wording depends on
        // nativeIsSlot. Outside the simulator scene, the end dialog with yes and no is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (nativeGetSimulatorSceneSevenActivity()) {
                if (rootWebView != null) {
                    if (isIntervalElapsed()) {
                        String msg = "ウインドウを閉じてシミュレーター画面に戻ってから、もう一度押してください";
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if(nativeIsWaitSlot()) {
                        showEndDialog(true);
                        nativeCancelAutoPlay();
                    }else {
                        if (isIntervalElapsed()) {
                            String msg = "";
                            if (nativeIsSlot()) {
                                msg = "全リール停止完了後にダイアログが表示されます。";
                            } else {
                                msg = "変動及び打出停止後にダイアログが表示されます。";
                            }
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                showEndDialog(false);
            }
        }
        if(Debug.DEBUG) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                long nativeHeap = android.os.Debug.getNativeHeapAllocatedSize();
                long max = Runtime.getRuntime().maxMemory();
                long total = Runtime.getRuntime().totalMemory();
                // Used heap plus native heap as a percentage of max, cut to four decimals.
                // Example: total 200 MB, free 50 MB, native 30 MB, max 512 MB → 35.15625 →
                // "35.1562".
                String usedPercent = Double.toString((double) (total - Runtime.getRuntime().freeMemory() + nativeHeap) / max * 100.0);
                String message = "native:"+nativeHeap/1024+"[KB]"
                        + "\njava:"+total/1024+"[KB]"
                        +"\n"+usedPercent.subSequence(0, usedPercent.indexOf(".")+5)+"%";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        // The key is always reported as unhandled.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Extras of the new intent are merged into the stored intent so later getIntent() reads,
        // such as getCustomURLString, see them.
        Bundle extra = intent.getExtras();
        if(extra!=null)
        {
            getIntent().putExtras(extra);
        }
        Logger.error("sevenActivity", "onNewIntent");
        Uri uri = intent.getData();

        if(uri != null) {
            // The whole query is kept as the tid, or "" without one. onPause and onStop drop it
            // once it contains "tid=".
            if (uri.toString().indexOf("playbit") != -1) {
                // The whole query is kept as the tid, or "" without one. onPause and onStop drop it
                // once it contains "tid=".
                playbitTid = uri.getQuery() != null ? uri.getQuery() : "";
                Logger.error("sevenActivity", "getIntent " + getIntent() + " / uri = " + uri + " / tid = " + playbitTid);
            }
            if (uri.toString().indexOf("registidfromgabu") != -1) {
                // Example: query "gabu_id=abc" → "abc"; no query → "".
                gabuId = uri.getQuery() != null ? uri.getQuery().replace("gabu_id=", "") : "";
                Logger.error("sevenActivity", "getIntent " + getIntent() + " / uri = " + uri + " / gabuid = " + gabuId);
                nativeConnectGabu();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.error("sevenActivity", "checkFlow_onPause");
        // Runs before the finishing check, so the tid is dropped even during startup or shutdown.
        if (playbitTid.indexOf("tid=") != -1) {
            playbitTid = "";
        }
        Logger.error("sevenActivity", "getIntent " + getIntent() + " / tid = " + playbitTid);

        if (finishing) {
            return;
        }

        // Under nativeLock so it cannot overlap a frame draw or a connection callback.
        synchronized (nativeLock) {
            nativeOnPause();
        }
        // With resumed false, the draw thread idles in its 60 s sleep and finished connections
        // start the next queued request themselves.
        resumed = false;

        if (rootWebView != null) {
            rootWebView.onPause();
        }
        if (SevenApplication.ready) {
            if (htmlDialogWebView != null) {
                htmlDialogWebView.onPause();
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only answers to this activity's own request code with a non-empty result are handled; an
        // empty result means the request was interrupted.
        if (requestCode == permissionRequestCode && grantResults.length > 0) {
            int type;
            if(permissions[0].equals(Manifest.permission.GET_ACCOUNTS)) {
                permissionRequested = true;
                // Accounts and location mark their bit whatever the answer and re-run the check,
                // so a refusal moves on to the next permission instead of asking again.
                permissionAttempts |= 0x02;
                checkAccountAndLocationPermissions();
                return;
            }else if(permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                permissionRequested = true;
                permissionAttempts |= 0x01;
                checkAccountAndLocationPermissions();
                return;
            }else if(permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
                permissionRequested = true;
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPhoneAndStoragePermissions();
                    return;
                }
                // A refused phone permission leads to dialog 300, which ends the app. When the
                // platform will no longer show a rationale, it becomes 301, which offers the
                // settings screen.
                type = 300;
                if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    type++;
                }
            }else if(permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionRequested = true;
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPhoneAndStoragePermissions();
                    return;
                }
                type = 400;
                if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    type++;
                }
            }else {
                // Any other permission shows the unexpected-error dialog 999.
                type = 999;
            }
            showPermissionDialog(type);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked before resumed is set, so a web view due for reset is closed and dropped instead
        // of resumed.
        final boolean doGarbageCollect = BootActivity.shouldResetWebView(this);

        resumed = true;
        // Wakes the draw thread from its paused sleep so frames restart at once.
        if (drawThread != null) {
            drawThread.interrupt();
        }
        Logger.error("sevenActivity", "checkFlow_onResume");
        Uri uri = getIntent().getData();
        Logger.error("sevenActivity", "getIntent " + getIntent() + " / uri = " + uri);

        if (finishing) {
            return;
        }

        // Cookies are written again with the stored login, because the web view cookie store may
        // have changed while paused.
        if (loginUrl != null && loginDomain != null && loginUid != null && loginSid != null) {
            setWebViewLoginInfo(loginUrl, loginDomain, loginUid, loginSid);
        }

        if (rootWebView != null) {
            if (doGarbageCollect) {
                rootWebView.closeWebView();
                rootWebView.onStop();
                rootWebView = null;
            } else {
                rootWebView.onResume();
            }
        }
        if (SevenApplication.ready) {
            if (htmlDialogWebView != null) {
                htmlDialogWebView.onResume();
            }
        }
        nativeOnResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.error("sevenActivity", "checkFlow_onStart");
        if (finishing) {
            // Skipped while finishing, including startup on Android 6+ before initialize();
            // checkAccountAndLocationPermissions calls onStart itself after initialize().
            return;
        }
        nativeOnStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.error("sevenActivity", "checkFlow_onStop");
        if(playbitTid.indexOf("tid=") != -1) {
            playbitTid = "";
        }
        Logger.error("sevenActivity", "getIntent " + getIntent() + " / tid = " + playbitTid);
        if (finishing) {
            return;
        }

        nativeOnStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.error("sevenActivity", "checkFlow_onWindowFocusChanged "+permissionRequested);
        // Focus is lost to the permission prompt; the layout below is run later by
        // startDrawThread.
        if(permissionRequested) {
            return;
        }

        super.onWindowFocusChanged(hasFocus);

        // A focus change without a root layout means initialize() never built the views, for
        // example when storage was missing, so the activity finishes.
        if (rootLayout == null) {
            finish();
            return;
        }

        if (hasFocus == true) {
            if(windowLayoutWidth == 0 || windowLayoutHeight == 0) {
                windowLayoutWidth = rootLayout.getWidth();
                windowLayoutHeight = rootLayout.getHeight();
            }
            int width = windowLayoutWidth;
            int height = windowLayoutHeight;
            Logger.logInfo("ScreenSize : "+width+", "+height);

            // fit a 9:16 area into the window
            float fHeight = height;
            float w = (float) (fHeight / 16.0f * 9.0f + 0.9);
            int fitWidth;
            if (w < width) {
                fitWidth = (int) w;
            } else {
                fitWidth = width;
            }
            float h = (float) (fitWidth / 9.0f * 16.0f + 0.9);
            int fitHeight;
            if (h < fHeight) {
                fitHeight = (int) h;
            } else {
                fitHeight = height;
            }
            Logger.logInfo(" ->  "+fitWidth+", "+fitHeight);

            letterboxOffset = (windowLayoutWidth - fitWidth) / 2;
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fitWidth, fitHeight);
            if (letterboxOffset <= 0) {
                letterboxOffset = 0;
            }
            int offset = letterboxOffset;
            // Absorbs the pixel lost by halving an odd margin. Example: width 1201, fit 1080,
            // offset 60 → 60 × 2 + 1080 = 1200 ≠ 1201, so the fit width becomes 1081.
            if (width != offset * 2 + fitWidth){
                fitWidth = width - offset * 2;
            }
            flp.topMargin = (windowLayoutHeight - fitHeight) / 2;
            if (flp.topMargin <= 0) {
                flp.topMargin = 0;
            }
            int topMargin = flp.topMargin;
            if (height != topMargin * 2 + fitHeight) {
                fitHeight = height - topMargin * 2;
            }
            flp.leftMargin = offset;
            flp.height = fitHeight;
            flp.width  = fitWidth;
            webContainer.setLayoutParams(flp);
            windowWidth  = fitWidth;
            windowHeight = fitHeight;
            // Native code gets the fitted size; the margins and size saved next drive touch
            // mapping.
            nativeOnWindowFocusActive(fitWidth, fitHeight);
            marginTop = flp.topMargin;
            marginLeft = flp.leftMargin;
            viewHeight = flp.height;
            viewWidth = flp.width;
            // Black bars cover the space left and right of the fitted width. Bars from an earlier
            // focus change are replaced, not stacked.
            rootLayout.removeView(letterboxLeftView);
            rootLayout.removeView(letterboxRightView);
            if(letterboxOffset > 0) {
                letterboxLeftView = new LetterboxBarView(
                        getApplicationContext(),
                        letterboxOffset, fitHeight,
                        0, 0
                        );
                rootLayout.addView(letterboxLeftView);
                letterboxRightView = new LetterboxBarView(
                        getApplicationContext(),
                        letterboxOffset, fitHeight,
                        letterboxOffset + fitWidth, 0
                        );
                rootLayout.addView(letterboxRightView);
            }
        }
    }

    public void outTamaLog(long spinsec, long winSpin, int winRank) {
        // Appends to log/inOutLog_yyyyMMdd.txt under the resource root, writing the CSV header
        // first when the file is new.
        Date date = new java.util.Date();
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("'inOutLog_'yyyyMMdd'.txt'");
        String filename = sdf.format(date);
        String rootPath = getResourceRootDir();
        String target = "log/" + filename;
        String path = rootPath + target;

        File file = new File(path);

        if (file.getParentFile().mkdir() == false) {
            Logger.error("inOutLog_", "directory not created");
        }

        Logger.error("JDOE::outputSpinSec", String.valueOf(spinsec));
        Logger.error("JDOE::outputSpinSpin", String.valueOf(winSpin));

        FileOutputStream fos = null;
        try {
            boolean isAddHeader = false;
            if (file.exists() == false) {
                isAddHeader = true;
            }
            fos = new FileOutputStream(file, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);

            // The division is in float, so a spinsec of 0 gives Infinity, or NaN when winSpin is
            // also 0, instead of an exception. Example: winSpin 95, spinsec 100 → "95.00".
            float outRate = (winSpin / (float)spinsec) * 100;

            String outTamaStr = winSpin + "," + spinsec + "," + String.format("%.2f", outRate) + "," + winRank + "\n";
            Logger.error("JDOE::outTamaStr", outTamaStr);
            if (isAddHeader) {
                String tamaHead = "in,out,出玉割,回転数" + "\n";
                bw.write(tamaHead);
            }
            bw.write(outTamaStr);
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void outputHeapSize(int type) {
        // Appends the id and the three heap counters, each divided by 1024, to heap/ plus
        // heapFileName, then zeroes the counters.
        String rootPath = getResourceRootDir();
        String target = "heap/" + heapFileName;
        String path = rootPath + target;

        File file = new File(path);

        if (file.getParentFile().mkdir() == false) {
            Logger.error("outputHeapSize", "directory not created");
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write("id:" + type + " NativeHeapSize:" + heapNativeKb / 1024 + "[KB] JavaHeapSize:" + heapJavaKb / 1024 + "[KB] TotalHeapSize:" + heapTotalKb / 1024 + "[KB]" + "\n");
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        heapJavaKb = 0;
        heapNativeKb = 0;
        heapTotalKb = 0;
    }

    @Override
    public void onSevenLaunch(String customScheme) {
        // The custom scheme goes to native code with a null activity argument.
        nativeSetUrlScheme(null,customScheme);
    }

    public void pushmodal() {
        // Asks on the UI thread before opening an external browser. OK copies customUrl into
        // pendingOpenUrl, Cancel clears it, and geturlOpen hands the choice to native code once.
        Logger.logDebug("log_custom_1");

        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(sevenActivity.this);
                    builder.setTitle("確認");
                    builder.setMessage("標準ブラウザを起動して\n外部サイトへアクセスします。\nよろしいですか？");
                    Logger.logDebug("log_custom_2:"+pendingOpenUrl);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nativeShowingEndDialog(false);
                            pendingOpenUrl = customUrl;
                            Logger.logDebug("log_custom_yes:"+pendingOpenUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nativeShowingEndDialog(false);
                            pendingOpenUrl = "";
                            Logger.logDebug("log_custom_no:"+pendingOpenUrl);
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    nativeShowingEndDialog(true);
                    Logger.logDebug("log_custom_3:"+pendingOpenUrl);
                }
            });
        }
    }

    @Override
    public void onDialogPositive(String name) {
        // x00, x01 and 999 reach finish() after the switch. x02 requests the permission again and keeps
        // the app running.
        if (name.equals("APP_DIALOG")) {
            switch (dialogCode) {
            case 100:
            case 200:
            case 300:
            case 400:
            case 999:
                dismissAppDialog();
                break;
            case 101:
            case 201:
            case 301:
            case 401: {
                dismissAppDialog();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case 102:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, permissionRequestCode);
                }
                return;
            case 202:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
                }
                return;
            case 302:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
                }
                return;
            case 402:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                }
                return;
            default:
                return;
            }
            finish();
        }
    }

    public void reloadWebView() {
        // Reloads only an existing web view; the others in this group likewise do nothing when
        // rootWebView is null.
        if (rootWebView != null) {
            rootWebView.reloadWebView();
        }
    }

    public void removeIndicator() {
        // On the UI thread, removes the progress bar and its layout added by setIndicator, if
        // present.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (indicatorLayout != null) {
                    if (indicatorProgress != null) {
                        rootLayout.removeView(indicatorProgress);
                        indicatorProgress = null;
                    }
                    rootLayout.removeView(indicatorLayout);
                    indicatorLayout = null;
                }
            }
        });
    }

    public void removeLoadingScreen() {
        Logger.logDebug("sevenActivity#removeLodingScreen()");
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (loadingScreenView != null) {
                    // Timers are stopped before the view is detached; the tips are cleared with
                    // it.
                    loadingScreenView.stopTimers();

                    rootLayout.removeView(loadingScreenView);
                    loadingScreenView = null;

                    tipsList.clear();
                }
            }
        });
    }

    public void removeSurfaceView() {
        // Only in the Debug.removeSurface mode. Removing the view destroys the surface, and
        // surfaceDestroyed then keeps the draw thread alive.
        Logger.error("sevenActivity", "checkFlow_removeSurfaceView");
        if (Debug.removeSurface) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    surfaceView.setOnTouchListener(null);
                    rootLayout.removeView(surfaceView);
                    surfaceView = null;
                    System.gc();
                }
            });
        }
    }

    public void retryWebView(String urlString) {
        if (rootWebView != null) {
            rootWebView.retryWebView(urlString);
        }
    }

    public void screenCoverOFF()
    {
        if(screenCoverShown) {
            // Removal is delayed by 1000 ms; the flag and native state change only when the
            // removal runs.
            mainHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      rootLayout.removeView(screenCoverView);
                      screenCoverShown = false;
                      nativeSetScreenCoverFlag(false);
                  }
            }, 1000);
        }
    }

    public void screenCoverON()
    {
        // Runs at once on the UI thread, otherwise posted. The flag prevents adding the cover view
        // twice, but native code is told about it every time.
        if(isMainThread()) {
            if (!screenCoverShown) {
                rootLayout.addView(screenCoverView);
            }
            screenCoverShown = true;
            nativeSetScreenCoverFlag(true);
        }else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!screenCoverShown) {
                        rootLayout.addView(screenCoverView);
                    }
                    screenCoverShown = true;
                    nativeSetScreenCoverFlag(true);
                }
            });
        }
    }

    public void setGabuIDString(String id) {
        gabuId = id;
    }

    public void setHtmlDialogView(final String htmlData, final int viewType) {
        // On the UI thread: with SevenApplication.ready, the separate dialog view is used;
        // otherwise rootWebView is. A missing view is created, a live one loads the dialog HTML,
        // and one that is finishing stores the request in pendingWebRequest for onFinish.
        Logger.debug("sevenActivity", "setHtmlDialogView viewType:" + viewType);
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                if (SevenApplication.ready) {
                    if (htmlDialogWebView == null) {
                        Logger.debug("sevenActivity", "setHtmlDialogView == null");
                        htmlDialogWebView = new CustomRootWebView(sevenActivity.this, viewType, 0, false, htmlData, null, false);
                        htmlDialogWebView.setDelegate(sevenActivity.this);
                        htmlDialogWebView.setDisplaySize(webContainer.getWidth(), webContainer.getHeight(), getResources().getDisplayMetrics().density);
                        htmlDialogWebView.initView();
                        webContainer.addView(htmlDialogWebView);
                        htmlDialogWebView.applyWebViewLayout();
                    } else {
                        if (!htmlDialogWebView.isFinished()) {
                            Logger.debug("sevenActivity", "setHtmlDialogView no isFinishFlg");
                            webContainer.addView(htmlDialogWebView);
                            htmlDialogWebView.setHtmlDialogView(htmlData, viewType);
                            rootLayout.bringChildToFront(webContainer);
                        } else {
                            Logger.debug("sevenActivity", "setHtmlDialogView isFinishFlg");
                            pendingWebRequest = new PendingWebRequest();
                            pendingWebRequest.url = null;
                            pendingWebRequest.htmlData = htmlData;
                            pendingWebRequest.viewType = viewType;
                            pendingWebRequest.viewPage = 0;
                            pendingWebRequest.myPlayData = false;
                        }
                    }
                } else {
                    if (rootWebView == null) {
                        Logger.debug("sevenActivity", "setHtmlDialogView rootWebView is null");
                        rootWebView = new CustomRootWebView(sevenActivity.this, viewType, 0, false, htmlData, null, false);
                        rootWebView.setDelegate(sevenActivity.this);
                        rootWebView.setDisplaySize(webContainer.getWidth(), webContainer.getHeight(), getResources().getDisplayMetrics().density);
                        rootWebView.initView();
                        webContainer.addView(rootWebView);
                        rootWebView.applyWebViewLayout();
                    } else {
                        if (!rootWebView.isFinished()) {
                            Logger.debug("sevenActivity", "setHtmlDialogView rootWebView setHtmldialog");
                            rootWebView.setHtmlDialogView(htmlData, viewType);
                            rootLayout.bringChildToFront(webContainer);
                        } else {
                            Logger.debug("sevenActivity", "setHtmlDialogView rootWebView is Finish");
                            pendingWebRequest = new PendingWebRequest();
                            pendingWebRequest.url = null;
                            pendingWebRequest.htmlData = htmlData;
                            pendingWebRequest.viewType = viewType;
                            pendingWebRequest.viewPage = 0;
                            pendingWebRequest.myPlayData = false;
                        }
                    }
                }
                }
            });
        }
    }

    public void setIndicator(final int x, final int y) {
        // Replaces any earlier indicator. The spinner is 32 dp rounded to pixels: at density 3.0
        // that is 96 px, placed with margins x + 48 and y + 48.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (indicatorLayout != null) {
                    rootLayout.removeView(indicatorLayout);
                }
                indicatorLayout = new RelativeLayout(getApplicationContext());
                indicatorProgress = new ProgressBar(sevenActivity.this, null, android.R.attr.progressBarStyle);
                final float scale = getResources().getDisplayMetrics().density;
                int prgSize = (int)(scale * 32.0f + 0.5f);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(prgSize, prgSize);
                lp.setMargins(x + prgSize / 2, y + prgSize / 2, 0, 0);
                indicatorLayout.addView(indicatorProgress, lp);
                rootLayout.addView(indicatorLayout, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
        });
    }

    public void setJenkinsAutoMachineType(int machineType) {
        jenkinsMachineType = machineType;
    }

    public void setMyPlayData(String htmlData) {
        if (rootWebView != null) {
            rootWebView.setMyPlayDataHtml(htmlData);
        }
    }

    public void setPlaybitTIDString(String tid) {
        playbitTid = tid;
    }

    public void setPosX_WebView(final int x) {
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootWebView != null) {
                        // Only the banner web view type is moved, but bannerOffsetX is recorded in
                        // every case.
                        if (rootWebView.getViewType() == CustomRootWebView.WebType.WEB_TYPE_PACHI_GAB_BANNER.ordinal()) {
                            rootWebView.setX(x);
                        } else {
                            Logger.logDebug("seven:Activity::setPosX_WebView() rootWebView is not GAB");
                        }
                    } else {
                        Logger.logDebug("seven:Activity::setPosX_WebView() rootWebView is null");
                    }

                    CustomRootWebView.bannerOffsetX = x;
                }
            });
        }
    }

    public void setResumedLoadUrl(String url) {
        // Needs rootWebView to exist; unlike the other web view helpers, it has no null check.
        rootWebView.setResumedLoadUrl(url);
    }

    public void setSpinLog(float sec, int spn, boolean highSpeed) {
        // Appends to log/spin_yyyyMMdd.txt. sec is treated as milliseconds and truncated: 65432.0
        // → 65 seconds. highSpeed writes 2, otherwise 1.
        Date date = new java.util.Date();
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("'spin_'yyyyMMdd'.txt'");
        String filename = sdf.format(date);

        int highSpeedData = 1;
        if(highSpeed) {
            highSpeedData = 2;
        }

        String rootPath = getResourceRootDir();
        String target = "log/" + filename;
        String path = rootPath + target;

        File file = new File(path);

        if (file.getParentFile().mkdir() == false) {
            Logger.error("outputSpin", "directory not created");
        }

        Logger.error("JDOE::outputSpinSec", String.valueOf(sec));
        Logger.error("JDOE::outputSpinSpin", String.valueOf(spn));

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write((int)(sec / 1000) + "秒 " + spn + "回 " + highSpeedData + "倍速" + "\n");
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setWebViewLoginInfo(String url, String domain, String uid, String sid) {
        Logger.error("sevenActivity", "url:" + url);
        Logger.error("sevenActivity", "domain:" + domain);
        Logger.error("sevenActivity", "uid:" + uid);
        Logger.error("sevenActivity", "sid:" + (sid != null ? "***" : "null"));
        loginUrl = url;
        loginDomain = domain;
        baseUrl = "https://" + domain;
        loginUid = uid;
        loginSid = sid;
        appType = SevenApplication.appType;
        try {
            Logger.error("sevenActivity", "set cookie WebView");
            CookieManager cookieManager = CookieManager.getInstance();
            // Both branches write the four cookies to the web view cookie store with setCookie,
            // each expiring 259200000 ms (3 days) from now, with the date formatted in GMT.
            // Android 7+ flushes the store; older versions go through CookieSyncManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                HttpCookie cookieUid = new HttpCookie("next_uid", uid);
                cookieUid.setMaxAge(259200L);
                cookieUid.setDomain(domain);
                cookieUid.setPath("/");
                cookieUid.setHttpOnly(true);
                Logger.error("sevenActivity", "set cookieSid");
                HttpCookie cookieSid = new HttpCookie("next_sid", sid);
                cookieSid.setMaxAge(259200L);
                cookieSid.setDomain(domain);
                cookieSid.setPath("/");
                cookieSid.setHttpOnly(true);
                Logger.error("sevenActivity", "set cookieAppType");
                HttpCookie cookieAppType = new HttpCookie("next_app_type", appType);
                cookieAppType.setMaxAge(259200L);
                cookieAppType.setDomain(domain);
                cookieAppType.setPath("/");
                cookieAppType.setHttpOnly(true);
                Logger.error("sevenActivity", "set cookieCid");
                HttpCookie cookieCid = new HttpCookie("cid", "cid");
                cookieCid.setMaxAge(259200L);
                cookieCid.setDomain(domain);
                cookieCid.setPath("/");
                cookieCid.setHttpOnly(true);
                Logger.error("sevenActivity", "set CookieManager");
                cookieManager.setAcceptCookie(true);
                Logger.error("sevenActivity", cookieUid.toString());
                Logger.error("sevenActivity", cookieSid.getName());
                Logger.error("sevenActivity", cookieAppType.toString());
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                cookieManager.setCookie(url,
                        "next_uid=" + uid + "; expires="
                        + format.format(new Date(System.currentTimeMillis() + 259200000L)) + " GMT; path=/; domain="
                        + domain + "; HttpOnly;");
                cookieManager.setCookie(url,
                        "next_sid=" + sid + "; expires="
                        + format.format(new Date(System.currentTimeMillis() + 259200000L)) + " GMT; path=/; domain="
                        + domain + "; HttpOnly;");
                cookieManager.setCookie(url,
                        "next_app_type=" + appType + "; expires="
                        + format.format(new Date(System.currentTimeMillis() + 259200000L)) + " GMT; path=/; domain="
                        + domain + "; HttpOnly;");
                cookieManager.setCookie(url,
                        "cid=cid; expires=" + format.format(new Date(System.currentTimeMillis() + 259200000L))
                        + " GMT; path=/; domain=" + domain + "; HttpOnly;");
                // Every failure in the block is caught and logged, so a caller never sees an
                // exception.
                Logger.error("sevenActivity", "complete setWebViewLoginInfo");
                CookieManager.getInstance().flush();
            } else {
                BasicClientCookie2 cookieUid = new BasicClientCookie2("next_uid", uid);
                cookieUid.setExpiryDate(new Date(System.currentTimeMillis() + 259200000L));
                cookieUid.setDomain(domain);
                cookieUid.setPath("/");
                cookieUid.setAttribute("HttpOnly", "");
                Logger.error("sevenActivity", "set cookieSid");
                BasicClientCookie2 cookieSid = new BasicClientCookie2("next_sid", sid);
                cookieSid.setExpiryDate(new Date(System.currentTimeMillis() + 259200000L));
                cookieSid.setDomain(domain);
                cookieSid.setPath("/");
                cookieSid.setAttribute("HttpOnly", "");
                Logger.error("sevenActivity", "set cookieAppType");
                BasicClientCookie2 cookieAppType = new BasicClientCookie2("next_app_type", appType);
                cookieAppType.setExpiryDate(new Date(System.currentTimeMillis() + 259200000L));
                cookieAppType.setDomain(domain);
                cookieAppType.setPath("/");
                cookieAppType.setAttribute("HttpOnly", "");
                Logger.error("sevenActivity", "set cookieCid");
                BasicClientCookie2 cookieCid = new BasicClientCookie2("cid", "cid");
                cookieCid.setExpiryDate(new Date(System.currentTimeMillis() + 259200000L));
                cookieCid.setDomain(domain);
                cookieCid.setPath("/");
                cookieCid.setAttribute("HttpOnly", "");
                Logger.error("sevenActivity", "set CookieManager");
                CookieSyncManager syncManager = CookieSyncManager.createInstance(this);
                syncManager.startSync();
                cookieManager.setAcceptCookie(true);
                Logger.error("sevenActivity", cookieUid.toString());
                Logger.error("sevenActivity", cookieSid.getName());
                Logger.error("sevenActivity", cookieAppType.toString());
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                cookieManager.setCookie(url,
                        "next_uid=" + uid + "; expires="
                        + format.format(new Date(System.currentTimeMillis() + 259200000L)) + " GMT; path=/; domain="
                        + domain + "; HttpOnly;");
                cookieManager.setCookie(url,
                        "next_sid=" + sid + "; expires="
                        + format.format(new Date(System.currentTimeMillis() + 259200000L)) + " GMT; path=/; domain="
                        + domain + "; HttpOnly;");
                cookieManager.setCookie(url,
                        "next_app_type=" + appType + "; expires="
                        + format.format(new Date(System.currentTimeMillis() + 259200000L)) + " GMT; path=/; domain="
                        + domain + "; HttpOnly;");
                cookieManager.setCookie(url,
                        "cid=cid; expires=" + format.format(new Date(System.currentTimeMillis() + 259200000L))
                        + " GMT; path=/; domain=" + domain + "; HttpOnly;");
                Logger.error("sevenActivity", "complete setWebViewLoginInfo");
                syncManager.sync();
            }
        } catch (Exception e) {
            Logger.error("sevenActivity", "not found httpOnly");
            e.printStackTrace();
        }
    }

    public void showDialog(final String title, final String message, final DialogButton buttonArray[]) {
        // Runs on the UI thread. Up to three buttons map by index to positive, negative and
        // neutral; any further buttons are ignored. The dialog cannot be cancelled, so one of its
        // buttons must close it, and each button reports its own callback id.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(sevenActivity.this);

                if (title != null && !title.equals("")) {
                    builder.setTitle(title);
                }

                if (message != null && !message.equals("")) {
                    builder.setMessage(message);
                }
                for (int i = 0; i < buttonArray.length; i++) {
                    if (i == 0) {
                        DialogButton button = buttonArray[i];
                        builder.setPositiveButton(button.title, button);
                    }
                    if (i == 1) {
                        DialogButton button = buttonArray[i];
                        builder.setNegativeButton(button.title, button);
                    }
                    if (i == 2) {
                        DialogButton button = buttonArray[i];
                        builder.setNeutralButton(button.title, button);
                    }
                }
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    public void showLoadingScreen(final float startValue, final float endValue) {
        // A new LoadingView is placed above the surface; the web container and the debug memory
        // view are then brought in front of it.
        Logger.logDebug("sevenActivity#showLodingScreen()");
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                loadingScreenView = new LoadingView(getApplicationContext(), tipsList, letterboxOffset,
                        windowWidth, windowHeight, startValue, endValue);
                rootLayout.addView(loadingScreenView);
                rootLayout.bringChildToFront(webContainer);
                if (memoryDebugView != null) {
                    rootLayout.bringChildToFront(memoryDebugView);
                }
            }
        });
    }

    public void showTextField() {
        // The flag is set before the post so hideTextField can act on it at once. The Enter button
        // sends the text to native code, clears the field and removes the view.
        textFieldShown = true;
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                final EditText textField = textFieldView.findViewById(R.id.TextField);
                final Button button = textFieldView.findViewById(R.id.EnterBtn);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inputMethodManager.hideSoftInputFromWindow(textFieldView.getWindowToken(), 0);
                        rootLayout.requestFocus();
                        textFieldCallback(textField.getText().toString());
                        textField.setText("");
                        rootLayout.removeView(textFieldView);
                        textFieldShown = false;
                    }
                });

                rootLayout.addView(textFieldView);
                textField.requestFocus();
                inputMethodManager.showSoftInput(textField, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    public int showWaitDialog() {
        // The token is added on the caller's thread, so a second call returns without showing
        // anything until hideWaitDialog has emptied the queue. The return value is always 0.
        if (waitDialogQueue != null &&
                rootLayout != null &&
                waitIndicatorView == null &&
                waitDialogQueue.isEmpty() == true) {
            waitDialogQueue.add(Integer.valueOf(0));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    waitIndicatorView = inflater.inflate(R.layout.indicator_waitdialog, null);
                    if (waitIndicatorView != null) {
                        ImageView iv = waitIndicatorView.findViewById(R.id.indicatorImageView);
                        if (iv != null) {
                            iv.setBackgroundResource(R.drawable.indicator_anim);
                            indicatorAnimation = (AnimationDrawable)iv.getBackground();
                        }
                        rootLayout.addView(waitIndicatorView);
                        if(screenCoverView != null) {
                            rootLayout.bringChildToFront(screenCoverView);
                        }
                        indicatorAnimation.start();
                    }
                }
            });
        }
        return 0;
    }

    public void snwNdkWebViewActivityClose() {
        // Looks up a class by name on the UI thread and calls its static closeAll; reflection
        // failures are printed and ignored.
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class.forName("jp.renlarix.ndk.webview.SnwNdkViewActivity").getDeclaredMethod("closeAll", null).invoke(null);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void snwSdkInitFromJNI() {
        // Posted so the native SDK initialisation runs on the UI thread with this activity as
        // Context.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                nativeSnwSdkInit(sevenActivity.this);
            }
        });
    }

    public void startExternalBrowser(String uri) {
        // A missing handler or any other start failure is printed and ignored.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            startActivity(intent);
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    public void startMyPlayData(final int viewType) {
        // On the UI thread: with no web view, one is created in my-play-data mode. A view that is
        // finishing stores the request for onFinish. A live view only tells native code to
        // initialise my-play data.
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootWebView == null) {
                        rootWebView = new CustomRootWebView(sevenActivity.this, viewType, 0, true, null, null, false);
                        rootWebView.setDelegate(sevenActivity.this);
                        rootWebView.setDisplaySize(webContainer.getWidth(), webContainer.getHeight(), getResources().getDisplayMetrics().density);
                        rootWebView.initView();
                        webContainer.addView(rootWebView);
                        rootWebView.applyWebViewLayout();
                        pendingWebRequest = null;
                    } else {
                        if (rootWebView.isFinished()) {
                            pendingWebRequest = new PendingWebRequest();
                            pendingWebRequest.htmlData = null;
                            pendingWebRequest.url = null;
                            pendingWebRequest.viewType = viewType;
                            pendingWebRequest.viewPage = 0;
                            pendingWebRequest.myPlayData = true;
                        } else {
                            nativeInitMyPlayData();
                        }
                    }
                }
            });
        }
    }

    public void startWebView(String url, String postBody, final int viewType, final int viewPage) {
        // The post body is appended as query text: "a?x=1" with "y=2" → "a?x=1&y=2"; "a" with
        // "y=2" → "a?y=2".
        Logger.error("sevenActivity", "startWebView:url["+url+"] / postBody:["+postBody+"]");
        if (postBody != null) {
            if (url.indexOf("?") != -1) {
                url = url + "&" + postBody;
            } else {
                url = url + "?" + postBody;
            }
        }
        final String finalUrl = url;
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootWebView == null) {
                        Logger.debug("sevenActivity", "rootWebView　new create" );
                        rootWebView = new CustomRootWebView(sevenActivity.this, viewType, viewPage, false, null, finalUrl, false);
                        rootWebView.setDelegate(sevenActivity.this);
                        rootWebView.setDisplaySize(webContainer.getWidth(), webContainer.getHeight(), getResources().getDisplayMetrics().density);
                        rootWebView.initView();
                        webContainer.addView(rootWebView);
                        rootWebView.applyWebViewLayout();
                        pendingWebRequest = null;
                    } else {
                        // A finishing view stores the request for onFinish. With
                        // SevenApplication.ready, the same view is also re-attached, given the new
                        // URL, animation and type through WebViewHolder, and resumed.
                        if (rootWebView.isFinished()) {
                            Logger.debug("sevenActivity", "rootWebView　finishFlg" );
                            pendingWebRequest = new PendingWebRequest();
                            pendingWebRequest.url = finalUrl;
                            pendingWebRequest.htmlData = null;
                            pendingWebRequest.viewType = viewType;
                            pendingWebRequest.viewPage = viewPage;
                            pendingWebRequest.myPlayData = false;

                            if (SevenApplication.ready) {
                                rootWebView.setDelegate(sevenActivity.this);
                                if (rootWebView.getParent() == null) {
                                    webContainer.addView(rootWebView);
                                    if (CustomRootWebView.AnimeType.fromIndex(viewPage) == CustomRootWebView.AnimeType.WEB_ANIME_TYPE_NODE) {
                                        WebViewHolder.getInstance().setAnimeType(CustomRootWebView.AnimeType.WEB_ANIME_TYPE_STOP);
                                    }
                                }
                                if (rootWebView != null) {
                                    WebViewHolder.getInstance().setUrl(finalUrl);
                                    WebViewHolder.getInstance().setAnimeType(CustomRootWebView.AnimeType.fromIndex(viewPage));
                                    WebViewHolder.getInstance().setWebType(CustomRootWebView.WebType.fromIndex(viewType));
                                    WebViewHolder.getInstance().setPending(false);
                                    rootWebView.onResumeWebView();
                                }
                            }

                        } else {
                            Logger.debug("sevenActivity", "rootWebView　no finishd" );
                            // A live view has its dialog stack cleared and its page closed, then
                            // loads the new request in place.
                            nativeClearDialogStack();
                            rootWebView.closeWebView();
                            rootWebView.setDelegate(sevenActivity.this);
                            rootWebView.createWebView(viewType, viewPage, false, null, finalUrl, false);
                            rootWebView.applyWebViewLayout();
                        }
                    }
                }
            });
        }
    }

    public void startWebViewAnimation(final int viewPage, final int type, final int animeType) {
        // The check runs on the caller's thread and the changes are applied later on the UI
        // thread.
        if (rootWebView != null && !rootWebView.isFinished()) {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error("sevenActivity", "startWebViewAnimation start");
                        Logger.error("sevenActivity", "startWebViewAnimation type:" + type);
                        Logger.error("sevenActivity", "startWebViewAnimation animeType:" + animeType);
                        rootWebView.setViewType(type);
                        rootWebView.setViewPage(viewPage);
                        rootWebView.setAnimeType(animeType);
                        rootWebView.toggleLayoutDone();
                        rootWebView.applyWebViewLayout();
                    }
                });
            }
        }
    }

    public void stopVib() {
        Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.error("sevenActivity", "checkFlow_surfaceChanged");
        int savedWidth = getScreenWidth();
        int savedHeight = getScreenHeight();
        Logger.debug("sevenActivity", "surfaceChanged width:" + savedWidth + " height:" + savedHeight);
        synchronized (surfaceLock) {
            try {
                surfaceChangePending = true;
                drawThread.interrupt();
                surfaceLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        }
        Logger.debug("sevenActivity", "threadCheck_surfaceChanged:change");
        nativeOnSurfaceChanged(savedWidth, savedHeight, this);
        surfaceWidth = savedWidth;
        surfaceHeight = savedHeight;
        synchronized (surfaceLock) {
            surfaceLock.notify();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Native code gets the new surface before the draw thread starts.
        surfaceHolder = holder;
        Logger.error("sevenActivity", "checkFlow_surfaceCreated");
        this.holder = holder;

        surfaceChangePending = false;

        nativeOnSurfaceCreated(holder.getSurface());
        startDrawThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.error("sevenActivity", "checkFlow_surfaceDestroyed");
        // In Debug.removeSurface mode the draw thread keeps running while the surface is gone.
        if(!Debug.removeSurface) {
            stopDrawThread();
        }
        nativeOnSurfaceDestroyed(this.holder.getSurface());
    }

    public void vibrate() {
        Logger.logDebug("Vibrate#vibrate()");

        Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        // {0, 500} means no delay, then 500 ms of vibration; -1 plays the pattern once.
        long pattern[] = new long[2];
        pattern[0] = 0;
        pattern[1] = 500;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
            vibrator.vibrate(effect);
        }else {
            vibrator.vibrate(pattern, -1);
        }
    }

    public void vibrate(int pattern[], int cycle) {
        Logger.logDebug("Vibrate#vibrate(int[], int)");

        Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern is widened from int to long; cycle is the index to repeat from, or -1 for no
        // repeat.
        long lPattern[] = new long[pattern.length];
        for(int i = 0; i < pattern.length; i++) {
            lPattern[i] = pattern[i];
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            VibrationEffect effect = VibrationEffect.createWaveform(lPattern, cycle);
            vibrator.vibrate(effect);
        }else {
            vibrator.vibrate(lPattern, cycle);
        }
    }

    public void visibleWebView() {
        // On the UI thread the web view is shown and native animation stops; nothing happens
        // without a web view.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (rootWebView != null) {
                    rootWebView.setVisibility(View.VISIBLE);
                    nativeStopAnimation();
                }
            }
        });
    }

    Point toLocalPoint(int x, int y){
        // Converts surface coordinates to content coordinates: with marginLeft 60, a touch at x
        // 100 becomes x 40.
        Point p = new Point(0, 0);
        p.x = x - marginLeft;
        p.y = y - marginTop;
        return p;
    }

    private enum NetworkType {
        NONE,
        WIFI,
        MOBILEDATA,
    }

    /**
     * One queued HTTP request: the JSON holds the URL and the string fields for sendRequest,
     * callbackId is handed back through connectCallBack, and the timeout and retry count go to
     * sendRequest.
     */
    static class ConnectRequest {
        public String json;
        public byte[] bodyBytes;
        public long callbackId;
        public int timeoutMillis;
        public int retryCount;

        public ConnectRequest(String json, byte[] bodyBytes, long callbackId,
                              int timeoutMillis, int retryCount) {
            this.json = json;
            this.bodyBytes = bodyBytes;
            this.callbackId = callbackId;
            this.timeoutMillis = timeoutMillis;
            this.retryCount = retryCount;
        }
    }

    /**
     * A button of showDialog, filled by the engine: its label and the id the engine wants back
     * when it is clicked.
     */
    public static class DialogButton implements DialogInterface.OnClickListener {
        public String title;
        public long callback;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The id is passed to native code whichever button slot was used.
            dialogButtonCallBack(callback);
        }
    }

    /**
     * addView without layout params gives it FrameLayout's default match-parent size, so it fills
     * the root and paints only its black rectangle at (x, y) of size w × h.
     */
    static class LetterboxBarView extends View {
        private Paint paint = new Paint();
        private int w = 0;
        private int h = 0;
        private int x = 0;
        private int y = 0;

        public LetterboxBarView(Context context, int w, int h, int x, int y) {
            super(context);

            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            paint.setColor(Color.BLACK);
            paint.setAlpha(255);
            canvas.drawRect(x, y, x+w, y+h, paint);
        }
    }

    static class SurfaceTouchListener implements View.OnTouchListener{
        private boolean touchDown = false;
        /**
         * Weak, so the listener does not keep the activity alive.
         */
        private WeakReference<sevenActivity> activityRef;

        public SurfaceTouchListener(sevenActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            Logger.verbose("sevenActivity", "onTouch()");
            final int x = (int)event.getX();
            final int y = (int)event.getY();
            Point p = activityRef.get().toLocalPoint(x, y);
            final int localX = p.x;
            final int localY = p.y;
            // In the simulator scene a touch outside the content is not passed on. If a press was
            // in progress, a release event at (0, 0) is sent once, and false lets the touch fall
            // through.
            if (activityRef.get().isOutOfBounds(localX, localY) && nativeGetSimulatorSceneSevenActivity()) {
                Logger.verbose("sevenActivity", "onTouch() / release");
                if(touchDown) {
                    nativeOnTouchEvent(0, 0, 0x202);
                    touchDown = false;
                }
                return false;
            }
            // Down sends 0x201 and starts tracking. Move sends 0x200 only while tracking. Up keeps
            // the default 0x202 and stops tracking. Any other action sends 0.
            int touch = 0x202;
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.verbose("sevenActivity", "onTouch() / down");
                touch = 0x201;
                touchDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.verbose("sevenActivity", "onTouch() / move");
                if(touchDown == false)
                    return true;
                touch = 0x200;
                break;
            case MotionEvent.ACTION_UP:
                Logger.verbose("sevenActivity", "onTouch() / up");
                touchDown = false;
                break;
            default:
                touch = 0;
                break;
            }
            nativeOnTouchEvent(localX, localY, touch);
            return true;
        }
    }

    /**
     * A web view request saved while the current view is finishing. Exactly one of url and
     * htmlData is set, or neither in my-play-data mode, which myPlayData marks.
     */
    static class PendingWebRequest {
        public String url;
        public String htmlData;
        public int viewType;
        public int viewPage;
        public boolean myPlayData;
    }
}
