/*
 * Keeps one process-wide SnwNdkValue built on the application context. Stored values (sign-in
 * code, registration id and version, transaction id, payment options) are read from and written to
 * one SharedPreferences file. SDK settings are looked up in the app's resources by name through
 * resourceId. init must run before getInstance returns anything, and the registered FCM app name
 * lives only in memory.
 */
package jp.renlarix.ndk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * The SDK's values. What the engine's sign-in and server work store lives in SharedPreferences and
 * is read back here; the app's SDK settings are read from its resources by name, so a missing one
 * throws Resources.NotFoundException.
 */
public class SnwNdkValue {
    /**
     * SnwNdkEngine.prefs opens this same file name, so tests can write the values this class
     * reads.
     */
    static final String PREFERENCES = "snw_ndk_value";
    static final String KEY_AUTH_CODE = "auth_code";
    static final String KEY_REGISTRATION_ID = "registration_id";
    static final String KEY_APP_VERSION = "app_version";
    static final String KEY_TRANSACTION_ID = "transaction_id";
    /**
     * A prefix: the stored key is this plus the transaction id, so transaction T1 uses
     * payment_options_T1.
     */
    static final String KEY_PAYMENT_OPTIONS = "payment_options_";

    private static SnwNdkValue instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Held only in memory, so it is lost when the process ends or when init replaces the instance.
     */
    private String registeredFcmAppName;

    private SnwNdkValue(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Idempotent for one application: a later call with the same application keeps the instance.
     */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        // Compares by reference: a different application context builds a new instance, and that
        // instance starts with empty in-memory state.
        if (instance == null || instance.context != application) {
            instance = new SnwNdkValue(application);
        }
    }

    /**
     * Null until init has run.
     */
    public static SnwNdkValue getInstance() {
        return instance;
    }

    /**
     * Null until signed in.
     */
    public String getAuthCode() {
        return preferences.getString(KEY_AUTH_CODE, null);
    }

    public String getRegistrationId() {
        // Defaults to an empty string, not null, when nothing is stored.
        return preferences.getString(KEY_REGISTRATION_ID, "");
    }

    /**
     * The version whose push registration was stored; -1 when none was.
     */
    public int getStoredAppVersion() {
        return preferences.getInt(KEY_APP_VERSION, -1);
    }

    public int getCurrentAppVersion() {
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives -1, the same value getStoredAppVersion uses when none
            // is stored.
            return -1;
        }
    }

    public String getAppName() {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * apply updates the in-memory values at once and writes them to disk in the background.
     */
    public void storeTransactionId(String transactionId) {
        preferences.edit().putString(KEY_TRANSACTION_ID, transactionId).apply();
    }

    public String getTransactionId() {
        return preferences.getString(KEY_TRANSACTION_ID, null);
    }

    public void removePaymentOptions(String transactionId) {
        preferences.edit().remove(KEY_PAYMENT_OPTIONS + transactionId).apply();
    }

    public String getFcmAppId() {
        return getSetting("snw_fcm_app_id");
    }

    public String getFcmApiKey() {
        return getSetting("snw_fcm_api_key");
    }

    public String getFcmProjectId() {
        return getSetting("snw_fcm_project_id");
    }

    public String getFcmAppName() {
        return getSetting("snw_fcm_app_name");
    }

    public String getNotificationChannelId() {
        return getSetting("snw_notification_channel_id");
    }

    public String getNotificationChannelName() {
        return getSetting("snw_notification_channel_name");
    }

    public boolean getIgnorePushSetting() {
        // A missing resource throws NotFoundException from resourceId instead of defaulting to
        // false.
        return context.getResources().getBoolean(resourceId("snw_ignore_push_setting", "bool"));
    }

    /**
     * Hosts whose pages, and their subdomains' pages, may call the SDK's app:// callbacks.
     */
    public String[] getTrustedDomains() {
        return context.getResources().getStringArray(resourceId("snw_trusted_domains", "array"));
    }

    public String getRegisteredFcmAppName() {
        return registeredFcmAppName;
    }

    public void setRegisteredFcmAppName(String name) {
        registeredFcmAppName = name;
    }

    private String getSetting(String name) {
        return context.getResources().getString(resourceId(name, "string"));
    }

    private int resourceId(String name, String type) {
        // getIdentifier returns ID_NULL (0) for an unknown name. For example, an undefined string
        // named snw_fcm_app_id throws with the message string/snw_fcm_app_id.
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == Resources.ID_NULL) {
            throw new Resources.NotFoundException(type + "/" + name);
        }
        return id;
    }
}
