package com.naver.android.appstore.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Naver App Store IAP SDK's purchase: the store's purchase JSON and its signature.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String originalJson, String signature) {
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getOriginalPurchaseAsJsonText() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	/** The payment sequence the store gave this purchase ("paymentSeq" in its JSON), or null. */
	String getPaymentSeq() {
		try {
			return new JSONObject(mOriginalJson).optString("paymentSeq", null);
		} catch (JSONException e) {
			return null;
		}
	}
}
