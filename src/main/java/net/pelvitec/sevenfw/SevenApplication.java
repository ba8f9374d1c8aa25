/*
 * At start, reads the app type and two debug-login flags from resources into static fields. It
 * then initializes SnwNdkValue and ErrReport with this application.
 */
package net.pelvitec.sevenfw;

import jp.renlarix.ndk.SnwNdkValue;
import jp.sammynet.next.ort.a0159.R;
import util001.notification.ErrReport;
import util002.information.InfoApplication;

/**
 * The application. It reads the app's settings at start and hands its context to the SDK and to
 * the error report.
 */
public class SevenApplication extends InfoApplication {

    /**
     * Mode flag: with it, web views are kept and reused instead of destroyed. Nothing sets it, so
     * it stays false unless set.
     */
    public static boolean ready = false;
    /**
     * Value of the next_app_type cookie.
     */
    public static String appType;
    /**
     * Both flags are read from boolean resources in onCreate and are false before it runs.
     */
    static boolean debugFlag;
    static boolean portalFlag;

    @Override
    public void onCreate() {
        super.onCreate();
        // The statics are set here, so they hold their defaults until onCreate runs.
        appType = getString(R.string.app_type);
        debugFlag = getResources().getBoolean(R.bool.debug_flag);
        portalFlag = getResources().getBoolean(R.bool.portal_flag);
        // Must run before SDK code calls SnwNdkValue.getInstance, as
        // SnwNdkViewActivity.isTrustedDomain does.
        SnwNdkValue.init(this);
        ErrReport.init(this);
    }

    /**
     * Whether the debug login offers the battery-level option.
     */
    static boolean getDebugFlag() {
        return debugFlag;
    }

    /**
     * Whether the debug login offers the store-save option.
     */
    static boolean getPortalFlag() {
        return portalFlag;
    }

    public static native boolean nativeIsPortal();
}
