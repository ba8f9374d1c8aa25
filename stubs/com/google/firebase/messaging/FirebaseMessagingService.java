// Stand-in for Firebase Cloud Messaging's receiving service (push server not reachable here): a
// plain Service whose callbacks do nothing unless overridden.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing here ever calls these callbacks, unlike Firebase, which delivers incoming messages and
 * token changes.
 */
public class FirebaseMessagingService extends Service {
    /** Called for each message received. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the registration token changes. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
