/*
 * An empty class: no state, no behaviour, one no-argument constructor.
 */
package jp.renlarix.ndk.webview;

/**
 * Base of the SDK's view starters.
 */
public class SnwNdkView {
    public SnwNdkView() {
    }
}
