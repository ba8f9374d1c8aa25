/*
 * Returns whatever texts a test stored, null included, so ErrUtil's calls for custom toast and log
 * text can be checked.
 */
package util001.notification;

/** A caller's texts, read by ErrUtil through reflection; tests set the values. */
public class ErrReportCustom {
    static String toast;
    static String log;

    public static String getCustomToastMessage() {
        return toast;
    }

    public static String getErrLogString() {
        return log;
    }
}
