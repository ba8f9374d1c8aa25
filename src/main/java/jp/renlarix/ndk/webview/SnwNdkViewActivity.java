/*
 * Builds a JavaScript-enabled WebView in code and picks its client once, from the start URL's
 * host. It then shows a circle progress dialog and loads the URL; the dialog is dismissed when a
 * page finishes. The two static fields remember the latest trusted and untrusted screen so
 * closeAll can finish both, and onDestroy clears a field only if it still points at this activity.
 * Back press goes through finishWebView, which sends the native close callback once.
 */
package jp.renlarix.ndk.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import jp.renlarix.ndk.SnwNdkNativeConnector;
import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.common.SnwNdkLog;
import jp.renlarix.ndk.common.SnwNdkProgressDialogFragment;

/**
 * The SDK's web screen: shows the intent's "url", with a progress dialog until the page finishes.
 * Only pages of a trusted domain get a client that lets app:// callbacks through.
 */
public class SnwNdkViewActivity extends FragmentActivity {
    private static final String PROGRESS_DIALOG_TAG = "SNW_NDK_PROGRESS";

    /**
     * Each holds the last-created instance of its kind; a newer one of the same kind overwrites
     * it.
     */
    public static SnwNdkViewActivity trustedActivity;
    public static SnwNdkViewActivity untrustedActivity;

    protected WebView webView;
    /**
     * Loads pages but lets no app:// callback through.
     */
    protected WebViewClient untrustedClient = new SnwNdkWebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads are overridden so that older and newer WebView versions go through
            // the same check.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("app://")) {
                SnwNdkLog.d("untrusted page callback ignored : " + url);
                return true;
            }
            return false;
        }
    };

    /**
     * Keeps a second back press, made before the activity is gone, from sending another close
     * callback.
     */
    private boolean closeCallbackSent = false;

    /**
     * True when the URL's host is one of the trusted domains or a subdomain of one.
     */
    public static boolean isTrustedDomain(String url) {
        if (url == null) {
            return false;
        }
        // A URL with no host, such as a bare path, is untrusted.
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        // SnwNdkValue.init must have run, or getInstance is null.
        for (String domain : SnwNdkValue.getInstance().getTrustedDomains()) {
            domain = domain.toLowerCase();
            // Case is ignored on both sides, and the dot is required. With trusted domain b.c,
            // hosts b.c and a.b.c match but ab.c does not.
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    public static void closeAll() {
        if (trustedActivity != null) {
            trustedActivity.finish();
        }
        if (untrustedActivity != null) {
            untrustedActivity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWebView();
        SnwNdkProgressDialogFragment.newInstance(SnwNdkProgressDialogFragment.STYLE.CIRCLE)
                .show(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
        // Loaded last, so the client that dismisses the dialog in onPageFinished is already set
        // and the dialog already exists.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        if (trustedActivity == this) {
            trustedActivity = null;
        }
        if (untrustedActivity == this) {
            untrustedActivity = null;
        }
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setWebViewChromeClient(webView);
        setContentView(webView);
        // Trust is decided once from the start URL; pages reached later keep this client.
        if (isTrustedDomain(getIntent().getStringExtra("url"))) {
            webView.setWebViewClient(new SnwNdkWebViewClient());
            trustedActivity = this;
        } else {
            webView.setWebViewClient(untrustedClient);
            untrustedActivity = this;
        }
    }

    protected void setWebViewChromeClient(WebView view) {
        view.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity finishes only through finishWebView.
        finishWebView();
    }

    /**
     * Sends the close callback once and finishes.
     */
    protected boolean finishWebView() {
        if (!closeCallbackSent) {
            closeCallbackSent = true;
            callWebViewCloseCallback();
        }
        finish();
        return true;
    }

    protected void callWebViewCloseCallback() {
        SnwNdkNativeConnector.getInstance().callWebViewCloseCallback();
    }

    protected void dismissProgressDialog() {
        SnwNdkProgressDialogFragment dialog =
                (SnwNdkProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (dialog != null) {
            // Allows dismissal after the activity has saved its state. The fragment is null if it
            // was never added or is already gone.
            dialog.dismissAllowingStateLoss();
        }
    }

    protected class SnwNdkWebViewClient extends WebViewClient {
        protected SnwNdkWebViewClient() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SnwNdkLog.d("onPageStarted : " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressDialog();
        }
    }
}
