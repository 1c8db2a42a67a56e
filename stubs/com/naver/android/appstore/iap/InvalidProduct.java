package com.naver.android.appstore.iap;

/**
 * Stand-in for the Naver App Store IAP SDK's invalid product: a code asked for that the store does not sell.
 */
public class InvalidProduct {
	private final String mProductCode;

	public InvalidProduct(String productCode) {
		mProductCode = productCode;
	}

	public String getProductCode() {
		return mProductCode;
	}
}
