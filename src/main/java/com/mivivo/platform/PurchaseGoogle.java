/*
 * Connects to the Google Play in-app billing service (API version 3) and wraps its calls for
 * buying, consuming and listing "inapp" items. The constructor starts an asynchronous bind, and
 * the binder arrives later in onServiceConnected, so billing calls work only after that callback
 * and are skipped or fail with a logged error before it. purchaseItem opens Play's buy screen for
 * a result, and onRequestPaymentResult turns a returned Intent into a callback on the PatiFriends
 * interface object. proceedDelayedPurchases reports already-owned purchases through the same
 * callback, and purchaseConfirm consumes purchases by token.
 */
package com.mivivo.platform;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONArray;

public class PurchaseGoogle implements ServiceConnection {
	// 成功時の応答コード
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	// ユーザによる購入キャンセル
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	// 請求サービスが使用できない
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// 指定した商品が Google Play に存在しない、または販売対象として公開されていない
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	// アプリが Billing API を無効な形式で呼び出している
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	// Google Play によるエラー発生、または Google サーバーが停止中
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	// すでに購入済みの商品に対する購入リクエスト
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	// 所有していない商品に対する消化(consume) リクエスト
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	private static final String TAG = "PurchaseGoogle";
	private static final int API_VERSION = 3;
    private static final int ACTIVITY_RESULT_OK = Activity.RESULT_OK;
    private static final int ACTIVITY_RESULT_CANCELED = Activity.RESULT_CANCELED;

	/**
	 * Static, so every instance shares one binder; only the connection callbacks set and clear it,
	 * and it stays null until the bind completes.
	 */
	private static IInAppBillingService mService = null;
	private Activity mMainActivity;

	public PurchaseGoogle(Activity activity) {
		mMainActivity = activity;

		// Google Play のサービスへバインド (接続)  	
		try {
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Setting the package makes the bind intent resolve only to the Play Store app; a
			// SecurityException from the bind is logged and leaves mService null.
			intent.setPackage("com.android.vending");
			mMainActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
	}
	
	public void destroy() {
		// Google Play のサービスからバインド解除 (切断)
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound, for
			// example when destroy runs twice, so that case is ignored.
			mMainActivity.unbindService(this);
		}
		catch (IllegalArgumentException e) {
			//already unbinded if error happens
		}
	}		
	
