/*
 * Turns incoming Firebase data messages into system notifications that open the app's launcher
 * Activity when tapped. onMessageReceived reads the "message" and optional "custom_link_url"
 * entries of the data payload and passes them to sendNotification. sendNotification builds the tap
 * Intent, picks icons from optional drawables with the app icon as fallback, and posts the
 * notification on the channel id held by SnwNdkValue. getMainActivityName supplies the Activity
 * class that the Intent targets.
 */
package jp.renlarix.platform.android.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.common.SnwNdkLog;

/**
 * Firebase Cloud Message を受信するクラス
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";
    // カスタムリンク情報のキーを定義
    private static final String CUSTOM_LINK_URL_KEY = "custom_link_url";

    /**
     * ランチャーから起動されるActivityのクラス名を取得する
     */
    private String getMainActivityName() {
        // Get application infos
        PackageManager manager = this.getPackageManager();
        ActivityInfo[] activities = null;
        try {
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            activities = packageInfo.activities;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (activities.length < 1)
            return null;

        // Only launcher entries (ACTION_MAIN plus CATEGORY_LAUNCHER) are candidates, and each is
        // kept only when its class name is also declared among this package's activities.
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> list = manager.queryIntentActivities(main, PackageManager.GET_RESOLVED_FILTER);
        // The first match in the order returned by queryIntentActivities wins; with no match the
        // result is null.
        for (int i = 0; i < list.size(); i++) {
            String itemClassname = list.get(i).activityInfo.name;
            for (int j = 0; j < activities.length; j++) {
                String activityClassname = activities[j].name;
                if (itemClassname.equals(activityClassname)) {
                    return activityClassname;
                }
            }
        }
        return null;
    }

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message message received.
     */
    private void sendNotification(String message, String customLinkUrl) {
        /*
         * ここのIntentを書き換えることでPushメッセージをタップしたときに預かるIntentの値を変更できる
         */
        Context context = getApplicationContext();
        Intent intent =new Intent();
        // The target is the launcher Activity found above; REORDER_TO_FRONT brings an existing
        // instance of it forward instead of stacking a new copy.
        intent.setClassName(context, getMainActivityName());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // カスタムリンクが存在していたら、IntentにURLを仕込む
        if (customLinkUrl != null) {
            intent.putExtra(CUSTOM_LINK_URL_KEY, customLinkUrl);
        }

        // Math.random() is in [0, 1), so the id ranges from 1 to 10000; for example 0.42317 *
        // 10000 = 4231.7, cast to 4231, plus 1 gives 4232. Two messages can draw the same id, and
        // then the later notify replaces the earlier notification.
        int notificationId = (int)(Math.random() * 10000) + 1;
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and custom link. FLAG_IMMUTABLE is required from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE
        );

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;

        try {
            ai = pm.getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package's own info cannot be read, no notification is posted.
            return;
        }
        int iconId = ai.icon;
        // getIdentifier returns 0 when no drawable of that name exists, which triggers the
        // fallback to the application icon below; an app shipping push_small_icon but not
        // push_large_icon uses its own small icon and the app icon as the large one.
        int pushSmallIconId = context.getResources().getIdentifier("push_small_icon", "drawable", context.getPackageName());
        int pushLargeIconId = context.getResources().getIdentifier("push_large_icon", "drawable", context.getPackageName());

        int smallIcon;
        int largeIcon;
        if (pushSmallIconId != 0) {
            smallIcon = pushSmallIconId;
        } else {
            smallIcon = iconId;
        }
        if (pushLargeIconId != 0) {
            largeIcon = pushLargeIconId;
        } else {
            largeIcon = iconId;
        }

        Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), largeIcon);

        // init runs before getInstance is used here. The channel id must match an existing
        // channel, such as the one FcmRegister.registration() creates, or Android 8.0 and later
        // will not show the notification.
        SnwNdkValue.init(getApplicationContext());
        String channelId = SnwNdkValue.getInstance().getNotificationChannelId();

        SnwNdkLog.d(TAG, "channelId: "+channelId);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(SnwNdkValue.getInstance().getAppName())
                .setContentText(message)
                .setSmallIcon(smallIcon);

        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setTicker(message);
        notificationBuilder.setLargeIcon(largeIconBmp);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // Sound and vibration come from the system defaults, and the LED blinks blue, 2000 ms on
        // and 2000 ms off; on Android 8.0 and later the channel's settings take precedence.
        // Auto-cancel removes the notification once it is tapped.
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        notificationBuilder.setLights(Color.BLUE, 2000, 2000);
        notificationBuilder.setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Called when message is received.
     *
     * @param message message data..
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        // This is null when the payload lacks the key, and it is passed on as is.
        String dataMessage = data.get("message");
        SnwNdkLog.d(TAG, "From: " + from);
        SnwNdkLog.d(TAG, "Message: " + dataMessage);

        // 通知内にカスタムリンクを仕込む
        String customLinkUrl = null;
        // The link is taken only when the key exists; otherwise customLinkUrl stays null and no
        // extra is added to the Intent.
        if (data.containsKey(CUSTOM_LINK_URL_KEY)) {
            customLinkUrl = data.get(CUSTOM_LINK_URL_KEY);
            SnwNdkLog.d(TAG, "Custom Link Url: " + customLinkUrl);
        }

        // Both branches are empty, so topic and direct messages are handled the same way.
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        sendNotification(dataMessage, customLinkUrl);
    }

    @Override
    public void onNewToken(String token) {
        // Only the base implementation runs; this service neither stores the new token nor passes
        // it on.
        super.onNewToken(token);
    }
}
