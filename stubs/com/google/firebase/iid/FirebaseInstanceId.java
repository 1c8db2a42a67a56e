package com.google.firebase.iid;

/**
 * Stand-in for Firebase's FirebaseInstanceId (Firebase is not rebuilt): holds the push token that
 * the messaging service was last issued; null until one has been issued.
 */
public class FirebaseInstanceId {

	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

	private volatile String mToken;

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	public String getToken() {
		return mToken;
	}

	/** Called by FirebaseMessagingService when FCM issues a token. */
	public void setToken(String token) {
		mToken = token;
	}
}
