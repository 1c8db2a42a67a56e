package com.nhn.android.naverlogin.data;

/**
 * Stand-in for the Naver login SDK's error codes: the last error OAuthLogin recorded.
 */
public enum OAuthErrorCode {
	NONE("none", ""),
	CLIENT_USER_CANCEL("user_cancel", "no login was made"),
	INVALID_RESPONSE("invalid_response", "the token response could not be read"),
	SERVICE_UNAVAILABLE("service_unavailable", "Naver's login service can't be reached");

	private final String _code;
	private final String _desc;

	OAuthErrorCode(String code, String desc) {
		_code = code;
		_desc = desc;
	}

	public String getCode() {
		return _code;
	}

	public String getDesc() {
		return _desc;
	}
}
