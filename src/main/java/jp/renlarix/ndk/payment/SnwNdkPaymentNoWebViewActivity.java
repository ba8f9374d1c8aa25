/*
 * Runs one in-app purchase with no web view, driven by intent extras, and hands receipt checks and
 * transaction closing to native methods. onCreate reads the extras and calls preparationBilling,
 * which initializes SnwPurchase; on success, checkPendingItems queries unconsumed items and then
 * startBilling calls purchase. A successful purchase goes to callCheckReceiptForNative, which
 * stores the transaction id and passes the purchase token to checkReceipt or
 * checkReceiptForRestore. Failures go through FailurePayment, which notifies native code and
 * finishes the activity. closeTransaction and consumePurchase are public entry points, and
 * CloseTransactionAsyncTask reads and writes this activity's isRecovery and isPaymentFinished
 * flags.
 */
package jp.renlarix.ndk.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.common.SnwNdkLog;

public class SnwNdkPaymentNoWebViewActivity extends AppCompatActivity {
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private int paymentType;
    private SnwPurchase snwPurchase = null;

    /**
     * Counts consecutive ReconnectFailed errors. A Disconnected error resets it to 0.
     */
    private int billingConnectionRetryCount = 0;
    private static final int BILLING_CONNECTION_RETRY_COUNT_MAX = 3;

    /**
     * Set by checkPendingItems. purchase refuses to start only when this and limitPendingUser are
     * both true.
     */
    private boolean isPendingItemExists = false;

    /**
     * Chooses the restore receipt path in callCheckReceiptForNative. CloseTransactionAsyncTask
     * also uses it to skip its result handling.
     */
    private boolean isRecovery = false;
    /**
     * Starts from the intent extra. CloseTransactionAsyncTask sets it when closing returns 201,
     * and onPostExecute reports success when it is true.
     */
    private boolean isPaymentFinished = false;
    private boolean isNotified = false;
    private boolean limitPendingUser = false;

    /**
     * Set from the purchase data in callCheckReceiptForNative. consumePurchase consumes it and
     * then clears it.
     */
    private String purchaseToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SnwNdkLog.d("[Nozon]: onCreate");

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Defaults to -1 when the extra is absent. startBilling reads it again from the same
        // intent.
        paymentType = intent.getIntExtra("paymentType", -1);
        isPaymentFinished = intent.getBooleanExtra("isPaymentFinished", false);
        limitPendingUser = intent.getBooleanExtra("limitPendingUser", false);

        SnwNdkLog.d("[Nozon]: paymentType: " + paymentType + ", isPaymentFinished: " + isPaymentFinished);

