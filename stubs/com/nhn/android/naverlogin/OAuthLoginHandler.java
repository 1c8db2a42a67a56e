package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Naver login SDK's handler: told on the main thread whether a login succeeded.
 */
public abstract class OAuthLoginHandler extends Handler {

	public OAuthLoginHandler() {
		super(Looper.getMainLooper());
	}

	public abstract void run(boolean success);
}
