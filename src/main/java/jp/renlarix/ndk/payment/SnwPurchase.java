/*
 * Wraps a billing client behind calls to initialize, reconnect, purchase, query item details,
 * query unconsumed purchases, consume and terminate, and turns each asynchronous billing response
 * into a Result value handed to a caller-supplied listener. Initialize must run first: it builds
 * billingClient from the Activity given at construction, and each request method returns silently
 * while billingClient is null. Each request stores its listener in a field, so one listener per
 * kind is active and a newer request replaces the older one for any reply still pending. Terminate
 * clears the client, all listeners and the acknowledge token, after which Initialize is needed
 * again.
 */
package jp.renlarix.ndk.payment;

import android.app.Activity;

import com.android.billingclient.api.a;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchaseクラス
 */
public class SnwPurchase implements n, j, c_2 {
    /** 情報を要求するアクティビティ */
    private Activity clientActivity;
    /** 課金API */
    private d_2 billingClient;
    /** リスナー */
    private InitializeListener initListener;
    /** リスナー */
    private PurchaseListener purchaseListener;
    /** リスナー */
    private QueryItemDetailListener queryItemDetailListener;
    /** リスナー */
    private QueryUnconsumedListener queryUnconsumedListener;
    /** リスナー */
    private ConsumeListener consumeListener;
    /** ACKNOWLEDGE処理中のトークン(処理中でなければnull) */
    private String acknowledgingToken = null;

    /**
     * アクティビティ無しでの生成を禁止する
     */
    private SnwPurchase() {}

    /**
     * 課金コンストラクタ
     * @param activity アクティビティ
     */
    public SnwPurchase(Activity activity) {
        // Only stores the Activity; no billing connection exists until Initialize, and the same
        // Activity is later used to build the client and to launch purchase flows.
        this.clientActivity = activity;

    }

    /**
     * 消費を要求する
     * @param token 消費または確認済みにしたい購入のトークン
     * @param acknowledge ACKNOWLEDGE形式か否か(無消費型アイテムの場合はtrueを渡す)
     * @param listener 消費完了リスナー
     */
    public void Consume(String token, boolean acknowledge, ConsumeListener listener) {
        // Without a client (before Initialize or after Terminate) the call returns without ever
        // invoking the listener.
        if (billingClient == null) {
            return;
        }

        // Stored before the readiness check so both the Error_NotReady reply and the later
        // response callbacks reach this listener; a second Consume replaces it for any reply still
        // pending.
        consumeListener = listener;

        //有効なパーチェスクライアントではない
        if (!billingClient.d()) {
            // When billingClient.d() is false no request is sent and the token is echoed back with
            // Error_NotReady.
            consumeListener.onConsumed(Result.Error_NotReady, token);
            return;
        }

        //ACKNOWLEDGE形式
        if (acknowledge) {
            //ACKNOWLEDGE処理中
            if (acknowledgingToken != null) {
                //エラー応答
                consumeListener.onConsumed(Result.Error_ConsumeRequestNumOver, token);
            }
            else {
                // Set before the request goes out and cleared in onAcknowledgePurchaseResponse, so
                // only one acknowledge can be in flight; a second acknowledge meanwhile gets
                // Error_ConsumeRequestNumOver and sends nothing.
                acknowledgingToken = token;

                //消費処理（ACK）
                b_2 params = b_2.b()
                        .b(token)
                        .a();
                // The reply comes to onAcknowledgePurchaseResponse, whose signature carries no
                // token, which is why the token is kept in acknowledgingToken.
                billingClient.a(params, this);
            }
        }
        else {
            //消費処理
            i params = i.b()
                    .b(token)
                    .a();
            // Non-acknowledge consumes have no in-flight limit here; each reply comes to
            // onConsumeResponse together with its own token.
            billingClient.b(params, this);
        }
    }

    /**
     * 課金初期化処理
     * @param listener リスナー
     */
    public void Initialize(InitializeListener listener) {
        // Kept for both the setup result and later disconnects, including those reported after
        // Reconnect.
        initListener = listener;
        // Builds a new client on each call, passing this object to the builder.
        billingClient = d_2.f(clientActivity)
                .c(this)
                .b().a();
        // Starts the connection; the outcome arrives asynchronously through the anonymous handler
        // below.
        billingClient.i(new f() {
            @Override
            public void onBillingServiceDisconnected() {
                //GooglePlayと急に切断した時の処理
                initListener.onConnectionError(Result.Error_Disconnected);
            }

            @Override
            public void onBillingSetupFinished(h billingResult) {
                //Googleプレイストアの初期化結果の処理
                if (billingResult.a() == 0) {
                    // Response code 0 is the only one mapped to Success; any other code reports
                    // Error_InitFailed through onInitialized.
                    initListener.onInitialized(Result.Success);
                }
                else {
                    initListener.onInitialized(Result.Error_InitFailed);
                }
            }
        });
    }

