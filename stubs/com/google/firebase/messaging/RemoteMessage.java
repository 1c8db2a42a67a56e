package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage (Firebase is not rebuilt): a message's data payload, taken
 * from the String extras of the intent it came in.
 */
public class RemoteMessage {

	private final Map<String, String> mData = new HashMap<String, String>();

	public RemoteMessage(Bundle bundle) {
		for (String key : bundle.keySet()) {
			String value = bundle.getString(key);
			if (value != null) {
				mData.put(key, value);
			}
		}
	}

	public Map<String, String> getData() {
		return mData;
	}
}
