package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph API error: the code and message of a failed request.
 */
public final class FacebookRequestError {
	private final int _errorCode;
	private final String _errorMessage;

	public FacebookRequestError(int errorCode, String errorMessage) {
		_errorCode = errorCode;
		_errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}
}