    /**
     * 再接続処理
     */
    public void Reconnect() {
        // Has no effect before Initialize, after Terminate, or while billingClient.d() is true, so
        // repeated calls while connected do nothing.
        if (billingClient == null || billingClient.d()) {
            return;
        }

        billingClient.i(new f() {
            @Override
            public void onBillingServiceDisconnected() {
                //GooglePlayと急に切断した時の処理
                if (initListener != null) {
                    // Null-checked because Terminate clears initListener and this callback may run
                    // afterwards.
                    initListener.onConnectionError(Result.Error_Disconnected);
                }
            }

            @Override
            public void onBillingSetupFinished(h billingResult) {
                //Googleプレイストアの初期化結果の処理
                if (billingResult.a() != 0) {
                    // A successful reconnect reports nothing; only a nonzero setup code reaches
                    // the listener, as Error_ReconnectFailed through onConnectionError rather than
                    // onInitialized.
                    if (initListener != null) {
                        initListener.onConnectionError(Result.Error_ReconnectFailed);
                    }
                }
            }
        });
    }

    /**
     * 終了処理
     */
    public void Terminate() {
        if (billingClient != null) {
            // Calls c() on the client and then drops every reference, so later callbacks find null
            // listeners and each request method returns silently until Initialize runs again.
            billingClient.c();
            billingClient = null;
            initListener = null;
            purchaseListener = null;
            queryItemDetailListener = null;
            queryUnconsumedListener = null;
            consumeListener = null;
            // Clearing the token makes a late acknowledge reply return early in
            // onAcknowledgePurchaseResponse and lets a new acknowledge start after
            // re-initializing.
            acknowledgingToken = null;
        }
    }

    /**
     * ACKNOWLEDGE完了時の処理
     * @param billingResult 結果
     */
    @Override
    public void onAcknowledgePurchaseResponse(h billingResult) {
        // A reply with no recorded token, for example one arriving after Terminate, is ignored.
        if (acknowledgingToken == null) {
            return;
        }

        String token = acknowledgingToken;
        // Cleared before the listener check so that even with no listener the slot is freed for
        // the next acknowledge.
        acknowledgingToken = null;

        if (consumeListener == null) {
            return;
        }

        // Maps code 0 to Success, 8 to Error_ConsumeNotOwned and every other code to
        // Error_ConsumeFailed, the same mapping as onConsumeResponse.
        if (billingResult.a() == 0) {
            consumeListener.onConsumed(Result.Success, token);
        }
        else if (billingResult.a() == 8) {
            //未所持アイテム
            consumeListener.onConsumed(Result.Error_ConsumeNotOwned, token);
        }
        else {
            consumeListener.onConsumed(Result.Error_ConsumeFailed, token);
        }
    }

    /**
     * 消費完了時の処理
     * @param billingResult 結果
     * @param token 消費したトークン
     */
    @Override
    public void onConsumeResponse(h billingResult, String token) {
        // No token bookkeeping is needed here; the token arrives with the reply and is passed
        // straight through.
        if (consumeListener == null) {
            return;
        }

        if (billingResult.a() == 0) {
            consumeListener.onConsumed(Result.Success, token);
        }
        else if (billingResult.a() == 8) {
            //未所持アイテム
            consumeListener.onConsumed(Result.Error_ConsumeNotOwned, token);
        }
        else {
            consumeListener.onConsumed(Result.Error_ConsumeFailed, token);
        }
    }

