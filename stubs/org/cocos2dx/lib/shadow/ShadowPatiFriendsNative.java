/*
 * Under Robolectric, each PatiFriendsNative callback only appends its name and arguments to
 * received; for example, a purchase answered with txid TXREQ1 becomes "onPurchaseItemResult[true,
 * TXREQ1]". ShadowNativeSupport.reset() empties the list.
 */
package org.cocos2dx.lib.shadow;

import com.mivivo.milcdev.PatiFriendsNative;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's C++ side (libgame) behind PatiFriendsNative's native methods: the engine
 * is not rebuilt, so each result handed to the game is recorded here, in order, as the callback's
 * name followed by its arguments, e.g. "onSendSMSResult[true]".
 */
@Implements(PatiFriendsNative.class)
public class ShadowPatiFriendsNative {

	public static final List<String> received = new CopyOnWriteArrayList<String>();

	private static void record(String method, Object... args) {
		received.add(method + Arrays.asList(args));
	}

	@Implementation
	protected static void nativeOnSelectPhotoResult(boolean success) {
		record("onSelectPhotoResult", success);
	}

	@Implementation
	protected static void nativeOnPurchaseItemResult(boolean success, String transactionId) {
		record("onPurchaseItemResult", success, transactionId);
	}

	@Implementation
	protected static void nativeOnPurchaseItemResultGoogleApple(boolean success, String data, String signature) {
		record("onPurchaseItemResultGoogleApple", success, data, signature);
	}

	@Implementation
	protected static void nativeOnSendSMSResult(boolean success) {
		record("onSendSMSResult", success);
	}

	@Implementation
	protected static void nativeOnSendMMSResult(boolean success) {
		record("onSendMMSResult", success);
	}

	@Implementation
	protected static void nativeOnKakaoPoststoryResult(boolean success) {
		record("onKakaoPoststoryResult", success);
	}

	@Implementation
	protected static void nativeOnRevGeoCodingResult(int requestId, String locality) {
		record("onRevGeoCodingResult", requestId, locality);
	}

	@Implementation
	protected static void nativeOnGCMRegistered(String gcmId) {
		record("onGCMRegistered", gcmId);
	}

	@Implementation
	protected static void nativeOnRemoteNotificationReceived(String body) {
		record("onRemoteNotificationReceived", body);
	}
}
