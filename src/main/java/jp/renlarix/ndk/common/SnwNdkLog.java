/*
 * Debug and error logging through android.util.Log, tagged SnwNdk unless the caller passes a tag.
 */
package jp.renlarix.ndk.common;

import android.util.Log;

/**
 * The SDK's log.
 */
public class SnwNdkLog {
    private static final String TAG = "SnwNdk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
