/*
 * Callbacks: the activity to use, a registration id, an error code and message, and push
 * disabling.
 */
package jp.renlarix.platform.android.fcm;

import android.app.Activity;

/**
 * What FcmRegister reports to; its caller hands it in.
 */
public interface FcmRegistrationHandler {
    Activity getCurrentActivity();

    void onSuccess(String registrationId);

    void onError(int code, String message);

    void disablePushNotification();
}
