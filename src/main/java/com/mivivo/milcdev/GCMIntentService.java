package com.mivivo.milcdev;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.mivivo.platform.AlarmReceiver;
import com.mivivo.platform.PatiFriends;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives GCM callbacks from the base class. Registration ids and message extras are passed on to
 * PatiFriends and AlarmReceiver.
 */
public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	
	public GCMIntentService() {
		// MilcActivity passes the same SENDER_ID to initSDK, so both registrations use one sender.
		super(SENDER_ID);
	}
	
	/**
	 * Method invoked if the device has been successfully registered in the
	 * cloud.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(TAG, "Device registered: regId = " + regId);
		
		PatiFriends friends = PatiFriends.getInstance();
		// PatiFriends is null when no instance exists yet. In that case the new id is only logged.
		if( friends != null ){
			friends.onGCMRegistered(regId);
		}
	}

	/**
	 * Method invoked if the device has been unregistered.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID.
	 */
	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered");
	}


	/**
	 * Method invoked when a message is received.
	 * 
	 * @param context
	 *            application's context.
	 * @param intent
	 *            intent containing the message extras.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		final String regId = GCMRegistrar.getRegistrationId(this.getApplicationContext());
		// Messages that arrive while the registrar holds no registration id are dropped.
		if (regId == null || regId.equals("")) {
			return;
		}

		Bundle extras = intent.getExtras();
		if( extras == null ){
			return;
		}
		
 		JSONObject jsonObj = new JSONObject();
 		// Only String extras are copied, because getString returns null for other types. A key
 		// whose put fails is skipped.
 		for (String key : extras.keySet()) {
 		    final String value = extras.getString(key);
 		    if (value != null) {
 		      	try {
					jsonObj.put(key, value);
				} catch (JSONException e) {
				}
 		    }
 		}
 		
 		// The extras reach AlarmReceiver as one JSON string. AlarmFromServer is set to true to
 		// mark a server push.
 		Intent intentLocal = new Intent(this.getApplicationContext(), AlarmReceiver.class);
 		intentLocal.putExtra("com.mivivo.platform.AlarmContents", jsonObj.toString());
 		intentLocal.putExtra("com.mivivo.platform.AlarmFromServer", true);
 		sendBroadcast(intentLocal);
	}

	/**
	 * Method invoked when the device notifies that deleted messages were
	 * received by the server.
	 * 
	 * @param context
	 *            application's context.
	 * @param total
	 *            number of deleted messages.
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	/**
	 * Method invoked when an error occurred.
	 * 
	 * @param context
	 *            application's context.
	 * @param errorId
	 *            error identifier.
	 */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	/**
	 * Method invoked when the registration process fails due an
	 * {@code SERVICE_NOT_AVAILABLE} error.
	 * 
	 * @param context
	 *            application's context.
	 * @param errorId
	 *            error identifier.
	 * @return whether the system should try to register again, as decided
	 *         by the base implementation.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Whether to retry is left to the base class.
		return super.onRecoverableError(context, errorId);
	}
}
