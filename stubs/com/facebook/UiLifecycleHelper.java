package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK's activity helper: makes a session active on create, and hands
 * activity results to the active session (the login screen's answer) and to the native dialog
 * call it tracks. The session keeps its own callbacks and token, so the other lifecycle steps
 * have nothing to do.
 */
public class UiLifecycleHelper {
	private final Activity _activity;
	private FacebookDialog.PendingCall _pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		_activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(_activity));
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		_pendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(_activity, requestCode, resultCode, data);
		}
		if (_pendingCall != null && _pendingCall.getRequestCode() == requestCode) {
			FacebookDialog.PendingCall call = _pendingCall;
			_pendingCall = null;
			if (dialogCallback != null) {
				FacebookDialog.handleResult(call, resultCode, data, dialogCallback);
			}
		}
	}
}
