/*
 * Asks ActivityManager for the current memory info and reports its low-memory flag.
 */
package net.pelvitec.sevenfw;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Start-up checks.
 */
public class BootActivity {

    /**
     * True when the system reports low memory; the root web view is then dropped instead of
     * resumed.
     */
    static boolean shouldResetWebView(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place; lowMemory is the system's own threshold
        // verdict.
        am.getMemoryInfo(info);
        return info.lowMemory;
    }
}