        // Starts the whole chain: initialize, then query pending items, then purchase.
        preparationBilling();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {

        SnwNdkLog.d("[Nozon]: onDestroy");

        // Terminates the service and drops it, so purchase and consumePurchase take their null
        // branches afterwards.
        if (snwPurchase != null) {
            snwPurchase.Terminate();
            snwPurchase = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {

        SnwNdkLog.d("[Nozon]: onStart");

        super.onStart();
    }

    @Override
    protected void onResume() {

        SnwNdkLog.d("[Nozon]: onResume");

        super.onResume();
    }

    @Override
    protected void onPause() {

        SnwNdkLog.d("[Nozon]: onPause");

        super.onPause();
    }

    public void preparationBilling() {

        SnwNdkLog.d("[Nozon]: preparationBilling");

        // Reset before every initialization so a result from an earlier query cannot block a new
        // purchase.
        isPendingItemExists = false;

        // Snw 서비스 초기화
        if (snwPurchase == null && SnwNdkValue.getInstance().getAuthCode() != null) {
            // Builds the service only if none exists and an auth code is set. Otherwise this
            // method starts nothing, and no purchase follows from it.
            SnwNdkLog.d("[Nozon]: Initialize snwPurchase");
            snwPurchase = new SnwPurchase(this);

            // Snw 서비스 초기화 실행
            snwPurchase.Initialize(new SnwPurchase.InitializeListener()
            {
                @Override
                public void onInitialized(SnwPurchase.Result result) {

                    // Only the success branch continues the flow, through checkPendingItems to
                    // startBilling. A failure is just logged.
                    if (result == SnwPurchase.Result.Success)
                    {
                        SnwNdkLog.d("[Nozon]: SnwPurchase initialize succeeded.");
                        // 초기화 성공 시
                        checkPendingItems();
                    }
                    else
                    {
                        SnwNdkLog.d("[Nozon]: SnwPurchase initialize failed.");
                    }
                }

                @Override
                public void onConnectionError(SnwPurchase.Result result) {

                    // 연결이 끊어진 경우 (Disconnected)
                    if (result == SnwPurchase.Result.Error_Disconnected) {

                        // 재시도 카운트를 초기화한 뒤 재연결을 시도합니다.
                        billingConnectionRetryCount = 0;

                    }

                    // 재연결이 실패한 경우 (ReconnectFailed)
                    else if (result == SnwPurchase.Result.Error_ReconnectFailed) {

                        // 재연결 횟수를 제한하며 Reconnect 를 시도합니다.
                        billingConnectionRetryCount++;
                        // After a Disconnected error the count is 0 and Reconnect is called.
                        // Failed reconnects raise it to 1, 2 and 3, each still reconnecting. The
                        // fourth gives 4 > 3 and stops.
                        if (billingConnectionRetryCount > BILLING_CONNECTION_RETRY_COUNT_MAX) {

                            // 횟수를 초과했다면 재연결하지 않습니다.
                            SnwNdkLog.d("[Nozon]: SnwPurchase connection failed : retry count over.");
                            return;
                        }

                    }
                    else {

                        // 그 밖의 오류는 로그만 남깁니다.
                        SnwNdkLog.d("[Nozon]: SnwPurchase connection error occurred : " + result.name());

                        // Returning here skips the Reconnect call at the end for every other
                        // error.
                        return;
                    }

                    // Reconnect 요청

                    snwPurchase.Reconnect();

                }
            });
        }
    }

    /**
     * purchase item
     *
     * @param productId      insert product id
     * @param transactionId  insert transaction id
     */
    private void purchase(String productId, String transactionId) {

        SnwNdkLog.d("[Nozon]: purchase");
        SnwNdkLog.d("[Nozon]: productId: " + productId + ", transactionId: " + transactionId);

        SnwNdkLog.d("[Nozon]: purchase sequence started");

        // Reports status 999 when the service was never built, for example when no auth code was
        // available during preparation.
        if (snwPurchase == null) {
            SnwNdkLog.d("[Nozon]: snwPurchase is null");
            FailurePayment(999, "error billing client is null.");
            return;
        }

        // Status 11 blocks the purchase only when the intent asked to limit users with pending
        // items and the query found some.
        if (limitPendingUser && isPendingItemExists) {
            SnwNdkLog.d("[Nozon]: pending items remain.");
            FailurePayment(11, "pending items remain.");
            return;
        }

        // transactionId 가 없으면 임의의 ID를 생성
        if (transactionId == null) {
            // The fallback id is "coin_" plus a random UUID. It is not stored in SnwNdkValue here.
            // Instead, callCheckReceiptForNative stores the id read back from the purchase data.
            transactionId = "coin_" + UUID.randomUUID().toString();
        }

        snwPurchase.Purchase(productId, false, transactionId, null, new SnwPurchase.PurchaseListener() {
            @Override
            public void onPurchased(SnwPurchase.Result result, SnwPurchase.PurchaseData purchaseData) {
                // The result is handled on the UI thread because every branch either calls native
                // code and finishes the activity or starts the receipt check.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status codes: cancelled gives 0, unavailable gives 1, pending gives 10,
                        // and any other error gives 999. Success keeps the activity open while the
                        // receipt is checked.
                        if (result == SnwPurchase.Result.Success) {
                            SnwNdkLog.d("[Nozon]: onSnwPurchasePurchase succeeded.");
                            callCheckReceiptForNative(purchaseData);

                        } else if (result == SnwPurchase.Result.Error_PurchaseCancelled) {
                            SnwNdkLog.d("[Nozon]: onSnwPurchasePurchase canceled by user.");
                            FailurePayment(0, "canceled by user.");
                            // 사용자에 의해 취소 시

                        } else if (result == SnwPurchase.Result.Error_PurchaseItemUnavailable) {
                            SnwNdkLog.d("[Nozon]: onSnwPurchasePurchase item is unavailable.");
                            FailurePayment(1, "item is unavailable.");
                            // 상품이 없는 경우

                        } else if (result == SnwPurchase.Result.Error_PurchasePending) {
                            SnwNdkLog.d("[Nozon]: onSnwPurchasePurchase purchase is pending.");
                            FailurePayment(10, "purchase is pending.");
                            // 결제가 지연 중

                        } else {

                            SnwNdkLog.d("[Nozon]: onSnwPurchasePurchase error. code = " + result.name());
                            FailurePayment(999, "in app billing purchase error.");
                            // 그 밖에 다양한 오류가 발생한 경우의 처리입니다.
                        }
                    }
                });
            }
        }); // 구매 실행
    }

    private void callCheckReceiptForNative(SnwPurchase.PurchaseData purchaseData) {
        SnwNdkLog.d("[Nozon]: callCheckReceiptForNative");

        SnwNdkLog.d("[Nozon]: purchaseData: " + purchaseData.toString());

        String packageName = getPackageName();
        String productId = purchaseData.GetProductId();
        // Kept in the field so a later consumePurchase call can consume this purchase.
        purchaseToken = purchaseData.GetPurchaseToken();
        SnwNdkLog.d("[Nozon]: packageName: " + packageName + ", productId: " + productId + ", purchaseToken: " + purchaseToken);

        /*
         * 3. finished purchase item
         */
        SnwNdkLog.d("[Nozon]: finished purchase item...");
        // The id comes back from the purchase data's first extra field and replaces the one stored
        // by startBilling. CloseTransactionAsyncTask later reads this stored value.
        String transactionId = purchaseData.GetExtraData1();
        SnwNdkValue.getInstance().storeTransactionId(transactionId);
        SnwNdkLog.d("[Nozon]: transactionId: " + transactionId);

        /*
         * 4. check receipt
         */
        SnwNdkLog.d("[Nozon]: checkReceipt To Native");

        // 영수증 검증을 판단하여 네이티브로 넘김
        if (isRecovery) {
            // The restore variant is used only when isRecovery is true. startBilling clears that
            // flag before a normal purchase.
            checkReceiptForRestore(this, packageName, productId, purchaseToken, transactionId);
        } else {
            checkReceipt(this, packageName, productId, purchaseToken, transactionId);
        }
    }

    // 미소모 아이템 확인 후 결제 시작
    public void checkPendingItems() {

        // The result of this query decides isPendingItemExists before startBilling runs.
        snwPurchase.QueryUnconsumedFromCache(false, new SnwPurchase.QueryUnconsumedListener()
        {
            @Override
            public void onQueriedUnconsumed(SnwPurchase.Result result, List purchaseDataList,
                                            List purchaseDataListSubs)
            {
                String message;
                if (result == SnwPurchase.Result.Success)
                {
                    // Only the subscription list counts. Unconsumed items in the first list do not
                    // set the flag.
                    isPendingItemExists = (purchaseDataListSubs != null && purchaseDataListSubs.size() > 0);
                    message = "[Nozon]: pending items = " + (isPendingItemExists ? "found." : "not found.");
                }
                else
                {
                    SnwNdkLog.d("[Nozon]: query unconsumed item failed. errorCode = " + result.name());
                    // On failure the flag keeps the false value set by preparationBilling, so a
                    // failed query never blocks the purchase.
                    message = "[Nozon]: isPendingItemExists is set [false].";
                }

                SnwNdkLog.d(message);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Billing starts whatever the query result was.
                        startBilling();
                    }
                });
            }
        });
    }

    private void startBilling() {
        SnwNdkLog.d("[Nozon]: startBilling");
        Intent intent = getIntent();
        paymentType = intent.getIntExtra("paymentType", -1);
        SnwNdkLog.d("[Nozon]: paymentType: " + paymentType);

        String transactionId = intent.getStringExtra("transactionId");
        // Stores the intent's id, possibly null, before purchasing. callCheckReceiptForNative
        // overwrites it after a successful purchase.
        SnwNdkValue.getInstance().storeTransactionId(transactionId);
        SnwNdkLog.d("[Nozon]: transactionId: " + transactionId);

        isRecovery = false;

        String productId = intent.getStringExtra("productId");
        purchase(productId, transactionId);
    }

    void FailurePayment(int statusCode, String message) {
        SnwNdkLog.d("[Nozon]: FailurePayment");
        SnwNdkLog.d("[Nozon]: statusCode: " + statusCode + ", message: " + message);

        // Marked before the native callback, and finishActivity follows, so each failure path both
        // notifies and closes.
        isNotified = true;
        onFailurePayment(statusCode, message);

        finishActivity();
    }

    void SuccessPayment() {
        SnwNdkLog.d("[Nozon]: SuccessPayment");

        // Native code is told of success before the activity finishes.
        onSuccessPayment();

        finishActivity();
    }

    /**
     * 해당 Activity를 종료합니다.
     */
    public void finishActivity() {

        SnwNdkLog.d("[Nozon]: finishActivity");

        finish();
    }

    public void closeTransaction() {
        SnwNdkLog.d("[Nozon]: closeTransaction");
        // The task runs the native closeTransaction off the UI thread, then reports the outcome in
        // onPostExecute.
        new CloseTransactionAsyncTask(this).execute();
    }

    public void consumePurchase() {

        // Returns without touching the field when there is no token, so a second call after
        // clearing does nothing.
        if(purchaseToken == null || purchaseToken.isEmpty()) return;

        if (snwPurchase != null) {
            snwPurchase.Consume(purchaseToken, false, new SnwPurchase.ConsumeListener() {
                @Override
                public void onConsumed(SnwPurchase.Result result, String purchaseToken) {
                    if (result == SnwPurchase.Result.Success) {
                        SnwNdkLog.d("[Nozon]: snwPurchase.Consume succeeded. token = " + purchaseToken);
                    } else {
                        SnwNdkLog.d("[Nozon]: snwPurchase.Consume failed. token = " + purchaseToken + ", errorCode=" + result.name());
                    }
                }
            });
        } else {
            SnwNdkLog.d("[Nozon]: consumePurchase failed. snwPurchase is null.");
        }
        // Cleared as soon as Consume is started, without waiting for its callback, and also when
        // the service is null.
        purchaseToken = null;
    }

    /**
     * Native overload that takes the stored transaction id and returns a status code.
     * CloseTransactionAsyncTask treats 201 as success.
     */
    public native int closeTransaction(String transactionId);

    public native void checkReceipt(final Activity activity, final String packageName, final String productId, final String purchaseToken, final String orderId);

    public native void checkReceiptForRestore(final Activity activity, final String packageName, final String productId, final String purchaseToken, final String orderId);

    public native void onSuccessPayment();

    public native void onFailurePayment(int statusCode, String message);

    static class CloseTransactionAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the activity weakly so the background task does not keep the activity alive. The
         * raw type needs the casts below.
         */
        WeakReference activityWeakReference;

        public CloseTransactionAsyncTask(SnwNdkPaymentNoWebViewActivity activity) {
            activityWeakReference = new WeakReference<SnwNdkPaymentNoWebViewActivity>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SnwNdkLog.d("[Nozon]: doInBackground");
            SnwNdkPaymentNoWebViewActivity activity = (SnwNdkPaymentNoWebViewActivity) activityWeakReference.get();

            // Reads the id last stored by startBilling or callCheckReceiptForNative.
            String transactionId = SnwNdkValue.getInstance().getTransactionId();

            int result = activity.closeTransaction(transactionId);

            SnwNdkLog.d("[Nozon]: transactionId : " + transactionId);
            SnwNdkLog.d("[Nozon]: isRecovery : " + activity.isRecovery);
            SnwNdkLog.d("[Nozon]: result : " + result);

            // In recovery the status is only logged. Neither flag nor failure is set, so
            // onPostExecute only logs.
            if (activity.isRecovery) {
                return null;
            }

            // Only 201 marks the payment finished. Any other value becomes the failure status
            // code, for example 500 gives onFailurePayment(500, "close transaction failed").
            if (201 == result) {
                // 결제 완료 상태로 변경
                activity.isPaymentFinished = true;
            } else {
                // 트랜잭션 종료 실패
                activity.FailurePayment(result, "close transaction failed");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SnwNdkLog.d("[Nozon]: onPostExecute");
            SnwNdkPaymentNoWebViewActivity activity = (SnwNdkPaymentNoWebViewActivity) activityWeakReference.get();

            // Runs on the UI thread after doInBackground. Success is reported when
            // isPaymentFinished is true, whether it came from the intent extra or from a 201
            // result.
            if (activity.isPaymentFinished) {
                SnwNdkLog.d("[Nozon]: isPaymentFinished");
                activity.SuccessPayment();
            } else if (activity.isRecovery) {
                SnwNdkLog.d("[Nozon]: isRecovery");
            }
        }
    }
}
