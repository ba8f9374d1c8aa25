/*
 * Drives in-app payment for a native layer: it starts payment activities (web or non-web) and runs
 * a restore loop over purchases that were bought but not yet consumed. checkOwnedItemsForRestore
 * lazily creates and initializes the shared SnwPurchase connection, queries unconsumed purchases
 * from cache, terminates the connection, keeps the results in the static unconsumedDataList, and
 * handles the first entry on the UI thread. Each later call to checkOwnedItemsForRestore pops the
 * next entry until the list is empty, then calls native afterRestoreProcess. Entries are either
 * passed to native checkReceiptForRestore or treated as coin purchases, and connection errors are
 * retried at most three times by handleConnectionError.
 */
package jp.renlarix.ndk.payment;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.Locale;

import jp.renlarix.ndk.SnwNdkNativeConnector;
import jp.renlarix.ndk.common.SnwNdkLog;
import jp.renlarix.ndk.webview.SnwNdkView;

/**
* =====================================
* 課金クラス
* =====================================
*/
public class SnwNdkPayment extends SnwNdkView {
    // ##########################################################################################
    // 定数
    // ##########################################################################################
    // 共通設定のキー（コイン購入画面URL）
    public static final String COMMON_SETTING_COIN_SELECT_URL = "coin_select_url";

    // ##########################################################################################
    // フィールド
    // ##########################################################################################
    // Activity
    private Activity activity = null;
    // 購入
    private SnwPurchase snwPurchase = null;
    // 購入していて未消費のデータ
    private static List unconsumedDataList = null;
    // ビリング接続リトライカウント
    private int billingConnectionRetryCount = 0;
    // ビリング接続リトライカウント最大値
    private static final int BILLING_CONNECTION_RETRY_COUNT_MAX = 3;


    // ##########################################################################################
    // Constructor
    // ##########################################################################################
    public SnwNdkPayment(Activity activity) {
        // The activity is used to build SnwPurchase, start intents, reach the UI thread and read
        // the package name.
        this.activity = activity;
    }

    // ##########################################################################################
    // Method
    // ##########################################################################################

