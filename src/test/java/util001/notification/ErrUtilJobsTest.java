/*
 * Runs under Robolectric to check ErrUtil: how setOption merges a preset with the caller's option
 * fields and when it changes nothing, how app status and notification state come from the context
 * given to ErrReport.init, and how custom texts are fetched and cut. ErrUtil, CustomOption and
 * ErrReportCustom all keep static state, so every test starts and ends from the same values. One
 * test defines a second copy of ErrUtil in its own class loader, next to a generated option class,
 * to try caller setups that are not in the source tree.
 */
package util001.notification;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrUtilJobsTest {

    /**
     * Runs both before and after each test so static values never leak between tests;
     * re-initialising ErrReport restores the Robolectric application as its context after a test
     * replaced it.
     */
    @Before
    @After
    public void reset() {
        ErrUtil.optMode = 0;
        ErrUtil.minApiNewNotif = 0;
        ErrUtil.minApiNewFinMethods = 0;
        ErrUtil.useOldFinMethodsPartly = 0;
        ErrUtil.useBackGroundNotif = 1;
        ErrUtil.useDirectNotif = 0;
        ErrUtil.useToast = 0;
        ErrUtil.minApiNotif = 21;
        ErrUtil.addErrLog = 0;
        ErrUtil.useCustomToast = 0;
        CustomOption.optMode = 0;
        CustomOption.useToast = 0;
        CustomOption.minApiNotif = 0;
        ErrReportCustom.toast = null;
        ErrReportCustom.log = null;
        ErrReport.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setOptionAppliesThePresetThenTheCallersFields() {
        // optMode 1 picks a preset that sets both new-API minimums to 33 and turns background
        // notification off; the caller's minApiNotif 30 is applied after the preset and wins.
        CustomOption.optMode = 1;
        CustomOption.minApiNotif = 30;
        ErrUtil.setOption();
        assertEquals(1, ErrUtil.optMode);
        assertEquals(33, ErrUtil.minApiNewNotif);
        assertEquals(33, ErrUtil.minApiNewFinMethods);
        assertEquals(0, ErrUtil.useBackGroundNotif);
        assertEquals(0, ErrUtil.useToast);
        assertEquals(30, ErrUtil.minApiNotif);
        assertEquals(0, ErrUtil.useDirectNotif);
    }

    @Test
    public void unknownOptModeLeavesTheOptions() {
        // optMode 7 has no preset, so setOption changes nothing: not even the caller's useToast 1
        // and minApiNotif 30 are copied.
        CustomOption.optMode = 7;
        CustomOption.useToast = 1;
        CustomOption.minApiNotif = 30;
        ErrUtil.setOption();
        assertEquals(0, ErrUtil.useToast);
        assertEquals(21, ErrUtil.minApiNotif);
        assertEquals(1, ErrUtil.useBackGroundNotif);
    }

    /** ErrUtil in its own loader, with a caller whose CustomOption has optMode 1 and one more field, and no ErrReportCustom. */
    private static Class<?> errUtilWith(String field, String type) throws Exception {
        // Flag 0 computes no frames or stack sizes, which is enough because the generated class
        // has fields only.
        ClassWriter cw = new ClassWriter(0);
        // The class takes the name in ErrUtil.configClass, so the copied ErrUtil finds it when it
        // looks up its option class.
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, ErrUtil.configClass.replace('.', '/'), null, "java/lang/Object", null);
        // The constant 1 becomes a ConstantValue attribute, so optMode reads 1 without any static
        // initializer.
        cw.visitField(Opcodes.ACC_STATIC, "optMode", "I", null, 1).visitEnd();
        cw.visitField(Opcodes.ACC_STATIC, field, type, null, null).visitEnd();
        byte[] option = cw.toByteArray();
        // ErrUtil's own class bytes are defined again in a fresh loader, giving a copy whose
        // static fields start over.
        byte[] util = ErrUtil.class.getResourceAsStream("ErrUtil.class").readAllBytes();
        return new ClassLoader(ErrUtilJobsTest.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // A name already defined here must be returned, since defining it a second time in
                // one loader throws LinkageError.
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                if (name.equals(ErrUtil.class.getName())) return defineClass(name, util, 0, util.length);
                if (name.equals(ErrUtil.configClass)) return defineClass(name, option, 0, option.length);
                // Failing this lookup gives a caller with no data class, even if the parent could
                // load one.
                if (name.equals(ErrUtil.getDataClass)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        }.loadClass(ErrUtil.class.getName());
    }

    @Test
    public void fieldThatIsNotAKnownIntLeavesTheOptionsAndNoCustomClassGivesEmptyTexts() throws Exception {
        // useToast declared as long (descriptor J), and an int field ErrUtil does not know, both
        // make setOption leave everything, even the optMode 1 preset.
        for (String[] field : new String[][] {{"useToast", "J"}, {"useSomethingElse", "I"}}) {
            Class<?> util = errUtilWith(field[0], field[1]);
            // Reflection is needed because this ErrUtil is a different class from the one the test
            // was compiled against.
            util.getMethod("setOption").invoke(null);
            assertEquals(0, util.getField("optMode").getInt(null));
            assertEquals(1, util.getField("useBackGroundNotif").getInt(null));
            // Without the data class both text calls give an empty string, not null.
            assertEquals("", util.getMethod("callGetCustomToastMessage").invoke(null));
            assertEquals("", util.getMethod("callGetErrLogString").invoke(null));
        }
    }

    @Test
    public void appStatusAndNotificationReadTheReportsContext() {
        Application app = RuntimeEnvironment.getApplication();
        // isAppStatus finds the app by a process named after its package; IMPORTANCE_FOREGROUND
        // maps to APPSTATUS_FOREGROUND.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        assertEquals(ErrUtil.APPSTATUS_FOREGROUND, ErrUtil.isAppStatus());
        // The process is changed in place after setProcesses; cached importance counts as
        // background.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertEquals(ErrUtil.APPSTATUS_BACKGROUND, ErrUtil.isAppStatus());
        // When no process carries the package name, the status falls back to APPSTATUS_DEFAULT.
        process.processName = "other.app";
        assertEquals(ErrUtil.APPSTATUS_DEFAULT, ErrUtil.isAppStatus());

        // Robolectric reports notifications enabled until the shadow switches them off.
        assertTrue(ErrUtil.isNotification());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(ErrUtil.isNotification());

        // A context with no application context makes both methods fall back: status is default
        // and notifications count as enabled.
        ErrReport.init(new ContextWrapper(null) {
            @Override
            public Context getApplicationContext() {
                return null;
            }
        });
        assertEquals(ErrUtil.APPSTATUS_DEFAULT, ErrUtil.isAppStatus());
        assertTrue(ErrUtil.isNotification());
    }

    @Test
    public void customTextsComeFromTheCallerAndTheLogIsCut() {
        ErrReportCustom.toast = "Please retry";
        // A zeroed char array turned into 150 x's; the log text comes back cut to 100 characters.
        ErrReportCustom.log = new String(new char[150]).replace('\0', 'x');
        assertEquals("Please retry", ErrUtil.callGetCustomToastMessage());
        assertEquals(100, ErrUtil.callGetErrLogString().length());
        // A null log from the caller gives an empty string rather than null.
        ErrReportCustom.log = null;
        assertEquals("", ErrUtil.callGetErrLogString());
    }
}
