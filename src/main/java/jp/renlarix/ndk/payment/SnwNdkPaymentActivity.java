package jp.renlarix.ndk.payment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.renlarix.ndk.SnwNdkNativeConnector;
import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.common.SnwNdkLog;
import jp.renlarix.ndk.webview.SnwNdkViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテム購入／コイン購入を行うクラスです。
 */
public class SnwNdkPaymentActivity extends SnwNdkViewActivity {
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebView() {
		SnwNdkLog.d("setupWebView for PaymentView");
		this.webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.clearCache(false);

		setWebViewChromeClient(webView);
		setContentView(webView);
		boolean isForceUntrusted = getIntent().getBooleanExtra("isForceUntrustedDomain", false);
		boolean isTrustedUrl = SnwNdkViewActivity.isTrustedDomain(getIntent().getExtras().getString("url"));
		if (isForceUntrusted || !isTrustedUrl) {
			webView.setWebViewClient(untrustedClient);
			SnwNdkViewActivity.untrustedActivity = this;
			// The force flag is cleared in the intent only when the URL itself is untrusted, so a
			// trusted URL that was merely forced keeps the flag for later reads of this intent.
			if (!isTrustedUrl) {
				getIntent().putExtra("isForceUntrustedDomain", false);
			}
		} else {
			webView.setWebViewClient(paymentViewClient);
			SnwNdkViewActivity.trustedActivity = this;
		}
	}

	/**
	 * Setting isNotified first tells callWebViewCloseCallback, which checks this flag, that the
	 * result has already been reported, so it does not send a second callback.
	 */
	protected boolean finishWebView(boolean notified) {
		this.isNotified = notified;
		return finishWebView();
	}

	/**
	 * Limits reconnect attempts after Error_ReconnectFailed: the counter goes 1, 2, 3 with a
	 * reconnect each time, and the fourth failure makes it 4 > 3, so reconnecting stops.
	 */
	private static final int BILLING_CONNECTION_RETRY_COUNT_MAX = 3;

	/**
	 * 購入レスポンスステータス
	 */
	public static final int STATUS_USER_CANCEL = 0;
	/**
	 * These status values are passed as the statusCode of onFailurePayment.
	 */
	public static final int STATUS_ITEM_UNAVAILABLE = 1;
	public static final int STATUS_PENDING_PURCHASE = 10;
	public static final int STATUS_PENDING_ITEMS_REMAIN = 11;
	public static final int STATUS_REQUIRED_CHECK = 99;

	public static final int STATUS_UNKNOWN = 999;

	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_SERVICE_UNAVAILABLE = 2;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * 共通設定用のキー情報
	 */
	public static final String COMMON_SETTING_ITEM_COMPLETE_URL = "item_complete_url";
	public static final String COMMON_SETTING_COIN_COMPLETE_URL = "coin_complete_url";

	/**
	 * paymentTypeの種類
	 */
	public static final int INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING = 0;
	/**
	 * The payment type is read from the intent extra paymentType; -1 is used elsewhere to mean no
	 * type was given.
	 */
	public static final int INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN = 10;
	public static final int INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT = 20;
	public static final int INTENT_VALUE_PAYMENT_TYPE_UNCONSUMED = 999;
	public static final int INTENT_VALUE_PAYMENT_TYPE_COIN = 99;

	/**
	 * インテントに入れるキー
	 */
	public static final String INTENT_KEY_PAYMENT_FINISHED = "isPaymentFinished";
	public static final String INTENT_KEY_PAYMENT_TYPE = "paymentType";
	public static final String INTENT_KEY_PRODUCT_ID = "productId";
	public static final String INTENT_KEY_LIMIT_PENDING_USER = "limitPendingUser";
	public static final String INTENT_KEY_TRANSACTION_ID = "transactionId";

	/**
	 * 内部的に使われるURL
	 */
	private static final String APP_ITEM_CONFIRM_CALLBACK = "app://item_confirm_callback";
	/**
	 * handleUrl matches these by prefix, so query parameters such as cancel or item_id may follow.
	 */
	private static final String APP_ITEM_COMPLETE_CALLBACK = "app://item_complete_callback";
	private static final String APP_COIN_SELECT_CALLBACK = "app://coin_select_callback";
	private static final String APP_COIN_COMPLETE_CALLBACK = "app://coin_complete_callback";

