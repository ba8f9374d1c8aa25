/*
 * Keeps the application context handed in at start, for code that needs a context without an
 * activity.
 */
package util001.notification;

import android.content.Context;

/**
 * Holds the application context for the error-notification helpers. The application hands it in
 * when it starts.
 */
public class ErrReport {
    private static Context applicationContext;

    public static void init(Context context) {
        // Storing the application context rather than the given one keeps no activity alive.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
