/*
 * Static int fields matching ErrUtil option names; the test class zeroes them around every test.
 */
package util001.notification;

/** A caller's options, read by ErrUtil.setOption through reflection; tests set the values. */
public class CustomOption {
    static int optMode;
    static int useToast;
    static int minApiNotif;
}