	/**
	 * 内部キー情報
	 */
	/* package */ static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
	private static final String KEY_PURCHASE_TIME = "purchaseTime";
	private static final String KEY_ORDER_ID = "orderId";
	private static final String KEY_PURCHASE_STATE = "purchaseState";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String KEY_PACKAGE_NAME = "packageName";
	public static final String KEY_CHECK_RESULT = "check_result";
	public static final String VALUE_CHECK_RESULT_OK = "OK";
	private static final String VALUE_CHECK_RESULT_NG = "NG";
	public static final String KEY_PRODUCT_ID = "productId";
	private static final String KEY_PURCHASE_TOKEN = "purchaseToken";
	public static final String KEY_TRANSACTION_ID_FOR_WEB_PARAM = "transaction_id";
	private static final String KEY_PURCHASE_TOKEN_FOR_WEB_PARAM = "token";
	protected static final String KEY_APPLICATION_ID = "appid";
	protected static final String KEY_RECEIPT_DATA = "receipt_data";
	protected static final String KEY_CANCEL = "cancel";
	private static final String KEY_ITEM_ID = "item_id";
	/**
	 * A coin purchase started without a transaction id gets this prefix plus a random UUID as its
	 * payload, and restorePurchase uses the prefix to tell coin payloads from item transaction
	 * ids.
	 */
	public static final String PAYLOAD_PREFIX_COIN = "coin_";

