/*
 * Wraps NIAPHelper to list products, take payments, restore owned purchases and consume them, and
 * passes each receipt tagged "nstore" to NativePayment. createInstance reads the store's public
 * key from application meta-data and starts the helper's initialization; onCallbackReady then
 * queues owned purchases, which are validated one at a time as consumePurchase completes. Helper
 * calls are made on the UI thread through runOnUiThread, so the context must be an Activity.
 * Helper errors reach the native side as "NST" plus a three-digit code, with the error type's name
 * as the message.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.naver.android.appstore.iap.InvalidProduct;
import com.naver.android.appstore.iap.NIAPHelper;
import com.naver.android.appstore.iap.NIAPHelper.ConsumeListener;
import com.naver.android.appstore.iap.NIAPHelper.GetProductDetailsListener;
import com.naver.android.appstore.iap.NIAPHelper.GetPurchasesListener;
import com.naver.android.appstore.iap.NIAPHelper.GetSinglePurchaseListener;
import com.naver.android.appstore.iap.NIAPHelper.OnInitializeFinishedListener;
import com.naver.android.appstore.iap.NIAPHelper.RequestPaymentListener;
import com.naver.android.appstore.iap.NIAPHelperErrorType;
import com.naver.android.appstore.iap.Product;
import com.naver.android.appstore.iap.Purchase;
import com.ixberel.api.NativeSupport.NativePayment;
import com.ixberel.api.NativeSupport.NativePayment.PurchaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPNaver {

	private static IAPNaver _instance;
	private NIAPHelper _niapHelper;
	private Context _context;
	private ArrayList<PurchaseResult> _purchaseResults;
	/**
	 * Number of store codes answered so far across every chunk of the current requestProductInfos
	 * call.
	 */
	private int _productVerifiedCount;

	/**
	 * Returns false and leaves _instance null if reading the meta-data key or building the helper
	 * throws; an existing instance yields true without change.
	 */
	public static boolean createInstance(Context context) {
		if (_instance == null) {
			try {
				String publicKey = Utility.getApplicationMetaData(context,
						"com.ixberel.api.nstorepublickey");
				_instance = new IAPNaver(context, publicKey);
			} catch (Exception e) {
				Log.e("libpatisdk",
						"[PATI] create instance IAPNaver fail, error:"
								+ e.getMessage());
				return false;
			}
		}

		return true;
	}

	public static IAPNaver getInstance() {
		return _instance;
	}

	public static void onCallbackReady() {
		_instance.getPurchases();
	}

	public IAPNaver(Context context, String publicKey) {
		_context = context;
		_niapHelper = new NIAPHelper(_context, publicKey);
		// Initialization completes asynchronously. On NEED_INSTALL_OR_UPDATE_APPSTORE the user is
		// sent to install or update the store app, and every failure is logged.
		_niapHelper.initialize(new OnInitializeFinishedListener() {

			@Override
			public void onSuccess() {
				Log.d("libpatisdk", "[PATI] initialize NIAPHelper Success");
			}

			@Override
			public void onFail(NIAPHelperErrorType niapHelperErrorType) {
				if (niapHelperErrorType == NIAPHelperErrorType.NEED_INSTALL_OR_UPDATE_APPSTORE) {
					_niapHelper.updateOrInstallAppstore((Activity) _context);
				}

				Log.e(
						"libpatisdk",
						String.format(
								"[PATI] Failed to initialize NIAPHelper, %d, %s",
								niapHelperErrorType
										.getNiapServiceResultCode(),
								niapHelperErrorType.getErrorDetails()));
			}
		});
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestPayment's request code is recognised here only if the host forwards its activity
		// results to this method.
		return _niapHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		if (_niapHelper != null) {
			// After this the helper is null, so no other method that uses it may run on this
			// instance.
			_niapHelper.terminate();
			_niapHelper = null;
		}
	}

	public void CallNIAPPurchaseResultFailure(final NIAPHelperErrorType type) {
		// The code is padded to three digits; for example, result code 5 becomes "NST005".
		NativePayment.callPurchaseResultFailure(String.format("NST%03d", type
				.getNiapServiceResultCode()), type.name());
	}

	public void requestPayment(final int requestCode, final String productId,
			final String developerPayload) {
		((Activity) _context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// requestCode must reach onActivityResult for the payment result to be delivered
				// to this listener.
				_niapHelper.requestPayment((Activity) _context, productId,
						developerPayload, requestCode,
						new RequestPaymentListener() {
							@Override
							public void onFail(NIAPHelperErrorType type) {
								CallNIAPPurchaseResultFailure(type);
							}

							@Override
							public void onCancel() {
								NativePayment.callPurchaseResultFailure("-709",
										"user cancel purchase item.");
							}

							@Override
							public void onSuccess(final Purchase purchase) {
								Log.i("libpatisdk",
										"requestPayment onSuccess: "
												+ purchase
														.getOriginalPurchaseAsJsonText());

								// true reports JSON errors, because this is a purchase the user
								// just made.
								prepareAndValidatePurchase(purchase
										.getOriginalPurchaseAsJsonText(),
										purchase.getSignature(), true);
							}
						});
			}

		});
	}

	public void requestProductInfos(String arrayStoreCodes,
			final Callback.GetCashProducts callback) {
		// Reset before any chunk is sent, so the count reflects only this request.
		_productVerifiedCount = 0;
		try {
			final JSONObject products = new JSONObject(arrayStoreCodes);
			final ArrayList<String> storeCodes = new ArrayList<String>();
			final HashMap<String, ArrayList<String>> pidsByStoreCodes = new HashMap<String, ArrayList<String>>();
			Iterator<String> iter = products.keys();
			while (iter.hasNext()) {
				String pid = iter.next();

				JSONObject product = products.optJSONObject(pid);
				if (product == null) {
					continue;
				}
				// Entries that are not objects or that have no store code are skipped, but they
				// stay in products and are returned with the result.
				String storeCode = product.optString("productid");
				if (storeCode == null || storeCode.isEmpty()) {
					continue;
				}

				ArrayList<String> productsForSKU = pidsByStoreCodes
						.get(storeCode);
				if (productsForSKU == null) {
					productsForSKU = new ArrayList<String>();
				}
				productsForSKU.add(pid);

				pidsByStoreCodes.put(storeCode, productsForSKU);

				if (!storeCodes.contains(storeCode)) {
					storeCodes.add(storeCode);
				}
			}

			// With no store code to ask about, the products go back as they are.
			if (storeCodes.isEmpty()) {
				callback.onSuccess(products);
			}

			// query the store in chunks of 9 codes
			for (int from = 0; from < storeCodes.size(); from += 9) {
				// The last chunk is clamped to the list size; for example, 20 codes give chunks
				// [0,9), [9,18) and [18,20).
				int to = from + 9;
				if (to >= storeCodes.size()) {
					to = storeCodes.size();
				}

				// A copy is made because subList is only a view of storeCodes and the request runs
				// later on the UI thread.
				final ArrayList<String> codes = new ArrayList<String>();
				codes.addAll(storeCodes.subList(from, to));

				((Activity) _context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						_niapHelper.getProductDetailsAsync(codes,
								new GetProductDetailsListener() {

									@Override
									public void onFail(NIAPHelperErrorType type) {
										callback.onFailure(String.format(
												"NST%03d",
												type.getNiapServiceResultCode()),
												type.name(), null);
									}

									@Override
									public void onSuccess(List<Product> validProducts,
											List<InvalidProduct> invalidProducts) {
										for (int i = 0; i < invalidProducts
												.size(); i++) {
											String unregisteredStoreCode = invalidProducts
													.get(i).getProductCode();
											Log.e("libpatisdk",
													String.format(
															"[PATI] storeCode not registered on NStore, code:%s",
															unregisteredStoreCode));

											ArrayList<String> pidList = pidsByStoreCodes
													.get(unregisteredStoreCode);
											if (pidList != null) {
												for (int j = 0; j < pidList
														.size(); j++) {
													String pid = pidList.get(j);
													Log.e("libpatisdk",
															String.format(
																	"[PATI] product removed on product list, id:%s",
																	pid));

													// Removes the id from the caller-parsed products
													// object itself, so every chunk trims the same
													// object that is later returned.
													products.remove(pid);
												}
											}
										}

										// Valid and invalid codes both count toward completion,
										// and success is sent once the total reaches the number of
										// distinct codes.
										_productVerifiedCount += validProducts
												.size() + invalidProducts.size();

										if (_productVerifiedCount >= storeCodes
												.size()) {
											callback.onSuccess(products);
										}
									}
								});
					}
				});
			}

		} catch (JSONException e) {
			// A malformed arrayStoreCodes string is reported as "-800"; any other exception is
			// reported as "-999" with its message.
			callback.onFailure("-800", "invalid json in native interface.",
					null);
		} catch (Exception e) {
			callback.onFailure("-999",
					"unknown exception in native interface, "
							+ e.getLocalizedMessage(), null);
		}
	}

	public void getPurchases() {
		((Activity) _context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_niapHelper.getPurchasesAsync(new GetPurchasesListener() {
					@Override
					public void onFail(NIAPHelperErrorType type) {
						CallNIAPPurchaseResultFailure(type);
					}

					@Override
					public void onSuccess(List<Purchase> purchases) {
						// An empty result returns without touching the current queue.
						if (purchases.size() <= 0) {
							return;
						}

						// Replaces any earlier queue; only the first entry is validated now, and
						// the rest follow one consume at a time.
						_purchaseResults = new ArrayList<PurchaseResult>();
						for (int i = 0; i < purchases.size(); i++) {
							Purchase purchase = purchases.get(i);
							PurchaseResult result = new PurchaseResult(purchase
									.getOriginalPurchaseAsJsonText(), purchase
									.getSignature());
							_purchaseResults.add(result);
						}

						validateRemainPurchases();
					}
				});
			}

		});

	}

	public void consumePurchase(final String paymentSeq) {
		((Activity) _context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The purchase is fetched by its payment sequence first because consumeAsync takes
				// a Purchase object.
				_niapHelper.getSinglePurchaseAsync(paymentSeq,
						new GetSinglePurchaseListener() {

							@Override
							public void onFail(NIAPHelperErrorType type) {
								CallNIAPPurchaseResultFailure(type);
							}

							@Override
							public void onSuccess(Purchase purchase) {
								_niapHelper.consumeAsync(purchase,
										new ConsumeListener() {

											@Override
											public void onFail(
													NIAPHelperErrorType type) {
												CallNIAPPurchaseResultFailure(type);
											}

											@Override
											public void onSuccess(
													Purchase consumedPurchase) {
												Log.d(
														"libpatisdk",
														"purchase consume succeed, "
																+ consumedPurchase
																		.getOriginalPurchaseAsJsonText());
												// Validation moves to the next queued purchase only
												// after a successful consume.
												validateRemainPurchases();
											}
										});
							}

						});
			}

		});
	}

	public void validateRemainPurchases() {
		// Takes one purchase from the front of the queue; a null or empty queue does nothing.
		if (_purchaseResults != null && _purchaseResults.size() > 0) {
			Iterator<PurchaseResult> iter = _purchaseResults.iterator();
			PurchaseResult result = iter.next();
			iter.remove();

			prepareAndValidatePurchase(result.getData(), result.getSignature(),
					false);
		}
	}

	/**
	 * Builds {"data": ..., "signature": ...} for the "nstore" validator. When the flag is false,
	 * as for restored purchases, JSON errors are only logged.
	 */
	public void prepareAndValidatePurchase(String data, String signature,
			boolean callFailureOnError) {
		JSONObject receipt = new JSONObject();
		try {
			receipt.put("data", data);
			receipt.put("signature", signature);

			NativePayment.validatePurchase(receipt, "nstore");
		} catch (JSONException e) {
			if (callFailureOnError)
				NativePayment.callPurchaseResultFailure("-800", e.getMessage());
			Log.e("libpatisdk", "[PATI] " + e.getMessage());
		}
	}

}
