package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' auth failure that a screen shown to the user can mend.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent _intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		_intent = intent;
	}

	public Intent getIntent() {
		return _intent == null ? null : new Intent(_intent);
	}
}
