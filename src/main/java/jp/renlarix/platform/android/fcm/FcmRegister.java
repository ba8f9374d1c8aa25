/*
 * Sets up Firebase and decides whether the device needs a push token registration, reporting
 * results through the handler it is given. The constructor makes sure a FirebaseApp exists first.
 * registration() is the entry point: it honours the ignore setting, creates the notification
 * channel on Android 8.0 and later, and only when the stored app version differs from the current
 * one checks Google Play Services and calls registerTask(). registerTask() fetches the token
 * asynchronously and hands it to RegisterRunnable on a worker thread, which compares it with the
 * stored id. All settings and stored values come from the SnwNdkValue singleton.
 */
package jp.renlarix.platform.android.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.common.SnwNdkLog;

public class FcmRegister {

    /**
     * Supplies the current Activity and receives onSuccess, onError and disablePushNotification;
     * the constructor dereferences it at once, so it must not be null.
     */
    private FcmRegistrationHandler handler;

    /**
     * Code passed to handler.onError when the token fetch fails; the shown code uses no other
     * error code.
     */
    private static final int ERROR_STATUS_CODE_UNKNOWN = 999;

    public FcmRegister(FcmRegistrationHandler handler) {

        SnwNdkLog.d("FcmRegister コンストラクタ");
        this.handler = handler;

        // Firebase is given the application context, which outlives the Activity.
        Context context = handler.getCurrentActivity().getApplicationContext();

        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(SnwNdkValue.getInstance().getFcmAppId())
                .setApiKey(SnwNdkValue.getInstance().getFcmApiKey())
                .setProjectId(SnwNdkValue.getInstance().getFcmProjectId())
                .build();

        // Three cases: with no FirebaseApp yet, the configured options become the default app; if
        // apps exist but no name has been recorded, a second app is created under the configured
        // name; if apps exist and a name is recorded, nothing is created. Example: a first run
        // with no apps records DEFAULT_APP_NAME, so a later construction falls into the third
        // case.
        if(FirebaseApp.getApps(context).size() == 0) {
            SnwNdkLog.d("FirebaseApp initialize as default instance");
            FirebaseApp.initializeApp(context, options);
            SnwNdkValue.getInstance().setRegisteredFcmAppName(FirebaseApp.DEFAULT_APP_NAME);
        }
        else if(SnwNdkValue.getInstance().getRegisteredFcmAppName() == null){
            String firebaseInstanceName = SnwNdkValue.getInstance().getFcmAppName();
            SnwNdkLog.d("FirebaseApp initialize as named instance ["+firebaseInstanceName+"]");
            // initializeApp rejects a name that is already in use, so recording the name right
            // after is what keeps this branch from running a second time.
            FirebaseApp.initializeApp(context, options, firebaseInstanceName);
            SnwNdkValue.getInstance().setRegisteredFcmAppName(firebaseInstanceName);
        }
    }

    // Get registration id
    public static String getRegistrationId(Context context) {
        // Null and empty are both normalised to an empty string, so callers such as
        // RegisterRunnable can call equals on the result without a null check.
        String registrationId = SnwNdkValue.getInstance().getRegistrationId();
        if (registrationId == null || registrationId.equals("")) {
            SnwNdkLog.d("レジストレーションIDが見つかりません");
            return "";
        }
        return registrationId;
    }

    // 保存したバージョンと異なるかチェック
    private boolean isAppUpdated(Context context) {

        SnwNdkValue instance = SnwNdkValue.getInstance();
        int preVersion = instance.getStoredAppVersion();
        int nowVersion = instance.getCurrentAppVersion();
        // Any difference counts, not just an increase, so a downgrade also returns true.
        if (preVersion != nowVersion) {
            SnwNdkLog.d("アプリケーションバージョンが変更されています");
            return true;
        }
        return false;
    }

