/*
 * Wraps the T-store in-app purchase plugin as one shared instance that sends payment requests and
 * reports each outcome to NativeSupport.NativePayment. Before each payment, the transaction id is
 * recorded with a timestamp in seconds, in a JSON object kept in shared preferences under
 * "tstorepiapsn", so unfinished purchases outlive the process. onCallbackReady starts validation
 * of the first recorded id. removePendingPurchaseSerial drops one id, saves, and validates the
 * next, so stored ids are worked through one at a time. createInstance must run before getInstance
 * or onCallbackReady have an instance to use.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPTstore {
	
	/**
	 * Set once by createInstance and null until then.
	 */
	private static IAPTstore _instance;
	
	/**
	 * The constructor overwrites this with whatever app id it is given, including null.
	 */
	private String mAppId = "AppId_NotInitialized";
	private IapPlugin mPlugin;
	/**
	 * Maps each transaction id to the epoch second its payment was requested, and is written to
	 * preferences after each change.
	 */
	private JSONObject _pendingSerials;
	
	public static boolean createInstance(Activity activity) {
		// Later calls return true and leave the existing instance untouched.
		if( _instance == null ) {	/* only can allow called just once. */
			try {
				final String tstore_appid = Utility.getApplicationMetaData(activity, "com.ixberel.api.tstoreappid");
				final String tstore_plugin = Utility.getApplicationMetaData(activity, "com.ixberel.api.tstorepluginmode");
				// The plugin is bound to the context Pati holds; the activity argument is only
				// read for the manifest metadata.
				_instance = new IAPTstore((Activity) Pati.getInstance().getContext(), tstore_appid, tstore_plugin);	
			} catch(Exception e) {
				Log.e("libpatisdk", "[PATI] create instance IAPTstore fail, error:" + e.getMessage());
				// On failure _instance stays null, so a later call tries again.
				return false;
			}
		}
		return true;
	}
	
	public static IAPTstore getInstance() {
		return _instance;
	}
	
	public static void onCallbackReady() {
		// Needs _instance to exist; with no stored ids the call returns at once.
		_instance.requestPendingPurchase();
	}
	
	// constructor
	public IAPTstore(Activity activity, String appId, String mode) {
		mAppId = appId;
		
		if (mPlugin != null) {
        	mPlugin.exit();
        }
		
		mPlugin = IapPlugin.getPlugin(activity, mode);
		
		try {
			// The "{}" default gives a first run an empty set; stored text that fails to parse
			// also falls back to empty.
			final String serialsJSON = Pati.getInstance().getSharedPreferences().getString("tstorepiapsn", "{}");
			_pendingSerials = new JSONObject(serialsJSON);
		} catch(JSONException e) {
			_pendingSerials = new JSONObject();
		}
	}
	
	public void destroy() {
		if (mPlugin != null) {
        	mPlugin.exit();
        	mPlugin = null;
        }
	}
	
	public void requestPayment(String productId, String onestoreTid){
		// destroy nulls mPlugin, so any payment requested after it throws.
		if (mPlugin == null) {
            throw new RuntimeException("IapPlugin not initialized");
        }
		
		ParamsBuilder paramBuilder = new ParamsBuilder();
		paramBuilder.put(ParamsBuilder.KEY_APPID, mAppId);
		paramBuilder.put(ParamsBuilder.KEY_PID, productId);
		paramBuilder.put(ParamsBuilder.KEY_TID, onestoreTid);
		
		try {
			// The id is stored before the request goes out, so it is kept even if the app stops
			// mid-payment; the division and int cast keep whole seconds, e.g. 12345678 ms becomes
			// 12345.
			_pendingSerials.put(onestoreTid, (int)(System.currentTimeMillis() / 1000L));
			// A failing put is ignored and the request is still sent.
			savePendingPurchaseSerials();
		} catch(JSONException e) {}
		
		Bundle bundle = mPlugin.sendPaymentRequest(paramBuilder.toString(), new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse response) {
				
				try {
					// A null or empty body reaches the catch below through the thrown exception
					// and is reported as "-999".
					if (response != null && response.getContentLength() > 0) {
						
						JSONObject json = new JSONObject(response.getContentToString());
						JSONObject result = json.getJSONObject("result");
						
						String code = result.getString("code");
						
						// 결제 성공
						if( code.equals("0000") ) {
							try {
								JSONObject _temp = new JSONObject();
								_temp.put("type", "txid");
								_temp.put("result", result);
							
								NativeSupport.NativePayment.validatePurchase(_temp, "tstore");
							} catch(JSONException e) {
								NativeSupport.NativePayment.callPurchaseResultFailure("-800", "invalid json in native interface.");
							}
						} else {
							NativeSupport.NativePayment.callPurchaseResultFailure(code, result.getString("message"));
						}
					} else {
						throw new RuntimeException("response data is null");
					}	
				} catch(Exception e) {
					// A parse error, a missing "result", "code" or "message" key, and the
					// empty-response case all end here with "-999" and the exception text.
					NativeSupport.NativePayment.callPurchaseResultFailure("-999", e.getMessage());
				}
			}
				
			
			@Override
			public void onError(String requestcd, String responsecd, String resMsg) { // 오류 발생!
				NativeSupport.NativePayment.callPurchaseResultFailure(responsecd, resMsg);
			}
		});

		// sendPaymentRequest returns at once and the callback above fires later; a null bundle
		// means the request never started.
		if (bundle == null) {
			NativeSupport.NativePayment.callPurchaseResultFailure("-999", "Request failed: request method returns null");
			return;
		}

		String ridFromResponse = bundle.getString("req.id");
		// With no request id the plugin refused the request, and its own code and message are
		// reported; the id stays in _pendingSerials on every failure path here.
		if (TextUtils.isEmpty(ridFromResponse)) {
			String responseCode = bundle.getString("req.rescode");
			String responseMessage = bundle.getString("req.resmsg");
			NativeSupport.NativePayment.callPurchaseResultFailure(responseCode, responseMessage);
		}
	}
	
	public void requestPendingPurchase() {
		if( _pendingSerials.length() <= 0 ) return;
		
		try {
			// Only the first key the iterator yields is validated; the rest wait until
			// removePendingPurchaseSerial calls this again.
			final String serial = String.valueOf(_pendingSerials.keys().next());
			final int time = _pendingSerials.getInt(serial);
			
			JSONObject _temp = new JSONObject();
			
			_temp.put("type", "tid");
			_temp.put("tid", serial);
			_temp.put("time", time);
			
			// Type "tid" with the stored time marks recovery of an earlier request, apart from the
			// "txid" validation sent after a live payment.
			NativeSupport.NativePayment.validatePurchase(_temp, "tstore");
		} catch(JSONException e) {
			Log.e("libpatisdk", "[PATI] error occurred while request IAPTStore pending purchase");
		}
	}
	
	public void removePendingPurchaseSerial(String serial) {
		_pendingSerials.remove(serial);
		// The removal is saved before the next validation starts, so storage no longer holds the
		// id even if that validation never returns; removing an unknown id still saves and starts
		// validation of the first remaining id.
		savePendingPurchaseSerials();
		
		requestPendingPurchase();
	}
	
	public void savePendingPurchaseSerials() {
		SharedPreferences.Editor editor = Pati.getInstance().getSharedPreferences().edit();
		editor.putString("tstorepiapsn", _pendingSerials.toString());
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * Collects request fields in a concurrent map and joins them as key=value pairs split by "&",
	 * with no encoding of keys or values.
	 */
	final public class ParamsBuilder {
		public static final String KEY_APPID	= "appid";
		public static final String KEY_PID		= "product_id";
		public static final String KEY_PNAME	= "product_name";
		public static final String KEY_BPINFO	= "bpinfo";
		public static final String KEY_TID		= "tid";
		
		private ConcurrentHashMap<String, String> mParams = null;
		
		/**
		 * Initializes ParamsBuilder class.
		 */
		public ParamsBuilder() {
			mParams = new ConcurrentHashMap<String, String>();
		}
		
		/**
		 * Stores a set of user parameters.
		 */
		public ParamsBuilder put(Map<String, String> params) {
			final Iterator<Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				final Entry<String, String> entry = iter.next();
				put(entry.getKey(), entry.getValue());
			}
			return this;
		}
		
		/**
		 * Stores a user parameter to be sent to T-store.
		 */
		public ParamsBuilder put(String key, String value) {
			// A null key or value is skipped, since ConcurrentHashMap accepts no nulls.
			if (key != null && value != null) {
				// Replace-or-put has the same result as a single put.
				if (mParams.containsKey(key)) {
					mParams.replace(key, value);
				} else {
					mParams.put(key, value);
				}
			}
			return this;
		}
		
		/**
		 * Removes a user's parameter which is already set.
		 */
		public ParamsBuilder remove(String key) {
			mParams.remove(key);
			return this;
		}
		
		/**
		 * Builds up parameters for request.
		 */
		public String build() {
			return toString();
		}
		
		/**
		 * 파라미터 전체를 문자열로 변환한다.
		 */
		public String toString() {
			final StringBuffer strParam = new StringBuffer();
			// ConcurrentHashMap iteration does not follow insertion order, so appid=A,
			// product_id=P and tid=T may join as "tid=T&appid=A&product_id=P".
			final Iterator<Entry<String, String>> iter = mParams.entrySet().iterator();
			while (iter.hasNext()) {
				final Entry<String, String> entry = iter.next();
				// "&" goes only between pairs, and an empty builder yields "".
				if (strParam.length() > 0) {
					strParam.append("&");
				}
				strParam.append(entry.getKey());
				strParam.append("=");
				strParam.append(entry.getValue());
			}
			return strParam.toString();
		}
	}
}
