package jp.renlarix.platform.android.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import net.pelvitec.sevenfw.MainActivity;
import net.pelvitec.sevenfw.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.renlarix.ndk.SnwNdkValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FcmJobsTest {
    /**
     * Channel id that registration creates and that message notifications are posted on. The tests
     * check it is created, absent, or left as it was.
     */
    private static final String CHANNEL = "snw_push_notification";

    /** The handler as the engine hands it in: its current activity, and what comes back. */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Returned by the handler as the current activity. setUp replaces it with a fresh Activity,
     * and the first test swaps in a launched MainActivity before it registers.
     */
    private Activity activity;
    /**
     * Each callback gets its own prefix so one string tells which path ran. onError keeps only the
     * code, so assertions like "error:999" ignore the message.
     */
    private final FcmRegistrationHandler handler = new FcmRegistrationHandler() {
        public Activity getCurrentActivity() { return activity; }
        public void onSuccess(String id) { answers.add("success:" + id); }
        public void onError(int code, String message) { answers.add("error:" + code); }
        public void disablePushNotification() { answers.add("disabled"); }
    };

    @Implements(SnwNdkValue.class)
    public static class ShadowIgnorePush {
        @Implementation
        protected boolean getIgnorePushSetting() { return true; }
    }

    @Before
    public void setUp() {
        // Removes every FirebaseApp left by an earlier test, so the app counts below start from
        // none.
        FirebaseApp.testOnlyReset();
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Uses a fresh FcmRegister for each call and waits at most 10 seconds for the first answer. If
     * nothing arrives, poll returns null, so the assertion fails instead of hanging.
     */
    private String register() throws InterruptedException {
        new FcmRegister(handler).registration();
        return answers.poll(10, TimeUnit.SECONDS);
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Registers a package under the Play services name with the shadow package manager. Tests that
     * skip this take the missing-services path.
     */
    private static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Reads the token task's result directly, so it relies on Firebase being initialized and the
     * task being complete when called.
     */
    private static String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void engineRegistersFromMainActivityAndGetsTheToken() throws Exception {
        installPlayServices();
        // The engine-side path registers from a launched MainActivity instead of the bare Activity
        // from setUp.
        activity = TestDevice.launch().get();
        String answer = register();
        assertEquals("success:" + token(), answer);
        // With no app present beforehand, registration initializes exactly one app, the default
        // one, and records its name.
        assertEquals(1, FirebaseApp.getApps(activity).size());
        assertEquals(FirebaseApp.DEFAULT_APP_NAME, SnwNdkValue.getInstance().getRegisteredFcmAppName());
        assertEquals("お知らせ", notifications().getNotificationChannel(CHANNEL).getName());
    }

    @Test
    public void anotherAppMakesANamedInstanceOnce() {
        // A default app already exists, with empty options. Constructing FcmRegister twice still
        // leaves two apps, so the named app is made once and reused.
        FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder().build());
        new FcmRegister(handler);
        new FcmRegister(handler);
        assertEquals(2, FirebaseApp.getApps(activity).size());
        assertEquals("snw_fcm", SnwNdkValue.getInstance().getRegisteredFcmAppName());
    }

    @Test
    @Config(shadows = ShadowIgnorePush.class)
    public void ignoreSettingAnswersEmptyWithoutChannel() throws Exception {
        // With ignore set, the answer is success with an empty id, and no channel is created.
        assertEquals("success:", register());
        assertNull(notifications().getNotificationChannel(CHANNEL));
    }

    @Test
    public void existingChannelIsKeptAndUnchangedVersionAnswersEmpty() throws Exception {
        // The channel is pre-created under the name "old", and app_version 1 is stored. With Play
        // services present, registration answers an empty id and leaves the channel's name
        // untouched.
        notifications().createNotificationChannel(new NotificationChannel(CHANNEL, "old", NotificationManager.IMPORTANCE_LOW));
        activity.getSharedPreferences("snw_ndk_value", Context.MODE_PRIVATE).edit().putInt("app_version", 1).commit();
        installPlayServices();
        assertEquals("success:", register());
        assertEquals("old", notifications().getNotificationChannel(CHANNEL).getName());
    }

    @Test
    public void missingPlayServicesShowsTheDialogAndDisablesPush() throws Exception {
        // No Play services package is installed here, so registration shows a dialog and reports
        // push as disabled instead of succeeding or failing.
        assertEquals("disabled", register());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sameTokenAnswersEmptyAndAFailedTokenAnswers999() throws Exception {
        installPlayServices();
        // Constructing FcmRegister first initializes Firebase, so token() can reach
        // FirebaseMessaging. Storing that same token as registration_id makes the next
        // registration see no change and answer an empty id.
        new FcmRegister(handler);
        activity.getSharedPreferences("snw_ndk_value", Context.MODE_PRIVATE).edit().putString("registration_id", token()).commit();
        assertEquals("success:", register());
        FcmRegister register = new FcmRegister(handler);
        // The reset runs after this register is built but before it registers, so its token fetch
        // fails and it reports code 999.
        FirebaseApp.testOnlyReset();
        register.registration();
        assertEquals("error:999", answers.poll(10, TimeUnit.SECONDS));
        // A failed registration answers exactly once; no success follows the error.
        assertTrue(answers.isEmpty());
    }

    /**
     * Snapshots the posted notifications, delivers the message through a freshly created service,
     * and diffs the lists. The test fails unless exactly one new notification appeared.
     */
    private Notification receive(Map<String, String> data) {
        ShadowNotificationManager shadow = shadowOf(notifications());
        List<Notification> before = shadow.getAllNotifications();
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/news", data));
        List<Notification> added = new ArrayList<>(shadow.getAllNotifications());
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.get(0);
    }

    @Test
    public void messageBecomesANotificationThatOpensTheAppWithTheLink() {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Hello");
        data.put("custom_link_url", "https://example.com/event");
        Notification n = receive(data);
        // The title is fixed, and the text comes from the message's "message" entry.
        assertEquals("Seven", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CHANNEL, n.getChannelId());
        // getSavedIntent exposes the Intent wrapped by the notification's PendingIntent, which is
        // what a tap would launch.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Launching MainActivity with that intent shows that custom_link_url reaches the activity
        // as its custom URL.
        TestDevice.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://example.com/event", main.getCustomURLString());
    }

    @Test
    public void messageWithoutLinkOpensTheAppWithoutItAndAnEarlierOneKeepsItsLink() {
        // The first message carries a link and the second does not. The second tap intent has no
        // link, while the first notification's intent still holds its own, so posting a later
        // message never changes an earlier one.
        Notification linked = receive(Map.of("message", "First", "custom_link_url", "https://example.com/first"));
        Intent tap = shadowOf(receive(Collections.singletonMap("message", "Hi")).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.hasExtra("custom_link_url"));
        assertEquals("https://example.com/first", shadowOf(linked.contentIntent).getSavedIntent().getStringExtra("custom_link_url"));
    }
}
