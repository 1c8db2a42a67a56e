package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Stand-in for the Facebook SDK's native share dialog: the share is handed to the Facebook app
 * (ACTION_SHARE in package FACEBOOK_APP, the share fields as extras) for result. The app's answer
 * carries EXTRA_COMPLETION_GESTURE ("post" or "cancel") and EXTRA_POST_ID, or EXTRA_ERROR; a
 * canceled result is a "cancel".
 */
public class FacebookDialog {
	public static final String FACEBOOK_APP = "com.facebook.katana";
	public static final String ACTION_SHARE = "com.facebook.SHARE";
	public static final String EXTRA_COMPLETION_GESTURE = "completionGesture";
	public static final String EXTRA_POST_ID = "postId";
	public static final String EXTRA_ERROR = "error";
	private static final int REQUEST_CODE = 0xfacf;

	public enum ShareDialogFeature { SHARE_DIALOG }

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);
		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private final int _requestCode;

		PendingCall(int requestCode) {
			_requestCode = requestCode;
		}

		public int getRequestCode() {
			return _requestCode;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity _activity;
		private final Bundle _share = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			_activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			_share.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			_share.putString("caption", caption);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			_share.putString("description", description);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			_share.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			_share.putString("picture", picture);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(_activity, _share);
		}
	}

	private final Activity _activity;
	private final Bundle _share;

	private FacebookDialog(Activity activity, Bundle share) {
		_activity = activity;
		_share = share;
	}

	/** The share dialog needs the Facebook app installed. */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			// Only whether the Facebook app is installed is checked; the SDK's own check also asks
			// whether the installed version supports the requested features, which are ignored
			// here.
			context.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public PendingCall present() {
		Intent share = new Intent(ACTION_SHARE).setPackage(FACEBOOK_APP).putExtras(_share);
		_activity.startActivityForResult(share, REQUEST_CODE);
		// Every call gets the same fixed request code, where the SDK's pending call also carries
		// its own call id.
		return new PendingCall(REQUEST_CODE);
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result.getString(EXTRA_COMPLETION_GESTURE);
	}

	public static String getNativeDialogPostId(Bundle result) {
		return result.getString(EXTRA_POST_ID);
	}

	/** The Facebook app's answer to call, told to callback. */
	public static void handleResult(PendingCall call, int resultCode, Intent data, Callback callback) {
		Bundle result = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
		if (result.containsKey(EXTRA_ERROR)) {
			callback.onError(call, new FacebookException(result.getString(EXTRA_ERROR)), result);
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			result.putString(EXTRA_COMPLETION_GESTURE, "cancel");
		}
		callback.onComplete(call, result);
	}
}
