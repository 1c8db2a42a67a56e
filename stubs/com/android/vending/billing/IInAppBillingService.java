/*
 * Purchases never complete here: ownership changes only through the static owned map and
 * consumePurchase, not through Play.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (AIDL IInAppBillingService, billing API 3).
 * Stub is a plain store where nothing is paid: it sells the SKUs in `skus` and owns only what a
 * test puts in `owned`. Under Robolectric a test hands a Stub to bindService with
 * shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(...); an unregistered
 * bind delivers a null binder, which asInterface turns into null as on a device without Play.
 */
public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

		static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

		/** SKUs on sale. */
		public static final Set<String> skus = new LinkedHashSet<String>();
		/** Owned purchases: INAPP_PURCHASE_DATA json -> signature. Empty: nothing is paid. */
		public static final Map<String, String> owned = new LinkedHashMap<String, String>();

		private final Context mContext;

		public Stub(Context context) {
			mContext = context;
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Unlike generated AIDL code, which wraps a remote binder in a proxy, this gives null for
		 * any binder that is not a local Stub.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Type "subs" is always refused here, while Play can accept it.
			return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle answer = new Bundle();
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (asked != null) {
				for (String sku : asked) {
					if (skus.contains(sku)) {
						// Only productId and a fixed type are given, without Play's price, title
						// or description, and the type argument is ignored.
						details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\"}");
					}
				}
			}
			answer.putInt("RESPONSE_CODE", OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			if (!skus.contains(sku)) {
				answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
				return answer;
			}
			for (String data : owned.keySet()) {
				if (sku.equals(field(data, "productId"))) {
					answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
					return answer;
				}
			}
			// The store's own purchase screen: nothing here completes it, so nothing gets paid.
			Intent intent = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
					.putExtra("packageName", packageName).putExtra("sku", sku)
					.putExtra("developerPayload", developerPayload);
			answer.putInt("RESPONSE_CODE", OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", OK);
			// Unlike Play, no INAPP_PURCHASE_ITEM_LIST or continuation token comes back.
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.keySet()));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(owned.values()));
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			Iterator<String> it = owned.keySet().iterator();
			while (it.hasNext()) {
				if (String.valueOf(field(it.next(), "purchaseToken")).equals(purchaseToken)) {
					it.remove();
					return OK;
				}
			}
			return ITEM_NOT_OWNED;
		}

		private static String field(String json, String name) {
			try {
				return new JSONObject(json).optString(name, null);
			} catch (JSONException e) {
				return null;
			}
		}
	}
}
