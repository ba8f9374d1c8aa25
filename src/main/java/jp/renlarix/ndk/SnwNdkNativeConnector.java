/*
 * Passes Java calls to native methods: a common-setting lookup by key and the web view's error and
 * close notifications. One instance is created when the class loads and is shared; each public
 * method passes its arguments and result through unchanged.
 */
package jp.renlarix.ndk;

/**
 * Bridge to the engine's SDK core.
 */
public class SnwNdkNativeConnector {
    private static final SnwNdkNativeConnector instance = new SnwNdkNativeConnector();

    public static SnwNdkNativeConnector getInstance() {
        return instance;
    }

    /**
     * The first value of the engine's common setting, or null.
     */
    public String getFirstCommonSetting(String key) {
        return nativeGetFirstCommonSetting(key);
    }

    public void callWebViewErrorCallback(int errorCode, String description) {
        nativeCallWebViewErrorCallback(errorCode, description);
    }

    public void callWebViewCloseCallback() {
        nativeCallWebViewCloseCallback();
    }

    private native String nativeGetFirstCommonSetting(String key);

    private native void nativeCallWebViewErrorCallback(int errorCode, String description);

    private native void nativeCallWebViewCloseCallback();
}
