/*
 * Checks local pushes. addLocalPush schedules one RTC_WAKEUP alarm per id, and when that alarm
 * fires a notification is posted under the same id. cancelLocalPush removes only the alarm of the
 * given id. With auto-schedule on, the shadow alarm manager fires alarms as the main looper's
 * clock passes their trigger time, which lets the test watch the notification appear.
 */
package net.pelvitec.sevenfw;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.List;

import jp.sammynet.next.ort.a0159.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalPushJobsTest {

    @After
    public void tearDown() {
        // Auto-schedule is static state in the shadow, so it is switched off again for the tests
        // that follow.
        ShadowAlarmManager.setAutoSchedule(false);
    }

    @Test
    public void localPushAlarmPostsTheNotificationThatOpensMainActivity() throws Exception {
        MainActivity activity = TestDevice.launch().get();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ShadowAlarmManager.setAutoSchedule(true);
        long now = ShadowSystem.currentTimeMillis();

        // A second push with the same id replaces the first. One alarm remains, set 120 s ahead
        // (now + 120000 ms), and it carries the later text.
        activity.addLocalPush(3, 60, "first");
        activity.addLocalPush(3, 120, "later");
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
        assertEquals(now + 120000, scheduled.get(0).triggerAtTime);

        // At 119 s nothing has been posted yet. The final second fires the alarm and notification
        // 3 appears.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(shadowOf(notifications).getNotification(3));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification notification = shadowOf(notifications).getNotification(3);
        // Title is the app name and text is the push message. The channel is the download channel,
        // which must already exist, the small icon is the app icon, and the notification cancels
        // itself when tapped.
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("later", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(sevenActivity.getDownloadChannelId(), notification.getChannelId());
        assertTrue(notifications.getNotificationChannel(notification.getChannelId()) != null);
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Sending the content intent starts MainActivity.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void cancelLocalPushCancelsTheAlarmOfThatIdOnly() {
        MainActivity activity = TestDevice.launch().get();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // Alarms are told apart by the "id" extra of their PendingIntent's saved intent, so
        // cancelling id 1 leaves only id 2's alarm.
        activity.addLocalPush(1, 60, "a");
        activity.addLocalPush(2, 60, "b");
        activity.cancelLocalPush(1);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(2, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("id", 0));
    }
}
