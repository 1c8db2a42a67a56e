/*
 * Runs purchases with no store behind them: initialize marks the helper ready only for a non-empty
 * public key, and terminate clears that flag and drops any pending payment listener, after which
 * each request fails with NOT_INITIALIZED. A payment's listener waits for handleActivityResult,
 * matched by the one request code requestPayment stored; every other listener is called before its
 * method returns. A successful payment is added to owned, and consumeAsync removes it again by
 * equals.
 */
package com.naver.android.appstore.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the Naver App Store IAP SDK's NIAPHelper: a store where nothing is paid. It sells the
 * codes in `products` and owns only the purchases in `owned` (both empty until a test fills them).
 * requestPayment opens the store's payment screen for a result; handleActivityResult completes it
 * from the returned intent (extras "purchase" and "signature" on RESULT_OK).
 */
public class NIAPHelper {
	public static final String STORE_PACKAGE = "com.nhn.android.appstore";
	public static final String ACTION_PAYMENT = "com.nhn.android.appstore.iap.PAYMENT";

	/** The store answers at most this many product codes per query. */
	public static final int MAX_CODES_PER_QUERY = 9;

	public static final Set<String> products = new CopyOnWriteArraySet<String>();
	public static final List<Purchase> owned = new CopyOnWriteArrayList<Purchase>();

	public interface OnInitializeFinishedListener {
		void onSuccess();
		void onFail(NIAPHelperErrorType type);
	}

	public interface RequestPaymentListener {
		void onSuccess(Purchase purchase);
		void onCancel();
		void onFail(NIAPHelperErrorType type);
	}

	public interface GetProductDetailsListener {
		void onSuccess(List<Product> validProducts, List<InvalidProduct> invalidProducts);
		void onFail(NIAPHelperErrorType type);
	}

	public interface GetPurchasesListener {
		void onSuccess(List<Purchase> purchases);
		void onFail(NIAPHelperErrorType type);
	}

	public interface GetSinglePurchaseListener {
		void onSuccess(Purchase purchase);
		void onFail(NIAPHelperErrorType type);
	}

	public interface ConsumeListener {
		void onSuccess(Purchase purchase);
		void onFail(NIAPHelperErrorType type);
	}

	private final Context mContext;
	private final String mPublicKey;
	private boolean mReady;
	private int mPaymentRequestCode = -1;
	private RequestPaymentListener mPaymentListener;

	public NIAPHelper(Context context, String publicKey) {
		mContext = context;
		mPublicKey = publicKey;
	}

	public void initialize(OnInitializeFinishedListener listener) {
		if (mPublicKey == null || mPublicKey.isEmpty()) {
			listener.onFail(NIAPHelperErrorType.NOT_INITIALIZED);
			return;
		}
		mReady = true;
		listener.onSuccess();
	}

	public void updateOrInstallAppstore(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + STORE_PACKAGE)));
	}

	public void terminate() {
		mReady = false;
		mPaymentListener = null;
	}

	public void getProductDetailsAsync(ArrayList<String> productCodes, GetProductDetailsListener listener) {
		if (!mReady || productCodes.size() > MAX_CODES_PER_QUERY) {
			listener.onFail(mReady ? NIAPHelperErrorType.TOO_MANY_PRODUCTS : NIAPHelperErrorType.NOT_INITIALIZED);
			return;
		}
		List<Product> valid = new ArrayList<Product>();
		List<InvalidProduct> invalid = new ArrayList<InvalidProduct>();
		for (String code : productCodes) {
			if (products.contains(code)) {
				valid.add(new Product(code));
			} else {
				invalid.add(new InvalidProduct(code));
			}
		}
		listener.onSuccess(valid, invalid);
	}

	public void requestPayment(Activity activity, String productCode, String developerPayload, int requestCode,
			RequestPaymentListener listener) {
		if (!mReady) {
			listener.onFail(NIAPHelperErrorType.NOT_INITIALIZED);
			return;
		}
		if (!products.contains(productCode)) {
			listener.onFail(NIAPHelperErrorType.PRODUCT_NOT_EXIST);
			return;
		}
		mPaymentRequestCode = requestCode;
		mPaymentListener = listener;
		Intent intent = new Intent(ACTION_PAYMENT).setPackage(STORE_PACKAGE)
				.putExtra("packageName", mContext.getPackageName()).putExtra("productCode", productCode)
				.putExtra("developerPayload", developerPayload);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Returns true only for the result of the payment screen this helper opened. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPaymentListener == null || requestCode != mPaymentRequestCode) {
			return false;
		}
		RequestPaymentListener listener = mPaymentListener;
		mPaymentListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("purchase") != null) {
			Purchase purchase = new Purchase(data.getStringExtra("purchase"), data.getStringExtra("signature"));
			owned.add(purchase);
			listener.onSuccess(purchase);
		} else {
			listener.onFail(NIAPHelperErrorType.USER_NOT_PAID);
		}
		return true;
	}

	public void getPurchasesAsync(GetPurchasesListener listener) {
		if (!mReady) {
			listener.onFail(NIAPHelperErrorType.NOT_INITIALIZED);
			return;
		}
		listener.onSuccess(new ArrayList<Purchase>(owned));
	}

	public void getSinglePurchaseAsync(String paymentSeq, GetSinglePurchaseListener listener) {
		for (Purchase purchase : owned) {
			if (mReady && paymentSeq != null && paymentSeq.equals(purchase.getPaymentSeq())) {
				listener.onSuccess(purchase);
				return;
			}
		}
		listener.onFail(mReady ? NIAPHelperErrorType.PURCHASE_NOT_EXIST : NIAPHelperErrorType.NOT_INITIALIZED);
	}

	public void consumeAsync(Purchase purchase, ConsumeListener listener) {
		if (mReady && owned.remove(purchase)) {
			listener.onSuccess(purchase);
		} else {
			listener.onFail(mReady ? NIAPHelperErrorType.PURCHASE_NOT_EXIST : NIAPHelperErrorType.NOT_INITIALIZED);
		}
	}
}
