package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Naver login SDK (OAuthLogin): keeps the tokens in the app's preferences and
 * hands logins and API calls to Naver's service, which is not here. Without a Server a login
 * fails and an API call gets no body; a test may put its own Server in place.
 */
public class OAuthLogin {

	/** Naver's login screen and APIs. */
	public interface Server {
		/** The token response of a login made on activity (access_token, refresh_token, token_type, expires_in), or null when none was made. */
		String login(Activity activity);

		/** The body url answers to a call made with accessToken, or null when it can't be reached. */
		String request(String accessToken, String url);
	}

	public static Server server = null;

	private static final String DELETE_TOKEN_URL = "https://nid.naver.com/oauth2.0/token?grant_type=delete";
	private static OAuthLogin _instance;

	private SharedPreferences _tokens;
	private OAuthErrorCode _lastError = OAuthErrorCode.NONE;

	public static synchronized OAuthLogin getInstance() {
		if (_instance == null) _instance = new OAuthLogin();
		return _instance;
	}

	public void init(Context context, String clientId, String clientSecret, String clientName, String callbackIntent) {
		_tokens = context.getSharedPreferences("naverlogin." + clientId, Context.MODE_PRIVATE);
	}

	public OAuthLoginState getState(Context context) {
		if (_tokens == null) return OAuthLoginState.NEED_INIT;
		if (getAccessToken(context) != null) return OAuthLoginState.OK;
		if (getRefreshToken(context) != null) return OAuthLoginState.NEED_REFRESH_TOKEN;
		return OAuthLoginState.NEED_LOGIN;
	}

	public String getAccessToken(Context context) {
		return _tokens.getString("access_token", null);
	}

	public String getRefreshToken(Context context) {
		return _tokens.getString("refresh_token", null);
	}

	/** Seconds since the epoch. */
	public long getExpiresAt(Context context) {
		return _tokens.getLong("expires_at", 0);
	}

	public String getTokenType(Context context) {
		return _tokens.getString("token_type", null);
	}

	public OAuthErrorCode getLastErrorCode(Context context) {
		return _lastError;
	}

	public String getLastErrorDesc(Context context) {
		return _lastError.getDesc();
	}

	/** Shows Naver's login screen; the handler learns on the main thread whether tokens came back. */
	public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
		final boolean success = keepTokens(server == null ? null : server.login(activity));
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.run(success);
			}
		});
	}

	/** No token endpoint can be reached here: the error is recorded and no new token comes back. */
	public String refreshAccessToken(Context context) {
		_lastError = OAuthErrorCode.SERVICE_UNAVAILABLE;
		return null;
	}

	public String requestApi(Context context, String accessToken, String url) {
		if (server == null) {
			_lastError = OAuthErrorCode.SERVICE_UNAVAILABLE;
			return null;
		}
		return server.request(accessToken, url);
	}

	/** Forgets the tokens on this device only. */
	public void logout(Context context) {
		_tokens.edit().clear().commit();
	}

	/** Forgets the tokens and asks Naver to delete them; false when that can't be asked. */
	public boolean logoutAndDeleteToken(Context context) {
		String token = getAccessToken(context);
		logout(context);
		if (requestApi(context, token, DELETE_TOKEN_URL) == null) {
			_lastError = OAuthErrorCode.SERVICE_UNAVAILABLE;
			return false;
		}
		return true;
	}

	private boolean keepTokens(String response) {
		if (response == null) {
			_lastError = server == null ? OAuthErrorCode.SERVICE_UNAVAILABLE : OAuthErrorCode.CLIENT_USER_CANCEL;
			return false;
		}
		try {
			JSONObject json = new JSONObject(response);
			_tokens.edit()
					.putString("access_token", json.getString("access_token"))
					.putString("refresh_token", json.getString("refresh_token"))
					.putString("token_type", json.optString("token_type", "bearer"))
					.putLong("expires_at", System.currentTimeMillis() / 1000 + json.optLong("expires_in"))
					.commit();
			_lastError = OAuthErrorCode.NONE;
			return true;
		} catch (JSONException e) {
			_lastError = OAuthErrorCode.INVALID_RESPONSE;
			return false;
		}
	}
}
