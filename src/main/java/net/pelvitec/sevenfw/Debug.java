/*
 * Holds process-wide debug settings as mutable static fields that other classes read and assign
 * directly, plus a nested logger whose methods all write to the Android log only while DEBUG is
 * true.
 */
package net.pelvitec.sevenfw;

import android.util.Log;

/**
 * デバッグフラグや自由に使えるデバッグログ出力ユーティリティを提供します
 */
public class Debug {
    
    public static boolean enabled = true;
    public static long startTime;
    /**
     * 60,000,000,000 nanoseconds, that is 60 seconds.
     */
    public static long timeoutNanos = 60000000000L;
    public static int CONNECT_ENV;
    public static boolean CONNECT_CHECK = false;
    public static boolean BATTERY_CHECK = false;
    public static boolean MENU_NATIVE = false;
    public static boolean FORCE_APP_CONNECT = false;
    /**
     * This flag, not enabled, is the one every Logger method checks, so leaving it false silences
     * all Logger output whatever the tag.
     */
    public static boolean DEBUG = false;
    public static boolean removeSurface = false;
    public static boolean STORE_SAVE_DATA = false;
    
    public static boolean EXTRA_FLAG = false;
    
    // Portalバージョン
	public static String PORTAL_VERSION;
    
    /**
     * Private so the class is used only through its static members.
     */
    private Debug() {}
    
    public static class Logger {
        /**
         * Not final, so assigning it changes the tag used by every later logDebug and logInfo
         * call.
         */
        public static String TAG = "DebugTrace";
        
        public static final void logDebug(String message) {
            debug(TAG, message);
        }
        
        public static final void debug(String tag, String message) {
            if (Debug.DEBUG) {
                Log.d(tag, message);
            }
        }

        public static final void error(String tag, String message) {
            if (Debug.DEBUG) {
                Log.e(tag, message);
            }
        }

        public static final void logInfo(String message) {
            info(TAG, message);
        }
        
        public static final void info(String tag, String message) {
            if (Debug.DEBUG) {
                Log.i(tag, message);
            }
        }
        
        public static final void verbose(String tag, String message) {
            if (Debug.DEBUG) {
                Log.v(tag, message);
            }
        }

        public static final void warn(String tag, String message) {
            if (Debug.DEBUG) {
                Log.w(tag, message);
            }
        }
    }
}
