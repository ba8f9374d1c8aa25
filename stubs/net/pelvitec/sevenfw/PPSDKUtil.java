// Stand-in for the location ad SDK's entry point (SDK not available here): starts nothing and
// shows nothing.
package net.pelvitec.sevenfw;

import android.content.Context;

public final class PPSDKUtil {
    private PPSDKUtil() {
    }

    /** Would start the location ad SDK; here there is nothing to start. */
    public static void init(Context context) {
    }
}
