/*
 * Pairs an error code with an optional PendingIntent; startResolutionForResult launches that
 * intent only when one is present.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' connection result: an error code and, maybe, the screen
 * that resolves it.
 */
public class ConnectionResult {
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int RESOLUTION_REQUIRED = 6;

	private final int _errorCode;
	private final PendingIntent _resolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		_errorCode = errorCode;
		_resolution = resolution;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public boolean hasResolution() {
		return _resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(_resolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}
}
