/*
 * Drives MainActivity's link and device jobs on a freshly launched activity. The jobs covered are
 * a custom link that arrives in a push intent and is confirmed in a modal dialog, JSON handed to
 * another app's launcher activity, VIEW intents for links and for the external browser, and
 * vibration patterns. setUp builds the activity through TestDevice.launch before every test.
 * answerModal shows the push modal, clicks one of its buttons and reads back the URL the activity
 * chose to open.
 */
package net.pelvitec.sevenfw;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinksJobsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = TestDevice.launch();
        activity = controller.get();
    }

    /**
     * The looper is idled after pushmodal so the posted dialog is actually showing, and again
     * after the click so the button's handler has run before geturlOpen is read.
     */
    private String answerModal(int button) {
        activity.pushmodal();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.geturlOpen();
    }

    @Test
    public void customLinkFromAPushIsOpenedOnceAfterOk() {
        // newIntent hands the extra to the running activity. The first getCustomURLString returns
        // the link and the second returns empty, so reading it consumes it.
        controller.newIntent(new Intent().putExtra("custom_link_url", "https://example.com/news"));
        assertEquals("https://example.com/news", activity.getCustomURLString());
        assertEquals("", activity.getCustomURLString());

        // OK opens the stored link exactly once: the click yields the URL, and the next geturlOpen
        // is already empty.
        assertEquals("https://example.com/news", answerModal(AlertDialog.BUTTON_POSITIVE));
        assertEquals("", activity.geturlOpen());

        // A further OK with no link, then Cancel on the next modal: neither leaves a URL to open.
        answerModal(AlertDialog.BUTTON_POSITIVE);
        activity.pushmodal();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("", activity.geturlOpen());

        // Once clearCustomURL has run, confirming the modal yields an empty URL.
        activity.clearCustomURL();
        assertEquals("", answerModal(AlertDialog.BUTTON_POSITIVE));

        // The TID and ID strings are plain holders: set, read back unchanged, and empty after
        // their clear call.
        activity.setPlaybitTIDString("tid=42");
        activity.setGabuIDString("g7");
        assertEquals("tid=42", activity.getPlaybitTIDString());
        assertEquals("g7", activity.getGabuIDString());
        activity.clearPlaybitTID();
        activity.clearGabuID();
        assertEquals("", activity.getPlaybitTIDString());
        assertEquals("", activity.getGabuIDString());
    }

    @Test
    public void launchApplicationSendsTheJsonToTheOtherAppsLauncher() {
        // Registers another app whose Start activity answers MAIN with the LAUNCHER category, so
        // the package manager can resolve a launch for that package.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName start = new ComponentName("com.example.other", "com.example.other.Start");
        pm.addActivityIfNotPresent(start);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(start, launcher);

        // On success the intent targets that launcher with ACTION_SEND, type text/plain and the
        // JSON under the "json" extra. For a package without a launcher the call returns false and
        // starts nothing.
        assertTrue(activity.launchApplication("com.example.other", "{\"a\":1}"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(start, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("{\"a\":1}", sent.getStringExtra("json"));

        assertFalse(activity.launchApplication("com.example.none", "{}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void viewLinksStartAViewIntentAndABrowserFailureIsCaught() {
        activity.launchPachiGabu("pachigabu://open?id=3");
        Intent gabu = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gabu.getAction());
        assertEquals(Uri.parse("pachigabu://open?id=3"), gabu.getData());

        activity.startExternalBrowser("https://example.com/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/"), browser.getData());

        // checkActivities(true) makes starting an intent with no matching activity throw. No
        // browser is registered, so the call returning normally with nothing started shows the
        // failure is caught.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.startExternalBrowser("https://example.com/");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void vibrationPlaysItsPatternsAndStops() {
        ShadowVibrator vib = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // vibrate() with no arguments plays one 500 ms pulse after a 0 ms delay, with repeat -1
        // meaning it plays once.
        activity.vibrate();
        assertArrayEquals(new long[] {0, 500}, vib.getPattern());
        assertEquals(-1, vib.getRepeat());
        assertTrue(vib.isVibrating());

        // The int pattern arrives as longs, and the second argument is the repeat index, so index
        // 1 loops from the 200 ms entry until stopVib cancels it.
        activity.vibrate(new int[] {100, 200, 300}, 1);
        assertArrayEquals(new long[] {100, 200, 300}, vib.getPattern());
        assertEquals(1, vib.getRepeat());
        activity.stopVib();
        assertFalse(vib.isVibrating());
    }
}
