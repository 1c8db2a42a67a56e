package com.kakao.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK's response handler: answers of Kakao calls reach it on the main
 * thread, a status of 0 or more as onComplete, a negative one as onError.
 */
public abstract class KakaoResponseHandler extends Handler {

	public KakaoResponseHandler(Context context) {
		super(Looper.getMainLooper());
	}

	protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);

	/** Hands one answer to the main thread. */
	public final void deliver(final int httpStatus, final int kakaoStatus, final JSONObject result) {
		post(new Runnable() {
			@Override
			public void run() {
				if (kakaoStatus >= 0) {
					onComplete(httpStatus, kakaoStatus, result);
				} else {
					onError(httpStatus, kakaoStatus, result);
				}
			}
		});
	}
}