    /**
     * RESTORE後のJNIコールバック
     */
    public native void afterRestoreProcess();
    /**
     * Posts the native completion callback to the UI thread; used from billing callbacks and
     * failure paths, while code already on the UI thread calls afterRestoreProcess directly.
     */
    private void afterRestoreProcessByUiThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                afterRestoreProcess();
            }
        });
    }

    /**
     * コイン購入時はコイン購入画面を開く
     */
    private void finishPurchaseCoin() {
        // The restore is reported as finished before the coin screen is opened, so returning early
        // for a missing URL still leaves the native side notified.
        afterRestoreProcess();

        String firstUrl = SnwNdkNativeConnector.getInstance().getFirstCommonSetting(COMMON_SETTING_COIN_SELECT_URL);
        if (firstUrl == null || firstUrl.isEmpty()) {
            return;
        }

        Intent intent = new Intent(activity, SnwNdkPaymentActivity.class);
        intent.putExtra("url", firstUrl);
        // paymentType 99 is the same value startView(url) uses when no type is given.
        intent.putExtra("paymentType", 99);
        activity.startActivity(intent);
    }

    /**
     * ビリングAPIでの購入時は受領APIをコール
     * @param packageName パッケージ名
     * @param productId プロダクトID
     * @param purchaseToken トークン
     * @param receiptUrl 追加データ（支払い種別）
     */
    private void finishPurchaseItemByBilling(String packageName, String productId, String purchaseToken, String receiptUrl) {
        // For an item purchase the extra data, which is the payment type, is passed to the native
        // receipt check in the receiptUrl slot.
        checkReceiptForRestore(packageName, productId, purchaseToken, receiptUrl);
    }

    /**
     * RESTORE時の再コール用（ネイティブで用意）
     * @param packageName パッケージ名
     * @param productId プロダクトID
     * @param purchaseToken トークン
     * @param receiptUrl 追加データ（支払い種別）
     */
    public native void checkReceiptForRestore(String packageName, String productId, String purchaseToken, String receiptUrl);

    // ##########################################################################################
    // Private Method
    // ##########################################################################################

    /**
     * ビリング接続エラーの処理（再接続など）を行う
     * @param errorCode 種別ナンバー
     * @param isRestoring リストア中なら true
     */
    private void handleConnectionError(SnwPurchase.Result errorCode, boolean isRestoring) {
        // Disconnected resets the counter and reconnects, and ReconnectFailed counts up. With a
        // maximum of 3, failures 1 to 3 reconnect again and the 4th (4 > 3) gives up. Any other
        // code is logged, and during a restore it ends the restore.
        switch (errorCode) {
            case Error_Disconnected:
                billingConnectionRetryCount = 0;
                snwPurchase.Reconnect();
                break;

            case Error_ReconnectFailed: // 失敗したのでリトライカウント増

                ++billingConnectionRetryCount;
                if ( billingConnectionRetryCount > BILLING_CONNECTION_RETRY_COUNT_MAX ) {
                    SnwNdkLog.d("SnwNdkPayment: SnwPurchase connection failed : retry count over.");
                    // When giving up during a restore, the completion callback is still sent so
                    // the native restore flow is not left waiting.
                    if (isRestoring) afterRestoreProcessByUiThread();
                    return;
                }

                snwPurchase.Reconnect();
                break;

            default:
                SnwNdkLog.d("SnwNdkPayment: SnwPurchase connection error occurred : " + errorCode.name() );
                if (isRestoring) afterRestoreProcessByUiThread();
                break;
        }

    }

    /**
     * 未消費の購入データを支払い種別に応じて処理する
     *
     * @param purchaseData 未消費を保持しているPurchaseData
     */
    private void restorePurchase(SnwPurchase.PurchaseData purchaseData) {
        // ExtraData1 carries the payment type. A non-empty value not starting with "coin_" (for
        // example "item_a") goes to the receipt check, while an empty value or one like "coin_100"
        // takes the coin path.
        String paymentType = purchaseData.GetExtraData1();
        if ( !paymentType.isEmpty() &&
			 paymentType.startsWith("coin_") == false ) {
            SnwNdkLog.d("SnwNdkPayment: paymentType : item by billing");
            SnwNdkLog.d("SnwNdkPayment: data : " + purchaseData.toString());

            String productId = purchaseData.GetProductId();
            finishPurchaseItemByBilling(activity.getPackageName(), productId, purchaseData.GetPurchaseToken(), paymentType);

        } else {
            SnwNdkLog.d("SnwNdkPayment: paymentType : coin");
            // The coin path drops any remaining queued entries, so the next restore call starts a
            // fresh query instead of continuing.
            unconsumedDataList = null;
            finishPurchaseCoin();
        }
    }

    // ##########################################################################################
    // Public Method
    // ##########################################################################################

    /**
     * 購入商品を消費する
     * @param purchaseToken 消費したい商品のトークン
     */
    class ConsumeItemRunnable implements Runnable {
        /**
         * ConsumeItemRunnable consumes one token on the shared connection, then terminates it and
         * sets it to null whatever the result, so the next consumeItem call initializes a new
         * connection.
         */
        private String purchaseToken;
        ConsumeItemRunnable(String token){
            purchaseToken = token;
        }
        @Override
        public void run() {
            if (snwPurchase != null) {
                SnwNdkLog.d("SnwNdkPayment#consumeItem");
                snwPurchase.Consume(purchaseToken, false,new SnwPurchase.ConsumeListener() {
                    @Override
                    public void onConsumed(SnwPurchase.Result errorCode, String purchaseToken) {
                        if (errorCode == SnwPurchase.Result.Success) {
                            SnwNdkLog.d("SnwNdkPayment: snwPurchase.Consume succeeded. token = " + purchaseToken);
                        } else {
                            SnwNdkLog.d("SnwNdkPayment: snwPurchase.Consume failed. token = " + purchaseToken + ", errorCode=" + errorCode.name());
                        }
                        snwPurchase.Terminate();
                        snwPurchase = null;
                    }
                });
            } else {
                SnwNdkLog.d("SnwNdkPayment#consumeItem : snwPurchase is not initialized.");
            }
        }
    }

    /**
     * If a connection exists, consumeItem consumes right away; otherwise it creates one,
     * initializes it, and consumes on success.
     */
    public void consumeItem(String purchaseToken) {
        Runnable consumeItemRunnable = new ConsumeItemRunnable(purchaseToken);
        // The flag is false, so connection errors here never send the restore completion callback.
        boolean isRestoring = false;
        if (snwPurchase == null) {
            snwPurchase = new SnwPurchase(activity);
            snwPurchase.Initialize(new SnwPurchase.InitializeListener() {
                @Override
                public void onInitialized(SnwPurchase.Result errorCode) {
                    if (errorCode == SnwPurchase.Result.Success) {
                        SnwNdkLog.d("SnwNdkPayment#consumeItem: SnwPurchase initialize succeeded.");
                        // On failure only a log line is written; snwPurchase was assigned before
                        // Initialize and stays set, so a later call takes the direct-run branch.
                        consumeItemRunnable.run();
                    } else {
                        SnwNdkLog.d("SnwNdkPayment#consumeItem: SnwPurchase initialize failed.");
					}
                }

                @Override
                public void onConnectionError(SnwPurchase.Result errorCode) {
                    handleConnectionError(errorCode, isRestoring);
                }
            });
        } else {
            consumeItemRunnable.run();
        }
    }

    /**
     * RESTORE処理の起点処理
     * SnwPurchase.Terminate() の直後 UI Thread にて restorePurchase が呼ばれる
     */
    public void checkOwnedItemsForRestore() {
        // The query runnable runs either right away on an existing connection or after
        // initialization succeeds.
        Runnable checkOwnedItemsByQueryRunnable = new Runnable() {
            @Override
            public void run() {
                if (snwPurchase != null) {
                    snwPurchase.QueryUnconsumedFromCache(false, new SnwPurchase.QueryUnconsumedListener() {
                        @Override
                        public void onQueriedUnconsumed(SnwPurchase.Result errorCode, List purchaseDataList, List extraDataList) {
                            // The connection is closed before the result is checked, so it ends on
                            // both success and failure and the next query must initialize again.
                            snwPurchase.Terminate();
                            snwPurchase = null;

                            if (errorCode == SnwPurchase.Result.Success) {
                                // The list is static, so it outlives this instance and carries the
                                // queue between restore calls.
                                unconsumedDataList = purchaseDataList;

                                // UIThreadで回す
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only the first entry is handled now; the rest wait for
                                        // the next checkOwnedItemsForRestore call, which takes the
                                        // non-null branch below.
                                        if (unconsumedDataList != null && unconsumedDataList.size() != 0) {
                                            SnwNdkLog.d("SnwNdkPayment: unconsumed item was found. continue to finish purchasing.");
                                            SnwPurchase.PurchaseData data = (SnwPurchase.PurchaseData)unconsumedDataList.get(0);
                                            unconsumedDataList.remove(0);
                                            restorePurchase(data);
                                        } else {
                                            SnwNdkLog.d("SnwNdkPayment: unconsumed item was not found.");
                                            // おわり
                                            afterRestoreProcess();
                                        }
                                    }
                                });

                            } else {
                                String errorCodeString = errorCode.name();
                                SnwNdkLog.d("SnwNdkPayment: snwPurchase.QueryUnconsumedFromCache failed. errorCode = " + errorCodeString);
                                // 終了
                                afterRestoreProcessByUiThread();
                            }
                        }
                    });

                } else {
                    SnwNdkLog.d("SnwNdkPayment: snwPurchase is not initialized.");
                    // 終了
                    afterRestoreProcessByUiThread();
                }
            }
        };

        // The flag is true, so connection failures during this restore end it with the completion
        // callback.
        boolean isRestoring = true;
		
		// A null list means no query has run in the current round, or the last round finished; a
		// non-null list means a round is in progress.
		if (unconsumedDataList == null) {
            if (snwPurchase == null) {
                snwPurchase = new SnwPurchase(activity);
                snwPurchase.Initialize(new SnwPurchase.InitializeListener() {
                    @Override
                    public void onInitialized(SnwPurchase.Result errorCode) {
                        if (errorCode == SnwPurchase.Result.Success) {
                            SnwNdkLog.d("SnwNdkPayment#checkOwnedItemsForRestore: SnwPurchase initialize succeeded.");
                            checkOwnedItemsByQueryRunnable.run();
                        } else {
                            SnwNdkLog.d("SnwNdkPayment#checkOwnedItemsForRestore: SnwPurchase initialize failed.");
                            // 終了
                            afterRestoreProcessByUiThread();
                        }
                    }

                    @Override
                    public void onConnectionError(SnwPurchase.Result errorCode) {
                        handleConnectionError(errorCode, isRestoring);
                    }
                });
            } else {
                checkOwnedItemsByQueryRunnable.run();
            }

        } else {
            // For example, with 2 entries queued, one call handles the first (1 left), the next
            // handles the last (0 left), and a third resets the list and finishes.
            if (unconsumedDataList.size() > 0) {
                SnwPurchase.PurchaseData data = (SnwPurchase.PurchaseData)unconsumedDataList.get(0);
                unconsumedDataList.remove(0);
                restorePurchase(data);

            } else {
                // もう無いので終了
                unconsumedDataList = null;
                // Called on the caller's thread, not posted.
                afterRestoreProcess();
            }
        }
    }


    /**
     * transactionId and productId are sent only when transactionId is non-empty; paymentType and
     * limitPendingUser are always sent.
     */
    public void startPaymentNoWebViewActivity(final String transactionId, final int paymentType, final String productId, final boolean limitPendingUser) {
        SnwNdkLog.d("[Nozon]: startPaymentNoWebViewActivity");
        SnwNdkLog.d("[Nozon]: activity: " + activity);

        SnwNdkLog.d("[Nozon]: transactionId: " + transactionId + ", paymentType: " + paymentType + ", productId: " + productId);
        final Intent intent = new Intent(this.activity, SnwNdkPaymentNoWebViewActivity.class);

        if (transactionId != null && transactionId.length() > 0) {
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("productId", productId);
        }

        intent.putExtra("paymentType", paymentType);
        intent.putExtra("limitPendingUser", limitPendingUser);

        SnwNdkLog.d("[Nozon]: startActivity");
        // On the main thread the activity starts immediately; from any other thread the start is
        // posted with runOnUiThread.
        if (Thread.currentThread().equals(activity.getMainLooper().getThread())) {
            activity.startActivity(intent);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(intent);
                }
            });
        }
    }

    public void startView(final String url){
        // Opens a plain URL with no transaction and the default type 99.
        startView(url, null, 99, null, false);
    }

    public void startView(final String url, final String transactionId, final int paymentType, final String productId, final boolean limitPendingUser) {
        SnwNdkLog.d("startView with url: " + url + ", paymentType: " + paymentType);
        final Intent intent = new Intent(this.activity, SnwNdkPaymentActivity.class);

        String url_param = url;
        if (transactionId != null && transactionId.length() > 0) {
            intent.putExtra("transactionId", transactionId);
            // productId is added only when paymentType is 0, even if one is passed for other
            // types.
            if (paymentType == 0) {
                // paymentType が 0 の時は productId も保持
                intent.putExtra("productId", productId);
            }
            // The query is appended with '?', so url must not already carry a query string.
            // Example: transactionId T1 and paymentType 0 give url +
            // "?transaction_id=T1&currency_type=0". The id is inserted as given.
            url_param += String.format(Locale.getDefault(), "?transaction_id=%s&currency_type=%d", transactionId, paymentType);
        }
        // url_param is the bare URL unless a transaction id was given.
        intent.putExtra("url", url_param);
        intent.putExtra("paymentType", paymentType);
        intent.putExtra("limitPendingUser", limitPendingUser);

        if (Thread.currentThread().equals(activity.getMainLooper().getThread())) {
            activity.startActivity(intent);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(intent);
                }
            });
        }
    }
}
