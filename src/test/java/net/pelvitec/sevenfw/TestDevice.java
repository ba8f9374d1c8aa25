/*
 * Sets up the test environment as a user's device would be before a start, then launches
 * MainActivity through this package's launcher intent. Every test class here builds its activity
 * with launch, so they all rely on these permissions, this storage state and this lifecycle order.
 */
package net.pelvitec.sevenfw;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part of a start as a user's device would: the permissions granted and external
 * storage mounted. Then launches MainActivity from the launcher intent.
 */
public class TestDevice {

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the four permissions up front so the app's checks for them succeed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Yields null if the manifest has no MAIN/LAUNCHER activity for this package.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * The launcher's start: created, started, resumed and visible, laid out, then given window
     * focus.
     */
    public static ActivityController<MainActivity> launch() {
        prepare();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        // Runs whatever the activity posted during setup before window focus is given.
        ShadowLooper.idleMainLooper();
        return controller.windowFocusChanged(true);
    }
}
