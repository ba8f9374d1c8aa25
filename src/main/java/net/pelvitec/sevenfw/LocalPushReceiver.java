/*
 * Builds and posts a notification from the broadcast's id, title and text extras. It uses the
 * channel that sevenActivity.getDownloadChannelId names, and a tap opens the app's launch
 * activity.
 */
package net.pelvitec.sevenfw;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * Posts the local push that sevenActivity.addLocalPush scheduled. Tapping it opens the launcher
 * activity.
 */
public class LocalPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id gives 0. The id serves as both the PendingIntent request code and the
        // notification id, so the same id replaces an earlier notification.
        int id = intent.getIntExtra("id", 0);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, sevenActivity.getDownloadChannelId())
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}