	protected class SnwNdkPaymentViewClient extends SnwNdkWebViewClient {

		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only main-frame failures close the view, so a failed sub-resource such as an image
			// does not abort the payment page.
			if (request.isForMainFrame()) {
				SnwNdkLog.d("############# SnwNdkPaymentActivity$WebViewClient#onReceivedError #############");
				handleReceivedError(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The pre-API-23 callback has no frame information and reports only main-frame errors,
			// so every call is treated as fatal.
			SnwNdkLog.d("############# SnwNdkPaymentActivity$WebViewClient#onReceivedError(BeforeM) #############");
			handleReceivedError(errorCode, description, failingUrl);
		}

		private void handleReceivedError(int errorCode, String description, String failingUrl) {
			// Native code receives the error, and isNotified is set so that closing does not also
			// report a cancel.
			SnwNdkLog.d(String.format(Locale.getDefault(), "errorCode : %d\ndescription : %s\nfailingUrl : %s", errorCode, description, failingUrl));
			SnwNdkNativeConnector.getInstance().callWebViewErrorCallback(errorCode, description);
			isNotified = true;
			finishWebView();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			SnwNdkLog.d("onPageFinished : " + url);
			//SnwPurchase制御
			if ((snwPurchase == null) && (SnwNdkValue.getInstance().getAuthCode() != null) && SnwNdkViewActivity.isTrustedDomain(url)) {
				snwPurchase = new SnwPurchase(SnwNdkPaymentActivity.this);
				snwPurchase.Initialize(new SnwPurchase.InitializeListener() {
					@Override
					public void onInitialized(SnwPurchase.Result result) {
						if (result == SnwPurchase.Result.Success) {
							SnwNdkLog.d("SnwNdkPaymentActivity: SnwPurchase initialize succeeded.");
							checkPendingItems();
						} else {
							SnwNdkLog.d("SnwNdkPaymentActivity: SnwPurchase initialize failed.");
						}
					}

					@Override
					public void onConnectionError(SnwPurchase.Result result) {
						// A plain disconnect resets the retry count and reconnects. A failed
						// reconnect counts toward the limit. Any other error is only logged and
						// never retried.
						if (result == SnwPurchase.Result.Error_Disconnected) {
							SnwNdkPaymentActivity.this.billingConnectionRetryCount = 0;
						} else if (result == SnwPurchase.Result.Error_ReconnectFailed) {
							++SnwNdkPaymentActivity.this.billingConnectionRetryCount;
							if (SnwNdkPaymentActivity.this.billingConnectionRetryCount > BILLING_CONNECTION_RETRY_COUNT_MAX) {
								SnwNdkLog.d("SnwNdkPayment: SnwPurchase connection failed : retry count over.");
								return;
							}
						} else {
							SnwNdkLog.d("SnwNdkPayment: SnwPurchase connection error occurred : " + result.name());
							return;
						}
						SnwNdkPaymentActivity.this.snwPurchase.Reconnect();
					}
				});
			}

			dismissProgressDialog();

			// isPaymentFinished means the completion page is now loading, so the payment counts as
			// completed. Coin purchases consume their token here, while app-billing items skip
			// this step.
			if (isPaymentFinished) {
				SnwNdkLog.d("loading page after payment finished.");
				isPaymentCompleted = true;
				if ((paymentType != INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING) && purchaseToken != null) {
					consumePurchase();
				}
			} else {
				// An item bought by coin never sets isPaymentFinished, so its token is consumed
				// when the page posted by finishPurchase loads. Every other page returns early and
				// leaves untouchableFlg as it was.
				if ((paymentType != INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN) || purchaseToken == null) {
					return;
				}
				SnwNdkLog.d("loading page after payment finished.");
				consumePurchase();
			}

			// Reached only after a completion page has loaded, which unlocks URL handling that
			// purchase locked.
			untouchableFlg = false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			SnwNdkLog.d("onPageStarted : " + url);
		}

		protected SnwNdkPaymentViewClient() {}

		private boolean handleUrl(WebView view, String url) {
			// While a purchase is in progress, every navigation is swallowed, so the page cannot
			// start a second purchase or leave mid-flow.
			if (untouchableFlg == true) {
				SnwNdkLog.d("untouchable mode.");
				return true;
			}
			if (url.startsWith(APP_COIN_SELECT_CALLBACK)) {
				Uri uri = Uri.parse(url);
				if (uri.getQueryParameter(KEY_CANCEL) != null) {
					finishWebView();
					return true;
				} else {
					// A paymentType of -1 means the activity was opened without a type, so a coin
					// purchase reached this way closes through the generic callback instead of
					// reporting success or cancel.
					if (SnwNdkPaymentActivity.this.paymentType == -1) {
						SnwNdkPaymentActivity.this.isThroughMypage = true;
					}
					// This defaults to a plain coin purchase, and the null transaction id makes
					// purchase generate a coin_ payload.
					SnwNdkPaymentActivity.this.paymentType = SnwNdkPaymentActivity.this.getIntent().getIntExtra(INTENT_KEY_PAYMENT_TYPE, INTENT_VALUE_PAYMENT_TYPE_COIN);
					SnwNdkPaymentActivity.this.isRecovery = false;
					String itemId = uri.getQueryParameter(KEY_ITEM_ID);
					purchase(itemId, null);
					return true;
				}
			} else if (url.startsWith(APP_COIN_COMPLETE_CALLBACK)) {
				return finishWebView();
			} else if (url.startsWith(APP_ITEM_CONFIRM_CALLBACK)) {
				Uri uri1 = Uri.parse(url);
				if (uri1.getQueryParameter(KEY_CANCEL) != null) {
					finishWebView();
					return true;
				} else {
					// The transaction id is stored before branching so that finishPurchaseItem can
					// read it back from SnwNdkValue. Any type other than coin or app billing does
					// nothing, but the URL is still consumed.
					SnwNdkPaymentActivity.this.paymentType = SnwNdkPaymentActivity.this.getIntent().getIntExtra(INTENT_KEY_PAYMENT_TYPE, -1);
					String transactionId = SnwNdkPaymentActivity.this.getIntent().getStringExtra(INTENT_KEY_TRANSACTION_ID);
					SnwNdkValue.getInstance().storeTransactionId(transactionId);
					SnwNdkPaymentActivity.this.isRecovery = false;
					// An item paid with coins needs no store purchase; closing the transaction
					// natively completes it.
					if (SnwNdkPaymentActivity.this.paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN) {
						finishPurchaseItem();
					} else if (SnwNdkPaymentActivity.this.paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING) {
						String productId = SnwNdkPaymentActivity.this.getIntent().getStringExtra(INTENT_KEY_PRODUCT_ID);
						// For app billing, the transaction id becomes the purchase payload, which
						// restorePurchase later recognizes as a non-coin id.
						purchase(productId, transactionId);
					}
					return true;
				}
			} else if (url.startsWith(APP_ITEM_COMPLETE_CALLBACK)) {
				finishWebView();
				return true;
			}
			return false;
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			SnwNdkLog.d("shouldOverrideUrlLoading url = " + url);
			if (handleUrl(view, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, request);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			SnwNdkLog.d("shouldOverrideUrlLoading(BeforeN) url = " + url);
			if (handleUrl(view, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private SnwNdkPaymentViewClient paymentViewClient = new SnwNdkPaymentViewClient();

	/**
	 * 連携の結果アイテム購入を完了した場合に呼び出される関数です。
	 */
	public native void onSuccessPayment();

	/**
	 * アイテム購入に失敗した場合に呼び出される。
	 *
	 * @param statusCode 購入レスポンスステータス<br>
	 *                   STATUS_ITEM_UNAVAILABLE：アイテムが無効<br>
	 *                   STATUS_PENDING_PURCHASE：保留中の購入がある<br>
	 *                   STATUS_PENDING_ITEMS_REMAIN：消費されていないアイテムが残っている<br>
	 *                   STATUS_UNKNOWN：その他のエラー
	 * @param message    詳細メッセージ
	 */
	public native void onFailurePayment(int statusCode, String message);

	/**
	 * トランザクションをクローズし、アイテム購入完了画面を表示するタスク
	 */
	private static class FinishPurchaseItemTask extends AsyncTask<Void, Void, Void> {
		/**
		 * A weak reference keeps the task from holding the activity alive after it is destroyed.
		 */
		private WeakReference<SnwNdkPaymentActivity> contextRef;
		private String transactionId;

		FinishPurchaseItemTask(SnwNdkPaymentActivity p, String tId) {
			contextRef = new WeakReference<>(p);
			transactionId = tId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			SnwNdkPaymentActivity p = contextRef.get();
			SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchaseItem transactionId : " + transactionId);
			// closeTransaction is a native call made off the UI thread. A status of 201 marks
			// success, and any other value is reported through onFailurePayment as its status
			// code.
			int statusCode = p.closeTransaction(transactionId);
			SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchaseItem isRecovery : " + p.isRecovery);
			// In recovery mode the result is neither recorded nor reported, and onPostExecute then
			// leaves the view open.
			if (p.isRecovery) {
				return null;
			}

			if (201 == statusCode) {
				p.isPaymentFinished = true;
			} else {
				p.isNotified = true;
				p.onFailurePayment(statusCode, "close transaction failed");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			SnwNdkPaymentActivity p = contextRef.get();
			if (p.isPaymentFinished) {
				// After a successful close, the item completion page is loaded with the
				// transaction id appended, e.g. base URL U and id T1 give U?transaction_id=T1. A
				// missing or empty setting instead reports STATUS_UNKNOWN and closes.
				String itemCompleteUrl = SnwNdkNativeConnector.getInstance().getFirstCommonSetting(COMMON_SETTING_ITEM_COMPLETE_URL);
				if ((itemCompleteUrl == null) || (itemCompleteUrl.isEmpty())) {
					p.isNotified = true;
					p.onFailurePayment(STATUS_UNKNOWN, "item confirm url is not found.");
					p.finishWebView();
					return;
				}
				String targetUrl = itemCompleteUrl + "?" + KEY_TRANSACTION_ID_FOR_WEB_PARAM + "=" + transactionId;
				p.webView.loadUrl(targetUrl);
			} else if (!p.isRecovery) {
				p.finishWebView();
			}
		}
	}

	/**
	 * Holds -1 when no type was given, otherwise one of the INTENT_VALUE_PAYMENT_TYPE values.
	 * handleUrl, onStart and restorePurchase each rewrite it.
	 */
	private int paymentType;
	private boolean isThroughMypage;
	/**
	 * isPaymentFinished means the payment result has been accepted. isPaymentCompleted is set once
	 * a page has loaded after that, and only it makes callWebViewCloseCallback report success.
	 */
	private boolean isPaymentFinished;
	private boolean isPaymentCompleted;
	private boolean limitPendingUser;
	private boolean firstLoadFlg = true;
	/**
	 * Set whenever a result callback has already gone to native code, so the close path stays
	 * silent.
	 */
	private boolean isNotified = false;

	// SnwPurchase制御用
	private SnwPurchase snwPurchase = null;
	/**
	 * Token of the last finished purchase, kept until consumePurchase clears it.
	 */
	private String purchaseToken = null;
	private int billingConnectionRetryCount = 0;
	private List unconsumedDataList = null;
	/**
	 * Filled by checkPendingItems; when limitPendingUser is set, purchase refuses to start while
	 * this is true.
	 */
	private boolean isPendingItemExists = false;
	private boolean isRecovery = false;
	/**
	 * True from the start of purchase until a cancel, an activity result, or a completion page
	 * load clears it; while true, handleUrl blocks all URLs.
	 */
	private boolean untouchableFlg = false;

	public void checkPendingItems() {
		snwPurchase.QueryUnconsumedFromCache(false, new SnwPurchase.QueryUnconsumedListener() {
			@Override
			public void onQueriedUnconsumed(SnwPurchase.Result result, List cachedPurchases, List unconsumedPurchases) {
				String logStr = null;
				if (result == SnwPurchase.Result.Success) {
					// Only a successful query updates the flag. On failure it keeps its earlier
					// value, which is false unless a prior query found items.
					isPendingItemExists = ((unconsumedPurchases != null) && unconsumedPurchases.size() > 0);
					logStr = "SnwNdkPaymentActivity: pending items = " + (isPendingItemExists ? "found." : "not found.");
				} else {
					logStr = "SnwNdkPaymentActivity: query unconsumed item failed. errorCode = " + result.name();
					SnwNdkLog.d(logStr);
					logStr = "SnwNdkPaymentActivity: isPendingItemExists is set [false].";
				}
				SnwNdkLog.d(logStr);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from another activity unlocks URL handling, so the page is usable again if the
		// billing screen closes without a callback.
		untouchableFlg = false;
	}

	public void consumePurchase() {
		// The token is cleared even when the client is null, so each token gets at most one
		// consume attempt and a later page load cannot consume it twice.
		if ((purchaseToken != null) && !purchaseToken.isEmpty()) {
			if (snwPurchase != null) {
				snwPurchase.Consume(purchaseToken, false, new SnwPurchase.ConsumeListener() {
					@Override
					public void onConsumed(SnwPurchase.Result result, String token) {
						String logStr;
						if (result == SnwPurchase.Result.Success) {
							logStr = "SnwNdkPaymentActivity: snwPurchase.Consume succeeded. token = " + token;
						} else {
							logStr = "SnwNdkPaymentActivity: snwPurchase.Consume failed. token = " + token
									+ ", errorCode=" + result.name();
						}
						SnwNdkLog.d(logStr);
					}
				});
			} else {
				SnwNdkLog.d("SnwNdkPaymentActivity#consumePurchase failed. snwPurchase is null.");
			}
			purchaseToken = null;
		}
	}

	private void purchase(final String productId, String tId) {
		SnwNdkLog.d("SnwNdkPaymentActivity: purchase sequence started");
		// Locked first, so the page cannot trigger navigation while the checks and the billing
		// flow run; early exits close the view instead of unlocking.
		untouchableFlg = true;

		if (snwPurchase == null) {
			isNotified = true;
			onFailurePayment(STATUS_UNKNOWN, "error billing client is null.");
			finishWebView();
			return;
		}

		//未消費のアイテムがある場合はエラー
		if (limitPendingUser && isPendingItemExists) {
			SnwNdkLog.d("SnwNdkPaymentActivity: pending items remain.");
			isNotified = true;
			onFailurePayment(STATUS_PENDING_ITEMS_REMAIN, "pending items remain.");
			finishWebView();
			return;
		}

		// A null tId yields a payload like coin_ followed by a random UUID, while an item
		// transaction id is passed through unchanged.
		final String tId2 = (tId != null) ? tId : PAYLOAD_PREFIX_COIN + UUID.randomUUID().toString();

		//Purchase処理
		snwPurchase.Purchase(productId, false,
				tId2, null, new SnwPurchase.PurchaseListener() {
					@Override
					public void onPurchased(final SnwPurchase.Result result, final SnwPurchase.PurchaseData data) {
						// The billing result can arrive off the UI thread, and finishPurchase and
						// finishWebView touch the WebView, so handling is posted to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String logStr;
								if (result == SnwPurchase.Result.Success) {
									SnwNdkLog.d("SnwNdkPaymentActivity#onPurchased succeeded.");
									finishPurchase(data);
								} else if (result == SnwPurchase.Result.Error_PurchaseCancelled) {
									SnwNdkLog.d("SnwNdkPaymentActivity#onPurchased canceled by user.");
									// A user cancel only unlocks the page so the user can pick
									// again; nothing is reported to native code.
									untouchableFlg = false;
								} else if (result == SnwPurchase.Result.Error_PurchaseItemUnavailable) {
									SnwNdkLog.d("SnwNdkPaymentActivity#onPurchased item is unavailable.");
									isNotified = true;
									onFailurePayment(STATUS_ITEM_UNAVAILABLE, "item is unavailable.");
									finishWebView();
								} else if (result == SnwPurchase.Result.Error_PurchasePending) {
									SnwNdkLog.d("SnwNdkPaymentActivity#onPurchased purchase is pending.");
									isNotified = true;
									onFailurePayment(STATUS_PENDING_PURCHASE, "purchase is pending.");
									finishWebView();
								} else {
									logStr = "SnwNdkPaymentActivity#onPurchased error. code = " + result.name();
									SnwNdkLog.d(logStr);
									isNotified = true;
									onFailurePayment(STATUS_UNKNOWN, "in app billing purchase error.");
									finishWebView();
								}
							}
						});
					}
				});
	}

	/**
	 * 未消費の購入データから支払い種別を判定し、購入処理を完了させる
	 */
	private void restorePurchase(SnwPurchase.PurchaseData data) {
		String tId = data.GetExtraData1();
		// The payment type is rebuilt from the payload, e.g. T100 selects app billing, while coin_
		// plus a UUID or an empty payload selects coin and drops any stale transaction id from the
		// intent.
		if (!tId.isEmpty() && !tId.startsWith(PAYLOAD_PREFIX_COIN)) {
			paymentType = INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING;
			SnwNdkLog.d("SnwNdkPaymentActivity: paymentType : item by billing");
		} else {
			paymentType = INTENT_VALUE_PAYMENT_TYPE_COIN;
			SnwNdkLog.d("SnwNdkPaymentActivity: paymentType : coin");
			getIntent().removeExtra(INTENT_KEY_TRANSACTION_ID);
			unconsumedDataList = null;
		}
		finishPurchase(data);
	}

	private void finishPurchase(SnwPurchase.PurchaseData data) {
		if (data == null) {
			isNotified = true;
			onFailurePayment(STATUS_UNKNOWN, "purchase data not found.");
			finishWebView();
			return;
		}

		SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchase data = " + data.toString());
		String packageName = getPackageName();
		String productId = data.GetProductId();
		// The token is kept before branching so that a later page load can consume it in the coin
		// paths.
		purchaseToken = data.GetPurchaseToken();
		switch (paymentType) {
			case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING: {
				SnwNdkLog.d("finished purchase item...");
				String tId2 = data.GetExtraData1();
				SnwNdkValue.getInstance().storeTransactionId(tId2);
				// App-billing receipts are verified by native code, which gets the payload as the
				// transaction id; recovery uses the separate restore entry point.
				if (isRecovery) {
					checkReceiptForRestore(SnwNdkPaymentActivity.this, packageName, productId, purchaseToken, tId2);
				} else {
					checkReceipt(SnwNdkPaymentActivity.this, packageName, productId, purchaseToken, tId2);
				}
				break;
			}
			case INTENT_VALUE_PAYMENT_TYPE_COIN:
			case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN: {
				SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchase finished purchase coin...");
				Map<String, String> receiptData = new HashMap<>();
				String params;
				receiptData.put(KEY_PRODUCT_ID, productId);
				receiptData.put(KEY_PACKAGE_NAME, packageName);
				receiptData.put(KEY_PURCHASE_TOKEN_FOR_WEB_PARAM, purchaseToken);
				try {
					// The posted body has the form
					// {"receipt_data":{"productId":P,"packageName":N,"token":T}}, and an item
					// bought by coin also gets a transaction_id field taken from the intent.
					JSONObject jsonReceiptData = new JSONObject(receiptData);
					JSONObject json = new JSONObject();
					json.accumulate(KEY_RECEIPT_DATA, jsonReceiptData);
					if (paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN) {
						json.accumulate(KEY_TRANSACTION_ID_FOR_WEB_PARAM, getIntent().getExtras().getString(INTENT_KEY_TRANSACTION_ID));
					}
					params = json.toString();
					SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchase params=" + params);
				} catch (JSONException e) {
					// A JSON failure only logs and returns, leaving the view open and still
					// locked.
					SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchase purchase error.", e.getMessage());
					return;
				}

				String coinCompleteUrl = SnwNdkNativeConnector.getInstance().getFirstCommonSetting(COMMON_SETTING_COIN_COMPLETE_URL);
				if ((coinCompleteUrl == null) || (coinCompleteUrl.isEmpty())) {
					isNotified = true;
					onFailurePayment(STATUS_UNKNOWN, "item complete url does not exist.");
					return;
				}
				// Only a plain coin purchase marks the payment finished here; an item bought by
				// coin is consumed through the not-finished branch of onPageFinished instead.
				if (paymentType == INTENT_VALUE_PAYMENT_TYPE_COIN) {
					isPaymentFinished = true;
				}
				byte[] postData;
				try {
					// UTF-8 is requested by name, and the platform default charset is used only if
					// that lookup throws.
					postData = params.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					postData = params.getBytes();
				}
				webView.postUrl(coinCompleteUrl, postData);
				break;
			}
		}

	}

	public native void checkReceipt(Activity thisActivity, String packageName, String productId, String purchaseToken, String transactionId);

	public native void checkReceiptForRestore(Activity thisActivity, String packageName, String productId, String purchaseToken, String transactionId);

	public void finishPurchaseItem() {
		SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchaseItem start");
		String transactionId = SnwNdkValue.getInstance().getTransactionId();
		// The transaction id comes from SnwNdkValue, where handleUrl stored it, rather than from
		// the intent.
		new FinishPurchaseItemTask(this, transactionId).execute();
	}

	public native int closeTransaction(String transactionId);

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Intent values are read before the superclass onCreate runs, so any setup it performs
		// sees the payment type and flags already set.
		paymentType = intent.getIntExtra(INTENT_KEY_PAYMENT_TYPE, -1);
		isThroughMypage = false;
		isPaymentFinished = intent.getBooleanExtra(INTENT_KEY_PAYMENT_FINISHED, false);
		isPaymentCompleted = false;
		limitPendingUser = intent.getBooleanExtra(INTENT_KEY_LIMIT_PENDING_USER, false);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		// Every start reloads the type and finished flag from the intent, replacing values changed
		// in memory since onCreate.
		paymentType = intent.getIntExtra(INTENT_KEY_PAYMENT_TYPE, -1);
		SnwNdkLog.d("paymentType : " + paymentType);
		isPaymentFinished = intent.getBooleanExtra(INTENT_KEY_PAYMENT_FINISHED, false);
	}

	@Override
	protected void onDestroy() {
		// The billing client is terminated and cleared with the activity, so no listener outlives
		// it.
		if (snwPurchase != null) {
			snwPurchase.Terminate();
			snwPurchase = null;
		}
		super.onDestroy();
	}

	@Override
	protected void callWebViewCloseCallback() {
		// When a result was already sent, nothing more is reported. Otherwise payment flows report
		// success or user cancel, while recovery and my-page flows, and unknown types such as -1,
		// use the generic close callback.
		if (!isNotified) {
			switch (paymentType) {
				case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING:
				case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN:
				case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT:
				case INTENT_VALUE_PAYMENT_TYPE_COIN:
					SnwNdkLog.d("isPaymentCompleted : " + isPaymentCompleted);
					if (isRecovery || isThroughMypage) {
						super.callWebViewCloseCallback();
					} else {
						if (isPaymentCompleted) {
							onSuccessPayment();
						} else {
							onFailurePayment(STATUS_USER_CANCEL, "canceled by user.");
						}
					}
					// Item purchases of any kind drop the payment options stored under their
					// transaction id; plain coin purchases are excluded because they carry no such
					// id.
					if (paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING ||
							paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT ||
							paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN) {
						Intent intent = getIntent();
						String transactionId = intent.getStringExtra(INTENT_KEY_TRANSACTION_ID);
						SnwNdkValue.getInstance().removePaymentOptions(transactionId);
					}
					break;
				default:
					super.callWebViewCloseCallback();
					break;
			}
		}
	}
}
