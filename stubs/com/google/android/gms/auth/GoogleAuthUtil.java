package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' OAuth token calls: Google's account service is not on this
 * device, so both fail.
 */
public class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		throw new GoogleAuthException("Google account service is not available");
	}

	public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
		throw new GoogleAuthException("Google account service is not available");
	}
}
