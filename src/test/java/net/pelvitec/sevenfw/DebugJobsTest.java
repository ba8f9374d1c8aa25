/*
 * Tests the debug login screen and Debug.Logger under Robolectric. Two shadow classes replace
 * static native methods on DebugLoginActivity and sevenActivity with recorders that append to one
 * shared list, so a test can assert the exact order in which flags reach the engine. Each test
 * opens the activity with an intent, fills views, clicks a button and then reads the intent of the
 * activity started next. setUp empties the shared list and tearDown resets the static Debug and
 * SevenApplication fields, since both survive from one test to the next.
 */
package net.pelvitec.sevenfw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.sammynet.next.ort.a0159.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DebugJobsTest.ShadowEngine.class, DebugJobsTest.ShadowNoPortalFlag.class})
public class DebugJobsTest {

    /** Records what the engine receives from the debug login. */
    @Implements(DebugLoginActivity.class)
    public static class ShadowEngine extends ShadowActivity {
        /**
         * Static, so it keeps entries across tests until setUp clears it; entries are "name value"
         * strings in call order.
         */
        static final List<String> calls = new ArrayList<>();
        @Implementation protected static void nativeSetDebugConnectCheckFlag(boolean b) { calls.add("connect " + b); }
        @Implementation protected static void nativeSetDebugDrawMenuNativeFlag(boolean b) { calls.add("draw " + b); }
        @Implementation protected static void nativeSetUseBatteryLevelFlag(boolean b) { calls.add("battery " + b); }
        @Implementation protected static void nativeSetUseStoreSaveFlag(boolean b) { calls.add("store " + b); }
    }

    @Implements(sevenActivity.class)
    public static class ShadowNoPortalFlag extends ShadowActivity {
        /**
         * This method lives on sevenActivity and so needs its own shadow, yet writes into
         * ShadowEngine.calls so one list covers the whole call order.
         */
        @Implementation protected static void nativeDebugNoPFLoginFlag(boolean b) { ShadowEngine.calls.add("noPF " + b); }
    }

    private DebugLoginActivity activity;

    @Before
    public void setUp() {
        ShadowEngine.calls.clear();
    }

    @After
    public void tearDown() {
        Debug.CONNECT_ENV = 0;
        Debug.DEBUG = false;
        Debug.removeSurface = false;
        Debug.PORTAL_VERSION = null;
        SevenApplication.debugFlag = false;
        SevenApplication.portalFlag = false;
    }

