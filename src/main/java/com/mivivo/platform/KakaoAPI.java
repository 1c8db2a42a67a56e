package com.mivivo.platform;

import android.app.Activity;
import android.util.Log;

import com.ixberel.api.Callback;
import com.ixberel.api.Pati;

import java.util.HashMap;

/**
 * PatiFriends' Kakao calls, handed to the SDK's Kakao wrapper that Pati.initKakao made
 * (Pati.getKakaoInstance()). Without it a story fails at once.
 */
public class KakaoAPI {
	private static final String TAG = "KakaoAPI";

	/** The SDK's wrapper already holds the game's activity, so it is not kept here. */
	public KakaoAPI(Activity activity) {
	}

	/** The outcome goes to the game through onKakaoPoststoryResult. type is not used. */
	public void postKakaoStory(String type, String text, String imageUrl) {
		com.ixberel.api.KakaoAPI kakao = Pati.getKakaoInstance();
		if (kakao == null) {
			onStoryResult(false);
			return;
		}
		kakao.postKakaoStory(imageUrl, text, new Callback.KakaoCallback() {
			@Override
			public void onKakaoCallbackSuccess(String jsonData) {
				onStoryResult(true);
			}

			@Override
			public void onKakaoCallbackFailure(String jsonData) {
				Log.w(TAG, "postKakaoStory failed: " + jsonData);
				onStoryResult(false);
			}
		});
	}

	/**
	 * Sends the invite as a link message of template type, to no chosen receiver; its arguments go
	 * under their own names. The game has no callback for it, so the outcome is only logged.
	 */
	public void sendInvite(String type, String text, String imageUrl, String imageName) {
		com.ixberel.api.KakaoAPI kakao = Pati.getKakaoInstance();
		if (kakao == null) {
			Log.w(TAG, "sendInvite: kakao is not initialized");
			return;
		}
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("text", text);
		args.put("imageUrl", imageUrl);
		args.put("imageName", imageName);
		kakao.sendLinkMessage("", type, args, new Callback.KakaoCallback() {
			@Override
			public void onKakaoCallbackSuccess(String jsonData) {
				Log.i(TAG, "sendInvite sent: " + jsonData);
			}

			@Override
			public void onKakaoCallbackFailure(String jsonData) {
				Log.w(TAG, "sendInvite failed: " + jsonData);
			}
		});
	}

	private void onStoryResult(boolean success) {
		PatiFriendsInterface ifc = PatiFriends.getInstance().getInterfaceObj();
		if (ifc != null) {
			ifc.onKakaoPoststoryResult(success);
		}
	}
}
