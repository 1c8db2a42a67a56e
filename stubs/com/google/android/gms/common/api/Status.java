package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' call status: code 0 is success.
 */
public final class Status implements Result {
	private final int _statusCode;

	public Status(int statusCode) {
		_statusCode = statusCode;
	}

	public boolean isSuccess() {
		return _statusCode == 0;
	}
}
