/*
 * Implements PatiFriendsInterface by passing each callback's arguments unchanged to a matching
 * static native method, so every result lands in the game's native code. The Java side keeps no
 * state and makes no checks, so null strings go through as they are.
 */
package com.mivivo.milcdev;

import com.mivivo.platform.PatiFriendsInterface;

/**
 * Hands each PatiFriends result to the game's native side.
 */
public class PatiFriendsNative implements PatiFriendsInterface {

	/**
	 * These need the native library that defines them loaded before any callback fires, or the
	 * call throws UnsatisfiedLinkError.
	 */
	private static native void nativeOnSelectPhotoResult(boolean success);
	private static native void nativeOnPurchaseItemResult(boolean success, String transactionId);
	/**
	 * The store's purchase data and its signature stay two separate strings all the way to native
	 * code.
	 */
	private static native void nativeOnPurchaseItemResultGoogleApple(boolean success, String data, String signature);
	private static native void nativeOnSendSMSResult(boolean success);
	private static native void nativeOnSendMMSResult(boolean success);
	private static native void nativeOnKakaoPoststoryResult(boolean success);
	/**
	 * requestId is passed on as given, so native code can pair each locality with the request that
	 * asked for it.
	 */
	private static native void nativeOnRevGeoCodingResult(int requestId, String locality);
	private static native void nativeOnGCMRegistered(String gcmId);
	private static native void nativeOnRemoteNotificationReceived(String body);

	@Override
	public void onSelectPhotoResult(boolean success) {
		nativeOnSelectPhotoResult(success);
	}

	@Override
	public void onPurchaseItemResult(boolean success, String transactionId) {
		nativeOnPurchaseItemResult(success, transactionId);
	}

	@Override
	public void onPurchaseItemResultGoogleApple(boolean success, String data, String signature) {
		nativeOnPurchaseItemResultGoogleApple(success, data, signature);
	}

	@Override
	public void onSendSMSResult(boolean success) {
		nativeOnSendSMSResult(success);
	}

	@Override
	public void onSendMMSResult(boolean success) {
		nativeOnSendMMSResult(success);
	}

	@Override
	public void onKakaoPoststoryResult(boolean success) {
		nativeOnKakaoPoststoryResult(success);
	}

	@Override
	public void onRevGeoCodingResult(int requestId, String locality) {
		nativeOnRevGeoCodingResult(requestId, locality);
	}

	@Override
	public void onGCMRegistered(String gcmId) {
		nativeOnGCMRegistered(gcmId);
	}

	@Override
	public void onRemoteNotificationReceived(String body) {
		nativeOnRemoteNotificationReceived(body);
	}
}
