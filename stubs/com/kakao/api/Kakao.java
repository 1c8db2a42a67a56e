package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.kakao.api.util.KakaoTextUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK (com.kakao.api.Kakao): keeps the token pair and hands each call to
 * Kakao's servers and apps, which are not here. Without a Server every call fails with
 * STATUS_UNKNOWN_ERROR (-500); a test may put its own Server in place.
 */
public class Kakao {
	public enum LogLevel { Debug, Info, Warn, Error }

	public interface KakaoTokenListener {
		void onSetTokens(String token, String refreshToken);
	}

	/** Where Kakao's calls go: api is the call's name, args its arguments. */
	public interface Server {
		void call(String api, Object[] args, KakaoResponseHandler handler);
	}

	public static Server server = null;

	private final String _clientId;
	private LogLevel _logLevel = LogLevel.Info;
	private KakaoTokenListener _tokenListener;
	private String _accessToken;
	private String _refreshToken;

	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
		_clientId = clientId;
	}

	public void setLogLevel(LogLevel level) {
		_logLevel = level;
	}

	public void setTokenListener(KakaoTokenListener listener) {
		_tokenListener = listener;
	}

	public void setTokens(String token, String refreshToken) {
		_accessToken = token;
		_refreshToken = refreshToken;
	}

	public boolean hasTokens() {
		return !KakaoTextUtils.isEmpty(_accessToken) && !KakaoTextUtils.isEmpty(_refreshToken);
	}

	/** A login that completes with access_token and refresh_token keeps them and tells the listener. */
	public void login(Activity activity, final KakaoResponseHandler handler) {
		call("login", new KakaoResponseHandler(activity) {
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				if (result != null && result.has("access_token") && result.has("refresh_token")) {
					changeTokens(result.optString("access_token"), result.optString("refresh_token"));
				}
				handler.onComplete(httpStatus, kakaoStatus, result);
			}

			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				handler.onError(httpStatus, kakaoStatus, result);
			}
		}, activity, _clientId);
	}

	/** Renews the access token; without a refresh token, or a handler to tell, nothing is asked. */
	public void authorize(KakaoResponseHandler handler) {
		if (handler != null && !KakaoTextUtils.isEmpty(_refreshToken)) {
			call("authorize", handler, _refreshToken);
		}
	}

	/** The stand-in's login opens no activity, so no result belongs to it. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
	}

	public void localUser(KakaoResponseHandler handler) {
		call("localUser", handler, _accessToken);
	}

	public void friends(KakaoResponseHandler handler) {
		call("friends", handler, _accessToken);
	}

	public void logout(KakaoResponseHandler handler) {
		call("logout", clearingTokens(handler), _accessToken);
	}

	public void unregister(KakaoResponseHandler handler) {
		call("unregister", clearingTokens(handler), _accessToken);
	}

	public void sendLinkMessage(Context context, KakaoResponseHandler handler, String receiverUUID, String templateID, HashMap<String, Object> templateArgs) {
		call("sendLinkMessage", handler, receiverUUID, templateID, templateArgs);
	}

	public void startPostStoryActivity(KakaoResponseHandler handler, Activity activity, Class<?> receiver, Bitmap image, String text) {
		call("postStory", handler, activity, receiver, image, text);
	}

	private void call(String api, KakaoResponseHandler handler, Object... args) {
		if (_logLevel.compareTo(LogLevel.Info) <= 0) {
			Log.i("Kakao", api);
		}
		if (server != null) {
			server.call(api, args, handler);
		} else {
			handler.deliver(0, -500, null);
		}
	}

	private KakaoResponseHandler clearingTokens(final KakaoResponseHandler handler) {
		return new KakaoResponseHandler(null) {
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				changeTokens(null, null);
				handler.onComplete(httpStatus, kakaoStatus, result);
			}

			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				handler.onError(httpStatus, kakaoStatus, result);
			}
		};
	}

	private void changeTokens(String token, String refreshToken) {
		setTokens(token, refreshToken);
		if (_tokenListener != null) {
			_tokenListener.onSetTokens(token, refreshToken);
		}
	}
}