    // The screen keeps the last id under "debug_id" and a comma-separated history under
    // "debug_id_list", as "A,B" growing to "A,B,CD" shows.
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("debug_id", Context.MODE_PRIVATE);
    }

    // setup runs the activity through resume so its views exist; the view, click and started
    // helpers read this field, so open must be called first.
    private DebugLoginActivity open(Intent intent) {
        activity = Robolectric.buildActivity(DebugLoginActivity.class, intent).setup().get();
        return activity;
    }

    // The generic return lets callers assign straight to Spinner or EditText; a wrong type fails
    // with ClassCastException at that assignment.
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    // Idles first so a start posted by the click has happened; getNextStartedActivity consumes the
    // intent and yields null when nothing was started.
    private Intent started() {
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void noPortalLoginStartsMainActivityWithTheTypedIdAndTheBoxes() {
        // With history A,B and last id B, the spinner shows two entries, selects B and copies it
        // into the text field.
        prefs().edit().putString("debug_id_list", "A,B").putString("debug_id", "B").commit();
        Debug.PORTAL_VERSION = "2.1";
        open(new Intent().putExtra("gabu_id", "g1"));
        Spinner spinner = view(R.id.spinner1);
        assertEquals(2, spinner.getCount());
        assertEquals("B", spinner.getSelectedItem());
        assertEquals("B", ((EditText) view(R.id.editText1)).getText().toString());
        assertEquals("Ver:1.0.0", ((TextView) view(R.id.versionName)).getText().toString());
        assertEquals("PortalVer:2.1", ((TextView) view(R.id.portalVersion)).getText().toString());
        assertFalse(((CheckBox) view(R.id.check_use_battery_level)).isChecked());
        assertFalse(((CheckBox) view(R.id.check_use_store_save_data)).isChecked());

        ((EditText) view(R.id.editText1)).setText(" C D\u3000");
        ((CheckBox) view(R.id.connect_error_ignored)).setChecked(true);
        ((CheckBox) view(R.id.check_remove_surface)).setChecked(true);
        ((CheckBox) view(R.id.show_memory)).setChecked(true);
        // The no-portal login reports noPF true first, then the connect box as true, draw and the
        // two unchecked boxes as false, and finishes the screen.
        click(R.id.button3);

        Intent intent = started();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("CD", intent.getStringExtra("id"));
        assertTrue(intent.getBooleanExtra("flag", false));
        assertEquals("g1", intent.getStringExtra("gabu_id"));
        assertTrue(intent.getBooleanExtra("memory", false));
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("noPF true", "connect true", "draw false", "battery false", "store false"), ShadowEngine.calls);
        assertTrue(Debug.removeSurface);
        assertEquals("CD", prefs().getString("debug_id", null));
        assertEquals("A,B,CD", prefs().getString("debug_id_list", null));
    }

    @Test
    public void portalLoginSavesEmptyIdAndStartsWithoutTheFlag() {
        // With debugFlag set, the battery flag arrives true although the test never touches that
        // box.
        SevenApplication.debugFlag = true;
        prefs().edit().putString("debug_id_list", "A").putString("debug_id", "A").commit();
        open(new Intent());
        click(R.id.button2);
        Intent intent = started();
        assertEquals("", intent.getStringExtra("id"));
        assertFalse(intent.getBooleanExtra("flag", true));
        assertEquals(Arrays.asList("noPF false", "connect false", "draw false", "battery true", "store false"), ShadowEngine.calls);
        // The portal login overwrites the saved id with the empty string.
        assertEquals("", prefs().getString("debug_id", null));
    }

    @Test
    public void emptyIdAsksFirstAndLocalEnvironmentUsesLocal() {
        open(new Intent());
        // An empty id opens a confirmation dialog; the negative button starts nothing and leaves
        // the screen open.
        click(R.id.button3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(started());
        assertFalse(activity.isFinishing());
        click(R.id.button3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = started();
        assertEquals("", intent.getStringExtra("id"));
        assertTrue(intent.getBooleanExtra("flag", false));
        // Confirming an empty id starts MainActivity but never writes "debug_id", unlike the
        // portal login, which saves "".
        assertFalse(prefs().contains("debug_id"));

        // With CONNECT_ENV 4 the typed id is ignored and "Local" is sent instead.
        Debug.CONNECT_ENV = 4;
        open(new Intent());
        ((EditText) view(R.id.editText1)).setText("X");
        click(R.id.button3);
        assertEquals("Local", started().getStringExtra("id"));
    }

    @Test
    public void environmentLabelFollowsConnectEnv() {
        String[] names = {"商用", "ステージング", "開発", "審査", "ローカル"};
        // Opaque ARGB colours per environment index 0 to 4; indices 2 and 4 share black.
        int[] colors = {0xFFFF0000, 0xFF0000FF, 0xFF000000, 0xFFFF00FF, 0xFF000000};
        for (int env = 0; env < 5; env++) {
            Debug.CONNECT_ENV = env;
            TextView label = open(new Intent()).findViewById(R.id.envName);
            assertEquals(names[env], label.getText().toString());
            assertEquals(colors[env], label.getCurrentTextColor());
        }
    }

    // Five calls log under tag "T" at debug, error, info, verbose and warn in that order; the two
    // remaining calls log under Debug.Logger.TAG.
    private static void logAll() {
        Debug.Logger.debug("T", "d");
        Debug.Logger.error("T", "e");
        Debug.Logger.info("T", "i");
        Debug.Logger.verbose("T", "v");
        Debug.Logger.warn("T", "w");
        Debug.Logger.logDebug("ld");
        Debug.Logger.logInfo("li");
    }

    @Test
    public void loggerWritesOnlyWhileDebug() {
        logAll();
        // With Debug.DEBUG false none of the seven calls writes anything under either tag.
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty() && ShadowLog.getLogsForTag(Debug.Logger.TAG).isEmpty());
        Debug.DEBUG = true;
        logAll();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        int[] levels = {Log.DEBUG, Log.ERROR, Log.INFO, Log.VERBOSE, Log.WARN};
        assertEquals(5, logs.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(levels[i], logs.get(i).type);
        }
        // Only logDebug and logInfo land under the logger's own tag, giving two entries.
        assertEquals(2, ShadowLog.getLogsForTag(Debug.Logger.TAG).size());
    }
}
