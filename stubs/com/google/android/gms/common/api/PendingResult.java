package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' pending result: its callback gets the result on the main
 * thread.
 */
public class PendingResult<R extends Result> {
	private final R _result;

	public PendingResult(R result) {
		_result = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(_result);
			}
		});
	}
}
