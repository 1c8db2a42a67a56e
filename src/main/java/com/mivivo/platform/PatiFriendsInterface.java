/*
 * Nine result callbacks, each with a success flag, a string payload or both. PatiFriendsNative
 * implements it by forwarding every call to native code.
 */
package com.mivivo.platform;

/**
 * Results that PatiFriends and PurchaseGoogle hand back to the game.
 */
public interface PatiFriendsInterface {

	public void onSelectPhotoResult(boolean success);

	public void onPurchaseItemResult(boolean success, String transactionId);

	public void onPurchaseItemResultGoogleApple(boolean success, String data, String signature);

	public void onSendSMSResult(boolean success);

	public void onSendMMSResult(boolean success);

	/**
	 * KakaoAPI reports false here at once when the SDK's Kakao wrapper does not exist.
	 */
	public void onKakaoPoststoryResult(boolean success);

	public void onRevGeoCodingResult(int requestId, String locality);

	public void onGCMRegistered(String gcmId);

	public void onRemoteNotificationReceived(String body);
}
