package com.naver.android.appstore.iap;

/**
 * Stand-in for the Naver App Store IAP SDK's error type: the failures the stand-in NIAPHelper reports.
 */
public enum NIAPHelperErrorType {
	NEED_INSTALL_OR_UPDATE_APPSTORE(1, "the Naver App Store app must be installed or updated"),
	NOT_INITIALIZED(2, "NIAPHelper is not initialized or was terminated"),
	USER_NOT_PAID(3, "the payment was not completed"),
	PRODUCT_NOT_EXIST(4, "the product is not on sale"),
	PURCHASE_NOT_EXIST(5, "no such purchase is owned"),
	TOO_MANY_PRODUCTS(6, "too many product codes in one query");

	private final int mCode;
	private final String mDetails;

	NIAPHelperErrorType(int code, String details) {
		mCode = code;
		mDetails = details;
	}

	public int getNiapServiceResultCode() {
		return mCode;
	}

	public String getErrorDetails() {
		return mDetails;
	}
}
