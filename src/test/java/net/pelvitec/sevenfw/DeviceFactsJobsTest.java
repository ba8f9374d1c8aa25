/*
 * Checks the device, storage, network and run-parameter answers MainActivity gives the engine,
 * each test launching a fresh activity. Storage roots and free space are read under mounted,
 * read-only and unmounted external storage, with sizes fixed through ShadowStatFs. Network checks
 * toggle airplane, wifi and mobile-data switches around a dropped connection. Log and resource
 * methods are checked by reading back the files they write or empty. The jenkins parameters are
 * static on sevenActivity, so resetStatics zeroes them before and after every test, partly through
 * private fields reached by reflection.
 */
package net.pelvitec.sevenfw;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsJobsTest {

    private MainActivity activity;

    /**
     * Annotated for both phases so no test sees values left behind by another, even when one fails
     * midway.
     */
    @Before
    @After
    public void resetStatics() throws Exception {
        Debug.PORTAL_VERSION = null;
        // All zeros are applied first and the private fields zeroed afterwards, so the counter,
        // configured flag and machine type end at false or 0 whatever this call set.
        sevenActivity.applyJenkinsAutoParams("0", "0", "0", "0", "0", "0", "0", "0");
        for (String name : new String[] {"jenkinsCounter", "jenkinsConfigured", "jenkinsMachineType"}) {
            Field f = sevenActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : (Object) 0);
        }
    }

    private MainActivity launch() {
        activity = TestDevice.launch().get();
        return activity;
    }

    @Test
    public void deviceAndAppFactsAsTheEngineAsksThem() {
        ContentResolver cr = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60005");
        // Model and OS release are set before launch so the activity reads these values when it
        // starts.
        ShadowBuild.setModel("SO-41B");
        ShadowBuild.setVersionRelease("14");
        Debug.PORTAL_VERSION = "2.3.4";
        launch();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is changed to 7 after launch, and maxHeap still equals the large memory
        // class, so maxHeap reads getLargeMemoryClass rather than getMemoryClass.
        shadowOf(am).setMemoryClass(7);

        assertEquals("09d84cada1fe12edac3b40fdadb72eef", activity.getNris());
        assertEquals("1.0.0", activity.getVersion());
        assertEquals("SO-41B", activity.getDeviceName());
        assertEquals("14", activity.getOSVersion());
        assertEquals("2.3.4", activity.getPortalVersion());
        assertEquals("0159", activity.getSnwAppId());
        assertEquals("adjust-app-token", activity.getAdjustAppToken());
        assertEquals(am.getLargeMemoryClass(), activity.maxHeap());
        assertTrue(activity.maxHeap() != 7);

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Registers a package with the shadow package manager; unknown, null and empty names all
        // answer false.
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertTrue(activity.isInstalledApplication("com.example.other"));
        assertFalse(activity.isInstalledApplication("com.example.none"));
        assertFalse(activity.isInstalledApplication(null));
        assertFalse(activity.isInstalledApplication(""));
    }

    @Test
    public void rootDirectoriesAndFreeSpaceFollowTheStorageState() {
        launch();
        String ext = activity.getExternalFilesDirs(null)[0].getAbsolutePath();
        String files = activity.getFilesDir().getAbsolutePath() + "/";
        // While mounted, resource and common roots are external directories with a trailing slash,
        // the external root has none, and saves always go to internal files.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/", activity.getResourceRootDir());
        assertEquals(ext + "/", activity.getCommonResourceRootDir());
        assertEquals(ext, activity.getExternalStorageRootDir());
        assertEquals(files, activity.getResourceSaveRootDir());
        // registerStats takes total, free and available blocks, so the answer here is the 10
        // available blocks times BLOCK_SIZE; a read-only mount still uses the external figure.
        ShadowStatFs.registerStats(ext, 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, activity.getInternalMemoryAvailableSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, activity.getInternalMemoryAvailableSize());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // When unmounted, every root falls back to the internal files directory and the external
        // root becomes "".
        assertEquals(files, activity.getResourceRootDir());
        assertEquals(files, activity.getCommonResourceRootDir());
        assertEquals("", activity.getExternalStorageRootDir());
        assertEquals(files, activity.getResourceSaveRootDir());
        File data = Environment.getDataDirectory();
        ShadowStatFs.registerStats(data, 100, 20, 10);
        // The expected value is 10 available blocks when the data directory's real free space
        // reaches the registered 20 free blocks, and that real free space otherwise.
        long expected = data.getFreeSpace() >= 20L * ShadowStatFs.BLOCK_SIZE
                ? 10L * ShadowStatFs.BLOCK_SIZE : data.getFreeSpace();
        assertEquals(expected, activity.getInternalMemoryAvailableSize());
    }

    @Test
    public void disconnectedBySwitchIsTrueOnceAfterADropWithTheSwitchOff() {
        launch();
        ContentResolver cr = activity.getContentResolver();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        Settings.Global.putInt(cr, Settings.Global.WIFI_ON, 1);
        // Columns per case: transport of the live connection, airplane mode, wifi switch, data
        // switch, expected answer after the drop; true comes only when the switch for the
        // transport in use is off or airplane mode is on.
        shadowOf(tm).setDataEnabled(true);
        // {transport, airplane, wifi switch, data switch, expected}
        int[][] cases = {
                {NetworkCapabilities.TRANSPORT_WIFI, 0, 1, 0, 0},
                {NetworkCapabilities.TRANSPORT_WIFI, 0, 0, 1, 1},
                {NetworkCapabilities.TRANSPORT_CELLULAR, 0, 0, 1, 0},
                {NetworkCapabilities.TRANSPORT_CELLULAR, 0, 1, 0, 1},
                {NetworkCapabilities.TRANSPORT_CELLULAR, 1, 1, 1, 1},
        };
        for (int[] c : cases) {
            // Every case starts from all switches on and a connected network, so no case inherits
            // state from the one before.
            Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);
            Settings.Global.putInt(cr, Settings.Global.WIFI_ON, 1);
            shadowOf(tm).setDataEnabled(true);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(c[0]);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            // Queried once while connected, so the next query follows a drop from a known
            // transport.
            assertFalse(activity.isDisconnectedBySwitch());

            shadowOf(cm).setActiveNetworkInfo(null);
            Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, c[1]);
            Settings.Global.putInt(cr, Settings.Global.WIFI_ON, c[2]);
            shadowOf(tm).setDataEnabled(c[3] == 1);
            assertEquals(c[4] == 1, activity.isDisconnectedBySwitch());
            // A second query after the same drop answers false, so each drop is reported at most
            // once.
            assertFalse(activity.isDisconnectedBySwitch());
        }
    }

    /**
     * Returns the first file whose name starts with prefix, so each directory should hold one
     * match, because listFiles has no set order; the empty prefix takes any file, and null means
     * no match.
     */
    private static String read(File dir, String prefix) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(prefix)) {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Test
    public void logsAppendAndBreakResourceEmptiesOnlyExistingFiles() throws Exception {
        launch();
        String root = activity.getResourceRootDir();
        File log = new File(root, "log");
        // Each call appends a line after one header: in and out come swapped, then out over in as
        // a percentage, for example 1050 / 1000 gives 105.00.
        activity.outTamaLog(1000, 1050, 3);
        activity.outTamaLog(1000, 500, 1);
        // The float is divided by 1000 and truncated, 12345 giving 12 and 999 giving 0; true
        // writes speed 2 and false speed 1.
        activity.setSpinLog(12345f, 7, true);
        activity.setSpinLog(999f, 8, false);
        activity.outputHeapSize(3);
        assertEquals("in,out,出玉割,回転数\n1050,1000,105.00,3\n500,1000,50.00,1\n", read(log, "inOutLog_"));
        assertEquals("12秒 7回 2倍速\n0秒 8回 1倍速\n", read(log, "spin_"));
        assertEquals("id:3 NativeHeapSize:0[KB] JavaHeapSize:0[KB] TotalHeapSize:0[KB]\n",
                read(new File(root, "heap"), ""));

        // Each file gets four bytes first so that emptying is visible as a zero length.
        String[] targets = {"common/snfs00.pb", "data100/snfs00.pb", "data01/sn000.nx", "a0007/sn000.nx"};
        for (String t : targets) {
            File f = new File(root + t);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), "data".getBytes());
        }
        activity.breakPortalResource();
        activity.breakItemIconResource();
        activity.breakSoundResource();
        activity.breakSimulatorResource(7);
        // Simulator numbers are zero-padded to four digits, 7 giving a0007; a0012 never existed
        // and is not created.
        activity.breakSimulatorResource(12);
        for (String t : targets) {
            assertEquals(t, 0, new File(root + t).length());
            assertTrue(new File(root + t).exists());
        }
        assertFalse(new File(root + "a0012/sn000.nx").exists());
    }

    @Test
    public void jenkinsParametersAsTheEngineReadsThem() {
        // In order: rank, mode, set, spin, auto, speed, LCD and HTTP flags, here 3, 2, 5, 100 and
        // flags "1".
        sevenActivity.applyJenkinsAutoParams("3", "2", "5", "100", "1", "4", "1", "1");
        launch().setJenkinsAutoMachineType(1);
        assertTrue(activity.isGetJenkinsAuto());
        assertEquals(3, activity.getJenkinsAutoRank());
        assertEquals(2, activity.getJenkinsAutoMode());
        assertEquals(5, activity.getJenkinsAutoSet());
        assertEquals(100, activity.getJenkinsAutoSpin());
        assertTrue(activity.getJenkinsAuto());
        assertEquals(4, activity.getJenkinsAutoSpeed());
        assertTrue(activity.getJenkinsAutoIsLCD());
        assertTrue(activity.getJenkinsAutoConnectHttp());
    }

    @Test
    public void jenkinsNonNumberLeavesItUnconfigured() throws Exception {
        // A non-number in any slot throws NumberFormatException, and the configured flag stays
        // false from resetStatics.
        assertThrows(NumberFormatException.class,
                () -> sevenActivity.applyJenkinsAutoParams("3", "2", "5", "100", "1", "4", "1", "x"));
        assertFalse(launch().isGetJenkinsAuto());
    }

    @Test
    public void jenkinsGettersClampByMachineType() {
        launch();
        // {machine type, rank, spin, rank read, spin read}
        int[][] cases = {{1, 0, 0, 4, 10000}, {1, 7, -1, 4, 10000}, {1, 6, 5, 6, 5}, {2, 5, 0, 1, 80000},
                {2, 0, 0, 1, 80000}, {2, 4, 9, 4, 9}, {0, 9, 0, 9, 0}};
        for (int[] c : cases) {
            sevenActivity.applyJenkinsAutoParams("" + c[1], "0", "0", "" + c[2], "2", "0", "2", "2");
            activity.setJenkinsAutoMachineType(c[0]);
            assertEquals(c[3], activity.getJenkinsAutoRank());
            assertEquals(c[4], activity.getJenkinsAutoSpin());
            // Set "0" reads as 1, and flag value "2" reads as false.
            assertEquals(1, activity.getJenkinsAutoSet());
            assertFalse(activity.getJenkinsAuto() || activity.getJenkinsAutoIsLCD() || activity.getJenkinsAutoConnectHttp());
        }
    }

    @Test
    public void lastAutoSetClosesTheTask() {
        // With set 2 the first addJenkinsAutoSet returns true; the second returns false and
        // finishes the activity.
        sevenActivity.applyJenkinsAutoParams("1", "0", "2", "1", "1", "0", "0", "0");
        launch();
        assertTrue(activity.addJenkinsAutoSet());
        assertFalse(activity.isFinishing());
        assertFalse(activity.addJenkinsAutoSet());
        assertTrue(activity.isFinishing());
    }
}