	/* Google Play のサービスへ接続完了時のコールバック */
	@Override  
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "Billing service connected");
		mService = IInAppBillingService.Stub.asInterface(service);
	}
	
	/* Google Play のサービスから切断時のコールバック */
	@Override  
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "Billing service disconnected");
		mService = null;
	}

	/* 請求サービスが使用可能か否かの確認メソッド */
	public boolean isBillingSupported() {
		// Any exception, including the NullPointerException from calling before the service has
		// connected, is reported as unsupported rather than thrown.
		try {
			int ret = mService.isBillingSupported(API_VERSION, mMainActivity.getPackageName(), "inapp");
			return ret == BILLING_RESPONSE_RESULT_OK ? true : false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/* 商品購入リクエスト用メソッド */
	public void purchaseItem(int request_code, String key, String payload) {
		// Returns with no callback and no log when the service is not bound yet.
		if (mService == null) return;
		
		try {
			if (isBillingSupported()) {
				// 購入フローに必要な情報を渡して、追加の render UI の表示を要求 
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mMainActivity.getPackageName(), key, "inapp", payload);

				// An unsupported service or a non-OK response code is thrown only to reach the
				// catch below, which just prints the stack trace.
				int response = buyIntentBundle.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new Exception("getBuyIntent() failed: " + response);
				}
				
				// 現在のアクティビティ から別アプリのアクティビティ IntentSender を起動 => purchase フローをトリガ
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// request_code comes back with the activity result so the host can tell this flow
				// apart; the three zeros add no flags to the launched intent.
				mMainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						request_code, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));					
			} else {
				throw new Exception("billing service is not supported");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/* 商品購入承認確認 */
	public void purchaseConfirm(String purchases) {
		// assets can consumed by multiple token
		// joined by ";"
		String[] tokens = purchases.split(";");
		// Each token is consumed separately, and a failure on one is printed while the loop goes
		// on; for example "a;b;c" makes three consumePurchase calls.
		for (String token : tokens) {
			try {
				// 消費可能型商品として付与されたアイテムを削除 (前処理)
				mService.consumePurchase(API_VERSION, mMainActivity.getPackageName(), token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/* 購入リクエストの応答コード通知 (ログ出力のみ) */
	public void onResponseCode(long request_code, int response_code) {
		Log.i(TAG, "requestId: " + request_code + " onResponseCode: " + response_code);

		// Every branch only returns, so the log line above is the method's only effect.
		switch (response_code) {
		case BILLING_RESPONSE_RESULT_OK:
			return;
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			return;
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			return;
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			return;
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
			return;
		case BILLING_RESPONSE_RESULT_ERROR:
			return;
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			return;
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
			return;
		default:
			return;
		}
	}

	public void onRequestPaymentResult(int request_code, Intent data) {
		PatiFriendsInterface Ifc = PatiFriends.getInstance().getInterfaceObj();
		
		if(Ifc == null)
			return;

		// A null Intent returns with no callback, unlike null extras just below, which report a
		// failure.
		if (data == null) return;
		
		Bundle extras = data.getExtras();
		if (null == extras) {
			Ifc.onPurchaseItemResultGoogleApple(false, "null data in IAB result", null);
			return;
		}
		
		// getInt yields 0, which equals BILLING_RESPONSE_RESULT_OK, when the bundle has no
		// RESPONSE_CODE.
		int response_code = extras.getInt("RESPONSE_CODE");

        switch(request_code) {
        case ACTIVITY_RESULT_OK:
        	if (response_code == BILLING_RESPONSE_RESULT_OK) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				if (purchaseData == null || dataSignature == null) {
	            	Ifc.onPurchaseItemResultGoogleApple(false, "IAB returned null purchaseData or dataSignature", null);
					return;
				}

				// Each value is wrapped in a one-element JSON array so this success callback has
				// the same shape as the multi-item arrays sent by proceedDelayedPurchases.
				JSONArray purchaseArray = new JSONArray();
				purchaseArray.put(purchaseData);
				JSONArray signatureArray = new JSONArray();
				signatureArray.put(dataSignature);

            	Ifc.onPurchaseItemResultGoogleApple(true, purchaseArray.toString(), signatureArray.toString());
			} else {
            	// On failure the message is the billing code as text, for example "1" when the
            	// user cancelled.
            	Ifc.onPurchaseItemResultGoogleApple(false, Integer.toString(response_code), null);
			}
            break;
        case ACTIVITY_RESULT_CANCELED:
        	Ifc.onPurchaseItemResultGoogleApple(false, "IAB purchase canceled", null);
            break;
        default:
        	Ifc.onPurchaseItemResultGoogleApple(false, "IAB unknown purchase result code : " + request_code, null);
            break;
        }
	}

	public void proceedDelayedPurchases() {
		ArrayList<String> purchaseDataList = new ArrayList<String>();
		ArrayList<String> signatureList = new ArrayList<String>();
		String continuationToken = null;

		// Pages through owned items: each getPurchases call returns one page and a continuation
		// token, which is passed back until it comes back empty or null. An exception, a non-OK
		// code or a missing list key ends the loop, and pages already collected are kept.
		while (true) {
			Bundle ownedItems;
			try {
				ownedItems = mService.getPurchases(API_VERSION, mMainActivity.getPackageName(), "inapp", continuationToken);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
			if (ownedItems.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK ||
					!ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") || 
					!ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				break;
			}

			ArrayList<String> _purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> _signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// Both lists are appended in page order, so page sizes of 2 and then 1 give
			// three-element arrays.
			purchaseDataList.addAll(_purchaseDataList);
			signatureList.addAll(_signatureList);

			continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			if (TextUtils.isEmpty(continuationToken)) {
				break;
			}
		}

		// Nothing is reported when no purchases were found; otherwise all of them go out in one
		// success callback.
		if (!purchaseDataList.isEmpty()) {
			JSONArray purchaseArray = new JSONArray(purchaseDataList);
			JSONArray signatureArray = new JSONArray(signatureList);

	       	PatiFriendsInterface Ifc = PatiFriends.getInstance().getInterfaceObj();
        	Ifc.onPurchaseItemResultGoogleApple(true, purchaseArray.toString(), signatureArray.toString());
		}
	}
}
