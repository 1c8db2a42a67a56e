/*
 * Connects to the platform's in-app billing service and routes its results to NativePayment and to
 * the caller's callbacks. createInstance must run before onCallbackReady, which binds the service;
 * until the connection is made, every service call fails with the service-unavailable code. Once
 * connected, owned purchases are loaded into a queue and validated one at a time; each
 * consumeProduct call validates the next entry. purchaseProduct opens the store's buy screen, and
 * the outcome comes back through onActivityResult under REQUEST_CODE_BUYINTENT. getCashProducts
 * keeps only the products whose SKU the service confirms.
 */
package com.ixberel.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.ixberel.api.NativeSupport.NativePayment;
import com.ixberel.api.NativeSupport.NativePayment.PurchaseResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class IAPGooglePlay {
	
	/**
	 * Single shared instance; onCallbackReady dereferences it, so it throws if createInstance has
	 * not run.
	 */
	private static IAPGooglePlay _instance;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; the public entry points
	 * check it before using the service.
	 */
	private IInAppBillingService _mService;
	private Context _context;
	/**
	 * Queue of owned purchases still waiting for validation; validateRemainPurchaseResult removes
	 * them from the front.
	 */
	private ArrayList<PurchaseResult> _purchaseResults;
	/**
	 * Kept so that onDestroy can unbind the same connection it bound with.
	 */
	private ServiceConnection _mServiceConnection;
	
	/**
	 * Returns true in every case; a second call keeps the first instance and its context.
	 */
	public static boolean createInstance(Context context) {
		if ( _instance == null) {
			_instance = new IAPGooglePlay(context);
		}
		
		return true;
	}
	
	public static IAPGooglePlay getInstance() {
		return _instance;
	}
	
	public static void onCallbackReady() {
		_instance.onReady();
	}
	
	public IAPGooglePlay(Context context) {
		// The name map is filled here, but the field is declared with an initializer, so it exists
		// before this body runs.
		kResponseCodes.put(BILLING_RESPONSE_RESULT_OK, "BILLING_RESPONSE_RESULT_OK");
        kResponseCodes.put(BILLING_RESPONSE_RESULT_USER_CANCELED, "BILLING_RESPONSE_RESULT_USER_CANCELED");
        kResponseCodes.put(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
        kResponseCodes.put(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
        kResponseCodes.put(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
        kResponseCodes.put(BILLING_RESPONSE_RESULT_ERROR, "BILLING_RESPONSE_RESULT_ERROR");
        kResponseCodes.put(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
        kResponseCodes.put(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
        kResponseCodes.put(BILLING_RESPONSE_UNKOWN_ERROR, "BILLING_RESPONSE_RESULT_UNKOWN_ERROR");
        
        _products = null;
        
		_context = context;
	}
	
	public void onReady() {
		// Binding is asynchronous, so the service is only usable after onServiceConnected, which
		// also starts loading owned purchases.
		_mServiceConnection = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
			   _mService = null;
			   // The value 3 is shared with BILLING_UNAVAILABLE, so the failure is reported as
			   // code "3" with the name BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
			   String responseCode = String.valueOf(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
			   String responseMsg = getResponseResultString(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
			   NativePayment.callPurchaseResultFailure(responseCode, responseMsg);
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
			   _mService = IInAppBillingService.Stub.asInterface(service);
			   getPurchases();
		   }
		};
		
		// An explicit package is set because the service is looked up by action string.
		Intent serviceIntent =  new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		_context.bindService(serviceIntent, _mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Returns true only for REQUEST_CODE_BUYINTENT, so the caller can pass other request codes on;
	 * resultCode is ignored and the outcome is read from the data's RESPONSE_CODE.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = true;
		
		switch (requestCode) {
		case REQUEST_CODE_BUYINTENT:
			onRequestPurchaseProductResult(data);
			break;
		default:
			handled = false;
			break;
		}
		
		return handled;
	}
	
	public void onDestroy() {
		// No unbind happens when the service is not connected, including after
		// onServiceDisconnected has cleared _mService.
		if (_mService != null) {
			_context.unbindService(_mServiceConnection);
		}
	}
	
	public int getResponseCode(Bundle skuDetails) {
		// A bundle without RESPONSE_CODE yields -999, which maps to the unknown-error name.
		int responseCode = skuDetails.getInt("RESPONSE_CODE", BILLING_RESPONSE_UNKOWN_ERROR);
		return responseCode;
	}
	
	public String getResponseResultString(int responseCode) {

        // Codes missing from the map get a built name; for example, 2 becomes
        // "BILLING_RESPONSE_RESULT_UNKOWN_CODE_2".
        return kResponseCodes.get(responseCode,
        		"BILLING_RESPONSE_RESULT_UNKOWN_CODE_" + String.valueOf(responseCode));

    }
	
	public void getCashProducts(final Context context, final JSONObject products, final Callback.GetCashProducts callback) {
		
		if (_mService == null) {
            int responseCode = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
            String responseResultStr = String.valueOf(responseCode);
            String message = getResponseResultString(responseCode);
            callback.onFailure(responseResultStr, message, null);
            return;
		}
		
		// products maps each local product id to an object whose "productid" is the store SKU.
		// Several ids can share one SKU: ids "a" and "b" with SKU "gem10" give productlistBySKU
		// {"gem10": ["a","b"]} and skuList ["gem10"], with no duplicate.
		final ArrayList<String> skuList = new ArrayList<String>();
		final HashMap<String, ArrayList<String>> productlistBySKU = new HashMap<String, ArrayList<String>>();
		//create query params
		Iterator<String> iter = products.keys();
		while (iter.hasNext()) {
			String pid = iter.next();
			
			JSONObject product = products.optJSONObject(pid);
			if (product == null) {
				continue;
			}
			String sku = product.optString("productid");
			if (sku == null) {
				continue;
			}
			
			ArrayList<String> productsForSKU = productlistBySKU.get(sku);
			if (productsForSKU == null) {
				productsForSKU = new ArrayList<String>();
			}
			
			productsForSKU.add(pid);
			
			productlistBySKU.put(sku, productsForSKU);
			
			if (!skuList.contains(sku)) {
				skuList.add(sku);
			}
		}
		
		final Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
	
		Log.d("libpatisdk", "GooglePlayStore query " + "ITEM_ID_LIST" + " : " + Arrays.toString(skuList.toArray()));
		
		// The query runs on a pool thread, so both callbacks are invoked off the calling thread.
		ThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					Bundle skuDetails = _mService.getSkuDetails(kInAppBillingApiVersion, context.getPackageName(), "inapp", querySkus);
					int responseCode = getResponseCode(skuDetails);
					
					if (responseCode == BILLING_RESPONSE_RESULT_OK) {
						//SKU Validation 완료 
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						
						Log.d("libpatisdk", "GooglePlayStore response : " + Arrays.toString(responseList.toArray()));
						
						// Replaced on each successful query. Only ids whose SKU appears in
						// DETAILS_LIST are copied in, using the caller's own JSON objects, so SKUs
						// the store does not know drop out.
						_products = new JSONObject();
						
						for (String thisResponse: responseList) {
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							
							ArrayList<String> productIds = productlistBySKU.get(sku);
							for (String pid : productIds) {
								JSONObject item = products.optJSONObject(pid);
								if (item != null) {
									_products.put(pid, item);
								}
							}
						}
						
						//callback success with validated and populated products
						callback.onSuccess(_products);
					} else {
						String responseResultString = String.valueOf(responseCode);
	                    String message =  getResponseResultString(responseCode);
	                    callback.onFailure(responseResultString, message, null);
					}
				} catch (JSONException e) {
					Log.e("libpatisdk", "[PATI] json exception : " + e.getMessage());
				} catch (RemoteException e) {
					Log.e("libpatisdk", "[PATI] remote exception : " + e.getMessage());
				}
			}
			
		});
		
	}
	
	public void purchaseProduct(final String productId, final String paymentSN, final Callback.PurchaseCashProductFailure callback) {
		
		if (_mService == null) {
			String responseCode = String.valueOf(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
            String message = getResponseResultString(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
			callback.onFailure(responseCode, message, null);
            return;
		}
		
		// The buy intent is requested on a pool thread. paymentSN travels as the developer payload
		// and comes back inside the purchase data.
		ThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					Bundle buyIntentBundle = _mService.getBuyIntent(kInAppBillingApiVersion, _context.getPackageName(), 
							productId, "inapp", paymentSN);
					int responseCode = getResponseCode(buyIntentBundle);
					
					if (responseCode == BILLING_RESPONSE_RESULT_OK) {
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					   ((Activity) _context).startIntentSenderForResult((pendingIntent).getIntentSender(), REQUEST_CODE_BUYINTENT, 
							   new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					} else {
						String responseResultString = String.valueOf(responseCode);
	                    String message = getResponseResultString(responseCode);
	                    callback.onFailure(responseResultString, message, null);
					}
				} catch (Exception e) {
					Log.e("libpatisdk", e.getMessage());
				}
			}
			
		});
	}
	
	public void onRequestPurchaseProductResult(Intent data) {
		
		// A null result is treated as a user cancel and reported with the same "-709" code as
		// RESPONSE_CODE 1.
		if (data == null) {
			String responseCode = "-709";
			String message = "user cancel purchase item";

			NativePayment.callPurchaseResultFailure(responseCode, message);
            return;
		}
		
		Bundle bundle = data.getExtras();
		int responseCode = getResponseCode(bundle);
		
		if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			String cancelmsg = "user cancel purchase item";
			NativePayment.callPurchaseResultFailure("-709", cancelmsg);
            return;
		}
		
		if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			NativePayment.callPurchaseResultFailure(String.valueOf(responseCode), getResponseResultString(responseCode));
            return;
		}
		
		String purchaseData = bundle.getString("INAPP_PURCHASE_DATA");
		String signature = bundle.getString("INAPP_DATA_SIGNATURE");
		
		// true makes a JSON failure reach NativePayment, because the purchase was just made in the
		// foreground.
		prepareAndValidatePurchase(purchaseData, signature, true);
	}
	
	/**
	 * Runs once the service connects and rebuilds the queue from the purchases the store still
	 * reports as owned.
	 */
	private void getPurchases() {
		ThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					Bundle ownedItems = _mService.getPurchases(kInAppBillingApiVersion, _context.getPackageName(), 
							"inapp", null);
					
					int responseCode = getResponseCode(ownedItems);
					if (responseCode == BILLING_RESPONSE_RESULT_OK) {
						
						ArrayList<String> ownedPurchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"); 
						if (ownedPurchaseDataList != null && signatureList != null) {
							// Purchase data and signatures are paired by position; if the lists
							// differ in length, the extra entries of the longer one are dropped.
							_purchaseResults = new ArrayList<PurchaseResult>();
							Iterator<String> it1 = ownedPurchaseDataList.iterator();
							Iterator<String> it2 = signatureList.iterator();
							while (it1.hasNext() && it2.hasNext()) {
								PurchaseResult result = new PurchaseResult(it1.next(), it2.next());
								_purchaseResults.add(result);
							}
							// Starts only the first validation; later entries advance as
							// consumeProduct runs.
							validateRemainPurchaseResult();
						}
					} else {
						NativePayment.callPurchaseResultFailure(String.valueOf(responseCode), getResponseResultString(responseCode));
	                    return;
					}
					
				} catch (Exception e) {
					Log.e("libpatisdk", "[PATI] retrieve google purchases failed. see detail error msg below");
					if( e.getMessage() != null ) {
						Log.e("libpatisdk", "[PATI] " + e.getMessage());
					}
				}
			}
			
		});
	}
	
	private void validateRemainPurchaseResult() {
		// Validates one queued purchase per call; an empty or null queue does nothing.
		if (_purchaseResults != null && _purchaseResults.size() > 0) {
			Iterator<PurchaseResult> iter = _purchaseResults.iterator();
			PurchaseResult result = iter.next();
			iter.remove();
			prepareAndValidatePurchase(result.getData(), result.getSignature(), false);
		}
	}
	
	/**
	 * The receipt is {"data": ..., "signature": ...} and is tagged "google". The flag is false for
	 * restored purchases, so their JSON errors are only logged.
	 */
	private void prepareAndValidatePurchase(String data, String signature, boolean callFailureIfHasError) {
		JSONObject receipt = new JSONObject();
        try 
        {
        	receipt.put("data", data);
            receipt.put("signature", signature);
            
            NativePayment.validatePurchase(receipt, "google");
        } 
        catch (JSONException e) 
        {
        	if (callFailureIfHasError) {
        		NativePayment.callPurchaseResultFailure("-800", e.getMessage());
        	}
        	Log.e("libpatisdk", e.getMessage());
        }
	}
	
	public void consumeProduct(final String purchaseToken) {
		// The consume response is only logged. The next queued purchase is validated whether or
		// not the consume succeeded.
		ThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				int response;
				try {
					response = _mService.consumePurchase(kInAppBillingApiVersion, _context.getPackageName(), purchaseToken);
					validateRemainPurchaseResult();
					Log.i("libpatisdk", "[PATI] in app purchase consume state : " + String.valueOf(response));
				} catch (Exception e) {
					Log.e("libpatisdk", e.getMessage());
				}
			}
			
		});
		
	}
	
	/* Billing API Response Codes */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    
    /**
     * Has the same value as BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE and is not added to the
     * name map separately.
     */
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_UNKOWN_ERROR = -999;
    
	/**
	 * Activity request code that links startIntentSenderForResult to onActivityResult.
	 */
	static  final private int REQUEST_CODE_BUYINTENT = 90001;
	/**
	 * Billing API version passed to every service call.
	 */
	private final int kInAppBillingApiVersion = 3;
	
	/**
	 * Keyed by response code; each value is the name used in failure messages.
	 */
	private SparseArray<String> kResponseCodes = new SparseArray<String>();
	/**
	 * Holds the most recent filtered product set handed to GetCashProducts.onSuccess.
	 */
	private JSONObject _products;
	
}//end of class
