package com.naver.android.appstore.iap;

/**
 * Stand-in for the Naver App Store IAP SDK's product: a product code the store sells.
 */
public class Product {
	final String productCode;

	Product(String productCode) {
		this.productCode = productCode;
	}
}
