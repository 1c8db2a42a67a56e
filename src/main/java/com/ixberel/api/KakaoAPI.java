/*
 * Adapts the Kakao SDK to a JSON-string callback interface. Each operation is posted to the UI
 * thread of the activity Pati holds, and each result is turned into JSON text for a
 * Callback.KakaoCallback. A token listener mirrors the access and refresh tokens into
 * NativeSupport.NativeSharedPreferences, and the constructor feeds them back into the SDK, which
 * lets login skip the Kakao screen when tokens are stored. The manual login path keeps its
 * response handler in _loginHandler, which onActivityResult and onResume reuse. Errors go through
 * CallFailure, which forwards the SDK's JSON or builds a status and message object.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.util.KakaoTextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KakaoAPI {
	/**
	 * Created in the constructor, and every operation here goes through it.
	 */
	protected Kakao _kakao = null;
	/**
	 * Cast to Activity for login, activity results and story posting, so it must be an Activity.
	 */
	private Context _context = null;
	/**
	 * Null until the manual login path runs; onActivityResult drops results until then.
	 */
	private KakaoResponseHandler _loginHandler = null;

	public KakaoAPI(Context context, String clientId, String clientSecret) {
		_context = context;
		_kakao = new Kakao(Pati.getInstance().getContext(), clientId, clientSecret, "kakao" + clientId + "://exec");
		_kakao.setLogLevel( Kakao.LogLevel.Warn );
		_kakao.setTokenListener(new Kakao.KakaoTokenListener() {
			@Override
			public void onSetTokens(String token, String refreshToken) {
				// If either token is empty, both keys are removed, so this listener never stores
				// half a pair.
				if( KakaoTextUtils.isEmpty(token) || KakaoTextUtils.isEmpty(refreshToken) ) {
					NativeSupport.NativeSharedPreferences.remove("KakaoAccessToken");
					NativeSupport.NativeSharedPreferences.remove("KakaoRefreshToken");
				} else {
					NativeSupport.NativeSharedPreferences.set("KakaoAccessToken", token);
					NativeSupport.NativeSharedPreferences.set("KakaoRefreshToken", refreshToken);
				}
				// Preferences are saved in both branches.
				NativeSupport.NativeSharedPreferences.save();
			}
		});

		// Both values are null when nothing was stored, and the SDK then starts with null tokens.
		String token = NativeSupport.NativeSharedPreferences.get("KakaoAccessToken", null);
		String refreshToken = NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken", null);
		_kakao.setTokens(token, refreshToken);
	}

	/**
	 * Forwards the SDK's result JSON when present; otherwise builds {"status","message"}, e.g.
	 * kakaoStatus -13 gives message "STATUS_UNREGISTERED_USER".
	 */
	private void CallFailure(final com.ixberel.api.Callback.KakaoCallback callback, int httpStatus, int kakaoStatus, JSONObject result) {
		if (result != null ) {
			callback.onKakaoCallbackFailure(result.toString());
		} else {
			try {
				JSONObject root = new JSONObject();
				root.put("status", kakaoStatus);
				root.put("message", KakaoStatusToMessage(kakaoStatus));
				
				callback.onKakaoCallbackFailure(root.toString());
			} catch (JSONException e) {
				// Constant fallback JSON in case building the object throws.
				callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
			}
		}
	}

	public void login(final com.ixberel.api.Callback.KakaoCallback callback) {
		login(false, callback);
	}

	public void login(final boolean forceLogin, final com.ixberel.api.Callback.KakaoCallback callback) {
		// With stored tokens and no force, fetching the user checks them; on failure it retries
		// with forceLogin true, which skips this branch, so the retry happens at most once.
		if( !forceLogin && _kakao.hasTokens() ) {	/* auto login via localUser */
			localUser(new com.ixberel.api.Callback.KakaoCallback(){
				@Override
				public void onKakaoCallbackSuccess(String jsonData) {
					try {
						JSONObject userInfo = new JSONObject(jsonData);
						// user_id is rewritten as its decimal string; a missing or non-numeric id
						// throws and reports -500.
						userInfo.put("user_id", String.valueOf(userInfo.getLong("user_id")));
						JSONObject root = new JSONObject();
						// Tokens are read back from the preferences the token listener wrote.
						root.put("accesstoken", NativeSupport.NativeSharedPreferences.get("KakaoAccessToken", ""));
						root.put("refreshtoken", NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken", ""));
						root.put("userinfo", userInfo);
						callback.onKakaoCallbackSuccess(root.toString());
					} catch(JSONException e) {
						callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
					}
				}
				@Override
				public void onKakaoCallbackFailure(String jsonData) {
					Log.d("libpatisdk", "Failed to kakao auto login. trying kakao manual login..");
					login(true, callback);
				}
			});
			return;
		}
		
		((Activity) _context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Kept in the field so onActivityResult and onResume can pass the same handler
				// back to the SDK.
				_loginHandler = new KakaoResponseHandler(_context) {
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						// After login completes, the profile is fetched through the instance Pati
						// returns before success is reported; the login result itself is not
						// passed on.
						Pati.getKakaoInstance().localUser(new com.ixberel.api.Callback.KakaoCallback(){
							@Override
							public void onKakaoCallbackSuccess(String jsonData) {
								try {
									JSONObject root = new JSONObject();
									root.put("accesstoken", NativeSupport.NativeSharedPreferences.get("KakaoAccessToken", ""));
									root.put("refreshtoken", NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken", ""));
									// userinfo goes out as Kakao returned it, without the user_id
									// string conversion of the auto-login path.
									root.put("userinfo", new JSONObject(jsonData));
									callback.onKakaoCallbackSuccess(root.toString());
								} catch (JSONException e) {
									callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
								}
							}

							@Override
							public void onKakaoCallbackFailure(String jsonData) {
								callback.onKakaoCallbackFailure(jsonData);
							}
						});
					}

					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				};
				_kakao.login((Activity)_context, _loginHandler);
			}
		});
	}

	public void localUser(final com.ixberel.api.Callback.KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Success passes the result JSON unchanged; failure goes through CallFailure.
				_kakao.localUser(new KakaoResponseHandler(_context) {
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}

					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	public void logout(final com.ixberel.api.Callback.KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Logout, unregister and friends share one pattern: result JSON as success text,
				// and on error a log of both statuses, then CallFailure.
				_kakao.logout(new KakaoResponseHandler(_context) {
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}

					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						Log.d("libpatisdk", "[PATI] kakao failed, http(" + String.valueOf(httpStatus) + ") kakao(" + String.valueOf(kakaoStatus) + ")");
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	public void unregister(final com.ixberel.api.Callback.KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_kakao.unregister(new KakaoResponseHandler(_context) {
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}

					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						Log.d("libpatisdk", "[PATI] kakao failed, http(" + String.valueOf(httpStatus) + ") kakao(" + String.valueOf(kakaoStatus) + ")");
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	public void getFriends(final com.ixberel.api.Callback.KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_kakao.friends(new KakaoResponseHandler(_context){
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}

					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						Log.d("libpatisdk", "[PATI] kakao failed, http(" + String.valueOf(httpStatus) + ") kakao(" + String.valueOf(kakaoStatus) + ")");
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	public void sendLinkMessage(final String receiverUUID, final String templateID, final HashMap<String, Object> templateArgs, final com.ixberel.api.Callback.KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Receiver, template id and template arguments go to the SDK unchanged.
				_kakao.sendLinkMessage(_context, new KakaoResponseHandler(_context){
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}

					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
				}, receiverUUID, templateID, templateArgs );
			}
		});
	}

	public void postKakaoStory(final String imagePath, final String text, final com.ixberel.api.Callback.KakaoCallback callback) {
		// The story activity class name comes from the "com.ixberel.api.KakaoStoryActivity"
		// manifest metadata, which only a lookup with GET_META_DATA holds.
		try {
			String kakaostoryactivity = Utility.getApplicationMetaData(_context, "com.ixberel.api.KakaoStoryActivity");
			if (kakaostoryactivity == null)
				throw new ClassNotFoundException("no com.ixberel.api.KakaoStoryActivity metadata");
			// A missing or unknown class name fails at once with -999, before anything is posted to
			// the UI thread.
			final Class<?> storyActivityClass = Class.forName(kakaostoryactivity);	/* return the Class object associated with the class or interface with the given string name. */

			((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The image is decoded from imagePath only when this runs on the UI thread,
					// and success reports "{}" instead of the SDK's result.
					_kakao.startPostStoryActivity(new KakaoResponseHandler(_context) {
						@Override
						protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
							callback.onKakaoCallbackSuccess("{}");
						}

						@Override
						protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
							Log.d("libpatisdk", "[PATI] kakao failed, http(" + String.valueOf(httpStatus) + ") kakao(" + String.valueOf(kakaoStatus) + ")");
							CallFailure(callback, httpStatus, kakaoStatus, result);
						}
					}, (Activity)_context, storyActivityClass, BitmapFactory.decodeFile(imagePath), text);
				}
			});

		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			Utility.printStackTrace(e);
			// Only class lookup and missing-metadata failures are caught here; errors inside the
			// posted Runnable occur later on the UI thread.
			callback.onKakaoCallbackFailure("{ \"errorCode\":-999, \"errorMsg\":\"kakaostory activity not found\", \"otherInfos\":{} }");
		}
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Results that arrive before any manual login set the handler are dropped with a
				// log.
				if (_loginHandler == null) {
					Log.d("libpatisdk", "[PATI] kakao loginhandler not settled.");
					return;
				}
				_kakao.onActivityResult(requestCode, resultCode, data, (Activity)_context, _loginHandler);
			}
		});
	}

	public void onResume() {
		// Without tokens, authorize is called with the saved login handler, which is still null if
		// the manual login path has not run.
		if (!_kakao.hasTokens()) {
			Log.d("libpatisdk", "onResume: kakao authorize");
			_kakao.authorize(_loginHandler);
		}
	}

	/**
	 * Names a Kakao status for the failure JSON built by CallFailure, e.g. -9798 gives
	 * "STATUS_UNDER_MAINTENANCE"; codes not listed give "UNKNOWN_KAKAO_STATUS".
	 */
	private String KakaoStatusToMessage(int kakaostatus) {
		switch (kakaostatus)
		{	
			case	0:		return "STATUS_SUCCESS";
			case	10:		return "STATUS_SUCCESS_NOT_VERIFIED";
			case	-9798:	return "STATUS_UNDER_MAINTENANCE";
			case	-500:	return "STATUS_UNKNOWN_ERROR";
			case	-451:	return "STATUS_LOWER_AGE_LIMIT";
			case	-450:	return "STATUS_NOT_AUTHORIZED_AGE";
			case	-400:	return "STATUS_INVALID_GRANT";
			case	-100:	return "STATUS_INSUFFICIENT_PERMISSION";
			case	-31:	return "STATUS_EXCEED_INVITE_LIMIT";
			case	-20:	return "STATUS_EXCEED_POST_LIMIT";
			case	-17:	return "STATUS_INVITE_MESSAGE_BLOCKED";
			case	-16:	return "STATUS_MESSAGE_BLOCK_USER";
			case	-14:	return "STATUS_UNSUPPORTED_DEVICE";
			case	-13:	return "STATUS_UNREGISTERED_USER";
			case	-12:	return "STATUS_INVALID_REQUEST";
			case	-11:	return "STATUS_DEACTIVATED_USER";
			case	-10:	return "STATUS_NOT_FOUNT";
		}
		
		return "UNKNOWN_KAKAO_STATUS";
	}
}
