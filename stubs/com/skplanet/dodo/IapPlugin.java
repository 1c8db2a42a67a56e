package com.skplanet.dodo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the T-store (ONE store) IAP plugin: a store where nothing is paid. A payment request
 * ("appid=..&product_id=..&tid=..") is answered on the main looper: with result code "0000" and a
 * txid only for a product id a test put in `paid`, else the buyer leaves without paying (onError).
 */
public class IapPlugin {
	public static final Set<String> paid = new CopyOnWriteArraySet<String>();

	public interface RequestCallback {
		void onResponse(IapResponse response);
		void onError(String requestcd, String responsecd, String resMsg);
	}

	private static int sRequests;

	private final Activity mActivity;
	private final String mMode;
	private boolean mClosed;

	private IapPlugin(Activity activity, String mode) {
		mActivity = activity;
		mMode = mode;
	}

	public static IapPlugin getPlugin(Activity activity, String mode) {
		return new IapPlugin(activity, mode);
	}

	public void exit() {
		mClosed = true;
	}

	/** Returns null once exited; an empty "req.id" with "req.rescode"/"req.resmsg" for a request without appid or product_id. */
	public Bundle sendPaymentRequest(String params, final RequestCallback callback) {
		if (mClosed || mActivity == null) {
			return null;
		}
		final Map<String, String> p = new HashMap<String, String>();
		for (String pair : params.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				p.put(kv[0], kv[1]);
			}
		}
		Bundle bundle = new Bundle();
		if (p.get("appid") == null || p.get("product_id") == null) {
			bundle.putString("req.id", "");
			bundle.putString("req.rescode", "-1");
			bundle.putString("req.resmsg", "appid and product_id are required (" + mMode + ")");
			return bundle;
		}
		final String requestId = "REQ" + (++sRequests);
		bundle.putString("req.id", requestId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!paid.contains(p.get("product_id"))) {
					callback.onError(requestId, "-2", "payment not completed");
					return;
				}
				try {
					JSONObject result = new JSONObject().put("code", "0000").put("message", "success")
							.put("product_id", p.get("product_id")).put("tid", p.get("tid")).put("txid", "TX" + requestId);
					callback.onResponse(new IapResponse(new JSONObject().put("result", result).toString()));
				} catch (JSONException e) {
					callback.onError(requestId, "-3", e.getMessage());
				}
			}
		});
		return bundle;
	}
}