    /**
     * 購入結果の処理
     * @param billingResult 結果
     * @param purchases 購入リスト
     */
    @Override
    public void onPurchasesUpdated(h billingResult, List<l> purchases) {
        // Code 0 with a non-null list produces one onPurchased call per purchase, so an update
        // holding several purchases calls the listener several times.
        if (billingResult.a() == 0 && purchases != null) {
            for (l purchase : purchases) {
                // Purchase state 1 gives Success and state 2 gives Error_PurchasePending, both
                // with data; any other state reports Error_PurchaseClientInvalid with null data.
                if (purchase.c() == 1) {
                    //購入完了
                    PurchaseData data = new PurchaseData(purchase);
                    if (purchaseListener != null) {
                        purchaseListener.onPurchased(Result.Success, data);
                    }
                }
                else if (purchase.c() == 2) {
                    //保留
                    PurchaseData data = new PurchaseData(purchase);
                    if (purchaseListener != null) {
                        purchaseListener.onPurchased(Result.Error_PurchasePending, data);
                    }
                }
                else {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchased(Result.Error_PurchaseClientInvalid, null);
                    }
                }
            }
        }
        else {
            if (purchaseListener == null) {
                return;
            }

            // Codes 1, 7 and 4 map to cancelled, already owned and unavailable; everything else,
            // including code 0 with a null list, becomes Error_PurchaseClientInvalid.
            if (billingResult.a() == 1) {
                //キャンセル
                purchaseListener.onPurchased(Result.Error_PurchaseCancelled, null);
            }
            else if (billingResult.a() == 7) {
                //購入済
                purchaseListener.onPurchased(Result.Error_PurchaseAlreadyOwned, null);
            }
            else if (billingResult.a() == 4) {
                //アイテムが存在しない
                purchaseListener.onPurchased(Result.Error_PurchaseItemUnavailable, null);
            }
            else {
                purchaseListener.onPurchased(Result.Error_PurchaseClientInvalid, null);
            }
        }
    }

    /**
     * 購入を要求する
     * @param productId 商品ID
     * @param isSubscription サブスクリプションアイテムか否か
     * @param extraData1 ユーザーセット未設定可能の追加データ1(購入完了時に渡したデータが帰ってくる)
     * @param extraData2 ユーザーセット未設定可能の追加データ2(購入完了時に渡したデータが帰ってくる)
     * @param listener 購入完了リスナー
     */
    public void Purchase(final String productId, final boolean isSubscription, final String extraData1, final String extraData2, PurchaseListener listener) {
        if (billingClient == null) {
            return;
        }

        // Stored before the readiness check; onPurchasesUpdated reads the same field, so a newer
        // Purchase call also receives the outcome of an earlier flow.
        purchaseListener = listener;

        //有効なパーチェスクライアントではない
        if (!billingClient.d()) {
            purchaseListener.onPurchased(Result.Error_NotReady, null);
            return;
        }

        //アイテム詳細要求
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        // Looks up details for the single product id with type "subs" or "inapp", since the
        // purchase flow is built from the returned details object.
        p skuDetailsParams = p.c()
                .b(skuList)
                .c(isSubscription ? "subs" : "inapp")
                .a();
        billingClient.h(skuDetailsParams, new q() {
            @Override
            public void onSkuDetailsResponse(h billingResult, List<o> skuDetailsList) {
                //アイテム詳細取得
                if (billingResult.a() == 0 &&
                        skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    // Only the first entry is used; an error code or a null or empty list reports
                    // Error_PurchaseClientInvalid instead.
                    o skuDetails = skuDetailsList.get(0);
                    //購入処理開始
                    g.a params = g.b()
                            .d(skuDetails);
                    // Each extra value is passed to the builder only when non-null.
                    if (extraData1 != null) {
                        params.b(extraData1);
                    }
                    if (extraData2 != null) {
                        params.c(extraData2);
                    }
                    g flowParams = params.a();
                    // Launches the flow on the stored Activity; its outcome is not reported by
                    // this callback.
                    billingClient.e(clientActivity, flowParams);
                }
                else {
                    //エラー応答
                    purchaseListener.onPurchased(Result.Error_PurchaseClientInvalid, null);
                }
            }
        });
    }

    /**
     * 購入時に発行された伝票IDを応答するリスナーインターフェイス
     */
    public interface PurchaseListener {
        /**
         * data is non-null only for Success and Error_PurchasePending from onPurchasesUpdated and
         * null for every other result.
         */
        void onPurchased(Result result, PurchaseData data);
    }

    /**
     * アイテム詳細をクエリーする
     * @param productId 商品ID
     * @param isSubscription サブスクリプションアイテムか否か
     * @param listener 取得完了リスナー
     */
    public void QueryItemDetails(String productId, boolean isSubscription, QueryItemDetailListener listener) {
        if (billingClient == null) {
            return;
        }

        // The stored field is read inside the response callback, so a second query issued before
        // the first reply sends both results to the second listener.
        queryItemDetailListener = listener;

        //有効なパーチェスクライアントではない
        if (!billingClient.d()) {
            queryItemDetailListener.onQueriedItemDetail(Result.Error_NotReady, null);
            return;
        }

        //アイテム詳細クエリー要求
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        p skuDetailsParams = p.c()
                .b(skuList)
                .c(isSubscription ? "subs" : "inapp")
                .a();
        billingClient.h(skuDetailsParams, new q() {
            @Override
            public void onSkuDetailsResponse(h billingResult, List<o> skuDetailsList) {
                //アイテム詳細取得
                if (billingResult.a() == 0 &&
                        skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    o skuDetails = skuDetailsList.get(0);
                    // Wraps only the first details entry; any further entries are ignored.
                    queryItemDetailListener.onQueriedItemDetail(Result.Success, new ItemDetails(skuDetails));
                }
                else {
                    //エラー応答
                    queryItemDetailListener.onQueriedItemDetail(Result.Error_PurchaseClientInvalid, null);
                }
            }
        });
    }

    /**
     * 未消費アイテムをクエリーする
     * @param isSubscription サブスクリプションアイテムか否か
     * @param listener 取得完了リスナー
     */
    public void QueryUnconsumedFromCache(boolean isSubscription, QueryUnconsumedListener listener) {
        if (billingClient == null) {
            return;
        }

        queryUnconsumedListener = listener;

        //有効なパーチェスクライアントではない
        if (!billingClient.d()) {
            queryUnconsumedListener.onQueriedUnconsumed(Result.Error_NotReady, null, null);
            return;
        }

        //クエリー要求
        String skuType = isSubscription ? "subs" : "inapp";
        // Queries by type string; the reply is split into state 1 (completed) and state 2
        // (pending) lists, and purchases in any other state are dropped.
        billingClient.g(skuType, new m() {
            @Override
            public void onQueryPurchasesResponse(h responseCode, List<l> purchasesList) {
                if (responseCode.a() == 0) {
                    if (purchasesList.size() > 0) {
                        List<PurchaseData> dataArray = new ArrayList<>();
                        List<PurchaseData> pendingArray = new ArrayList<>();
                        for (l purchase : purchasesList) {
                            if (purchase.c() == 1) {
                                //有効購入
                                if (skuType.equals("inapp") || !purchase.g()) {
                                    // For "inapp" every purchase is kept; for "subs" only those
                                    // whose g() is false are kept, and the same filter applies to
                                    // the pending list.
                                    dataArray.add(new PurchaseData(purchase));
                                }
                            }
                            else if (purchase.c() == 2) {
                                //保留
                                if (skuType.equals("inapp") || !purchase.g()) {
                                    pendingArray.add(new PurchaseData(purchase));
                                }
                            }
                        }

                        // Empty lists are passed as null, so for example three state-1 purchases
                        // and no state-2 ones give a three-element list and null pending data.
                        List<PurchaseData> purchaseArray = null;
                        List<PurchaseData> pendingDataArray = null;
                        if (dataArray.size() != 0) {
                            purchaseArray = dataArray;
                        }
                        if (pendingArray.size() != 0) {
                            pendingDataArray = pendingArray;
                        }

                        queryUnconsumedListener.onQueriedUnconsumed(Result.Success, purchaseArray, pendingDataArray);
                    }
                    else {
                        // An empty reply is still Success, with both lists null.
                        queryUnconsumedListener.onQueriedUnconsumed(Result.Success, null, null);
                    }
                }
                else {
                    queryUnconsumedListener.onQueriedUnconsumed(Result.Error_QueryUnconsumedFailed, null, null);
                }
            }
        });
    }

    /**
     * 未消費状態照会の応答を返すリスナーインターフェイス
     */
    public interface QueryUnconsumedListener {
        /**
         * data and pendingData are null rather than empty when nothing matches, and both are null
         * on any error.
         */
        void onQueriedUnconsumed(Result result, List<PurchaseData> data, List<PurchaseData> pendingData);
    }

    /**
     * アイテム詳細
     */
    public class ItemDetails {
        /** アイテム情報 */
        private o skuDetails;

        /**
         * Keeps the details object and reads each field from it on demand.
         */
        ItemDetails(o details) {
            skuDetails = details;
        }

        /**
         * アイテム説明文を取得する
         * @return アイテム説明文
         */
        public String GetDescription() {
            return skuDetails.a();
        }

        /**
         * アイテム名を取得する
         * @return アイテム名
         */
        public String GetName() {
            return skuDetails.e();
        }

        /**
         * アイテム値段を取得する
         * @return アイテム値段（数字部分のみ）
         */
        public int GetPrice() {
            // Integer.parseInt throws NumberFormatException unless c() returns a plain integer
            // string; for example "120" gives 120 but "120.5" throws.
            return Integer.parseInt(skuDetails.c());
        }

        /**
         * アイテム商品IDを取得する
         * @return アイテム商品ID
         */
        public String GetProductId() {
            return skuDetails.d();
        }

        /**
         * サブスクリプションアイテムか否かを取得する
         * @return サブスクリプションアイテムか否か
         */
        public boolean IsSubscription() {
            // Compares f() with the same "subs" string used to build the queries.
            return skuDetails.f().equals("subs");
        }
    }

    /**
     * アイテム詳細取得の応答を返すリスナーインターフェイス
     */
    public interface QueryItemDetailListener {
        void onQueriedItemDetail(Result result, ItemDetails details);
    }


    /**
     * 購入データ
     */
    public class PurchaseData {
        private String extraData1;
        private String extraData2;
        private String productId;
        private String purchaseToken;

        /**
         * Takes the token from d(), the product id from the first element of f(), and the extra
         * values from a(), replacing each null with "" so these getters return no null extra data
         * for this constructor.
         */
        PurchaseData(l purchase) {
            purchaseToken = purchase.d();
            productId = purchase.f().get(0);

            if (purchase.a() != null) {
                extraData1 = purchase.a().a();
                if (extraData1 == null) {
                    extraData1 = "";
                }
                extraData2 = purchase.a().b();
                if (extraData2 == null) {
                    extraData2 = "";
                }
            }
            else {
                extraData1 = "";
                extraData2 = "";
            }
        }

        /**
         * Stores the values unchanged, so unlike the other constructor a null extra value stays
         * null.
         */
        PurchaseData(String token, String id, String data1, String data2) {
            purchaseToken = token;
            productId = id;
            extraData1 = data1;
            extraData2 = data2;
        }

        public String GetExtraData1() { return extraData1; }
        public String GetExtraData2() { return extraData2; }
        public String GetProductId() { return productId; }
        public String GetPurchaseToken() { return purchaseToken; }

        /**
         * One "Label : value" line per field, each ending with a newline.
         */
        @Override
        public String toString() {
            return
                    "PurchaseToken : " + GetPurchaseToken() + "\n" +
                    "ProductId : " + GetProductId() + "\n" +
                    "ExtraData1 : " + GetExtraData1() + "\n" +
                    "ExtraData2 : " + GetExtraData2() + "\n";
        }
    }

    /**
     * 消費完了の応答を返すリスナーインターフェイス
     */
    public interface ConsumeListener {
        /**
         * token echoes the one passed to Consume or the one carried by the consume reply.
         */
        void onConsumed(Result result, String token);
    }

    /**
     * 初期化イベント
     */
    public interface InitializeListener {
        void onInitialized(Result result);

        /**
         * Receives Error_Disconnected on any disconnect and Error_ReconnectFailed when a Reconnect
         * setup fails; onInitialized is called only by Initialize.
         */
        void onConnectionError(Result result);
    }

    /**
     * 結果
     */
    public enum Result {
        /**
         * 成功
         */
        Success,
        /**
         * 初期化失敗
         */
        Error_InitFailed,
        /**
         * 購入キャンセル
         */
        Error_PurchaseCancelled,
        /**
         * 購入支払い待ち
         */
        Error_PurchasePending,
        /**
         * 別端末またはアプリで購入済
         */
        Error_PurchaseAlreadyOwned,
        /**
         * 購入アイテムが存在しない
         */
        Error_PurchaseItemUnavailable,
        /**
         * 購入中に未定義のエラーが発生した
         */
        Error_PurchaseClientInvalid,
        /**
         * 未消費アイテムの取得に失敗した
         */
        Error_QueryUnconsumedFailed,
        /**
         * 未購入アイテム消費を試みた
         */
        Error_ConsumeNotOwned,
        /**
         * 消費に失敗した
         */
        Error_ConsumeFailed,
        /**
         * 未処理のAcknowledge要求があるため、新規要求を処理できない
         */
        Error_ConsumeRequestNumOver,
        /**
         * GooglePlayとの接続が切れた
         */
        Error_Disconnected,
        /**
         * 再接続に失敗した
         */
        Error_ReconnectFailed,
        /**
         * 準備が出来ていない状態
         */
        Error_NotReady,
    }


}