    // Google Play Services が更新必要かチェック
    private int isGooglePlayServicesAvailable() {

        // The Activity is needed both for the availability check and for showing the error dialog.
        final Activity activity = handler.getCurrentActivity();
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int resultCode = googleAPI.isGooglePlayServicesAvailable(activity);

        // Return values read by registration(): 0 when Play Services is ready, 1 when the user can
        // fix the problem and a dialog is queued, -1 when the device cannot be fixed.
        if(resultCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(resultCode)) {
                SnwNdkLog.d("New Google Play Service required.");
                // 更新が必要な場合アプリケーションを更新させる
                activity.runOnUiThread(new Runnable(){
                    public void run() {
                        // getErrorDialog returns null when there is no dialog for this code, in
                        // which case nothing is shown; the dialog that is shown uses request code
                        // 1 and an empty cancel listener, so cancelling has no further effect.
                        if(googleAPI.getErrorDialog(activity, resultCode, 0) != null) {
                            googleAPI.getErrorDialog(activity, resultCode, 1,
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                        }
                                    }).show();
                        }
                    }
                });
                return 1;
            } else {
                SnwNdkLog.d("This device is not supported.");
                return -1;
            }
        }

        return 0;
    }

    // FirebaseMessagingに登録を実行
    public void registerTask() {

        Activity activity = handler.getCurrentActivity();

        // getToken completes asynchronously; registerTask returns before the listener runs, so
        // callers learn the outcome only through the handler.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the exception is only logged, the handler receives
                        // ERROR_STATUS_CODE_UNKNOWN with a fixed message, and the callback stops.
                        if (!task.isSuccessful()) {
                            SnwNdkLog.d("fetching FCM registration token failed : " + task.getException());
                            handler.onError(ERROR_STATUS_CODE_UNKNOWN, "fetching FCM registration token failed.");
                            return;
                        }

                        String registrationId = task.getResult();
                        SnwNdkLog.d("送信対象のレジストレーションID: " + registrationId);

                        // The comparison and the handler call run on a new single-thread executor,
                        // so onSuccess is called off the thread that ran this listener.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.submit(new RegisterRunnable(registrationId));
                        // The worker ends once the submitted task has run.
                        executor.shutdown();
                    }
                });
    }

    // 実際の登録処理
    public void registration() {

        SnwNdkLog.d("PushNotification registration");

        // Resources.NotFoundException from the ignore lookup only means the setting is absent, so
        // it is logged and registration continues as if pushes were allowed.
        try {
            if (SnwNdkValue.getInstance().getIgnorePushSetting()) {
                SnwNdkLog.d("push ignore setting found. this app ignores push notification.");
                // An ignored app still reports success, with an empty id meaning there is nothing
                // new to send.
                handler.onSuccess("");
                return;
            }
        }
        catch (Resources.NotFoundException e) {
            SnwNdkLog.d("push ignore setting not found.");
        }

        Context context = handler.getCurrentActivity().getApplicationContext();

        // Notification channels exist only from Android 8.0 (API 26); on older versions this step
        // is skipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                String channelId = SnwNdkValue.getInstance().getNotificationChannelId();
                String channelName = SnwNdkValue.getInstance().getNotificationChannelName();
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // if the channel has already created, the same channel is used.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    NotificationChannel channel
                            = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            catch (Resources.NotFoundException e) {
                // Missing channel settings end registration here with an empty success, so no
                // token is fetched.
                SnwNdkLog.d("push notification setting not found. this app ignores push notification.");
                handler.onSuccess("");
                return;
            }
        }

        // The token is only requested when the stored app version differs from the current one.
        // Example: stored 5 and current 6 lead to the Play Services check; stored 6 and current 6
        // go straight to onSuccess("").
        if (isAppUpdated(context)) {
            int state = isGooglePlayServicesAvailable();

            switch (state) {
                case -1:
                    SnwNdkLog.e("This device is not supported.");
                    // Googl Play Service対応していない
                    handler.disablePushNotification();
                    break;
                case 0:
                    SnwNdkLog.d("GooglePlayServices are available.");
                    registerTask();
                    break;
                // State 1 means a dialog was offered, yet push is still disabled for this run and
                // no token is fetched.
                case 1:
                    SnwNdkLog.d("GooglePlayServices are not available.");
                    handler.disablePushNotification();
                    break;
                // isGooglePlayServicesAvailable returns only -1, 0 or 1, so this branch is not
                // reached.
                default:
                    break;
            }
        } else {
            SnwNdkLog.d("registration_id not updated.");
            handler.onSuccess("");
        }

        return;
    }

    // トークン更新通知を送信するためのRunnable
    private class RegisterRunnable implements Runnable {

        /**
         * Carries one token from the getToken callback to the executor thread.
         */
        private String newRegId;

        public RegisterRunnable(String newRegId) {
            this.newRegId = newRegId;
        }

        @Override
        public void run() {

            // 端末に保存しているIDと比較して変化していれば処理
            String preRegId = getRegistrationId(handler.getCurrentActivity());
            // preRegId is never null because getRegistrationId maps null to "", so equals cannot
            // fail on it. Example: stored "" and new "abc" reports "abc"; stored "abc" and new
            // "abc" reports "". The new id is only reported, not stored by this class.
            if (!preRegId.equals(newRegId)) {

                SnwNdkLog.d("registration_id changed.");

                handler.onSuccess(newRegId);

            } else {
                handler.onSuccess("");
            }
        }
    }
}
