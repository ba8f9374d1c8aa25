/*
 * Robolectric shadows replace the SDK's native connector, the payment activities, the payment
 * helper and WebView.postUrl. The replacements record each call as a string in calls or posts, and
 * answer from settings and closeStatus. Because all of this is static, tests call reset first to
 * clear it and to reset d_2. signIn and prefs write the same preferences file SnwNdkValue reads,
 * so SnwNdkValue.getAuthCode then returns AUTH.
 */
package jp.renlarix.ndk;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.android.billingclient.api.d_2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renlarix.ndk.payment.SnwNdkPayment;
import jp.renlarix.ndk.payment.SnwNdkPaymentActivity;
import jp.renlarix.ndk.payment.SnwNdkPaymentNoWebViewActivity;

/** The engine's side of the SDK in tests: its answers (settings, close status) and what it receives. */
public class SnwNdkEngine {
    /**
     * Entries follow call order, so tests can assert on a sequence, such as checkReceipt then
     * closeTransaction.
     */
    public static final List<String> calls = new ArrayList<>();
    public static final Map<String, String> settings = new HashMap<>();
    /**
     * Returned by both closeTransaction shadows; reset restores 201.
     */
    public static int closeStatus = 201;

    public static void reset() {
        calls.clear();
        settings.clear();
        closeStatus = 201;
        PostingWebView.posts.clear();
        d_2.testOnlyReset();
    }

    public static void signIn() {
        // commit writes synchronously, so the code under test sees the value at once; the key
        // matches SnwNdkValue.KEY_AUTH_CODE.
        prefs().edit().putString("auth_code", "AUTH").commit();
    }

    public static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("snw_ndk_value", Context.MODE_PRIVATE);
    }

    /** Tokens the billing stand-in holds as owned "inapp" purchases. */
    public static List<String> owned() {
        List<String> tokens = new ArrayList<>();
        d_2 client = d_2.f(RuntimeEnvironment.getApplication()).c((r, p) -> { }).b().a();
        client.i(new com.android.billingclient.api.f() {
            public void onBillingServiceDisconnected() { }
            public void onBillingSetupFinished(com.android.billingclient.api.h r) { }
        });
        client.g("inapp", (r, list) -> list.forEach(p -> tokens.add(p.d())));
        client.c();
        return tokens;
    }

    @Implements(SnwNdkNativeConnector.class)
    public static class Connector {
        @Implementation
        protected String nativeGetFirstCommonSetting(String key) {
            // A key absent from settings gives null to getFirstCommonSetting.
            return settings.get(key);
        }

        @Implementation
        protected void nativeCallWebViewCloseCallback() {
            calls.add("close");
        }
    }

    @Implements(SnwNdkPaymentActivity.class)
    public static class PaymentActivity extends ShadowActivity {
        @Implementation
        protected void onSuccessPayment() {
            calls.add("success");
        }

        @Implementation
        protected void onFailurePayment(int status, String message) {
            // Only the status is recorded; the message is dropped.
            calls.add("failure " + status);
        }

        @Implementation
        protected void checkReceipt(Activity a, String pkg, String productId, String token, String tId) {
            // The purchase token is left out of the record.
            calls.add("checkReceipt " + pkg + " " + productId + " " + tId);
        }

        /**
         * Returns closeStatus, so a test sets that field before the call to steer the outcome.
         */
        @Implementation
        protected int closeTransaction(String tId) {
            calls.add("closeTransaction " + tId);
            return closeStatus;
        }
    }

    @Implements(SnwNdkPaymentNoWebViewActivity.class)
    public static class NoWebViewActivity extends ShadowActivity {
        /**
         * Makes the same records as PaymentActivity, so one assertion fits either activity.
         */
        @Implementation
        protected void onSuccessPayment() {
            calls.add("success");
        }

        @Implementation
        protected void onFailurePayment(int status, String message) {
            calls.add("failure " + status);
        }

        @Implementation
        protected void checkReceipt(Activity a, String pkg, String productId, String token, String tId) {
            calls.add("checkReceipt " + pkg + " " + productId + " " + tId);
        }

        @Implementation
        protected int closeTransaction(String tId) {
            calls.add("closeTransaction " + tId);
            return closeStatus;
        }
    }

    @Implements(SnwNdkPayment.class)
    public static class Payment {
        @Implementation
        protected void afterRestoreProcess() {
            calls.add("afterRestore");
        }

        @Implementation
        protected void checkReceiptForRestore(String pkg, String productId, String token, String type) {
            // Unlike checkReceipt, this record keeps the token but no package.
            calls.add("checkReceiptForRestore " + productId + " " + token + " " + type);
        }
    }

    /** What the page was sent by postUrl. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so it is cleared only by reset.
         */
        public static final List<String> posts = new ArrayList<>();

        @Implementation
        protected void postUrl(String url, byte[] body) {
            // The body is decoded with the platform's default charset.
            posts.add(url + " " + new String(body));
        }
    }
}
