package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's session. Logging in is left to Facebook's login screen, which
 * is not here: opening a session starts it for result (ACTION_LOGIN with EXTRA_PERMISSIONS) and
 * whatever answers that result through onActivityResult opens or fails the session; a result
 * with EXTRA_ACCESS_TOKEN opens it. The token of an open session is kept in the app's
 * preferences, so a later session opens from it without the login screen, until
 * closeAndClearTokenInformation.
 */
public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity _activity;
		private List<String> _permissions = new ArrayList<String>();
		private StatusCallback _callback;

		public OpenRequest(Activity activity) {
			_activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			_permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			_callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final Activity _activity;
		private final List<String> _permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			_activity = activity;
			_permissions = Arrays.asList(permissions);
		}
	}

	private static Session _activeSession;

	private final SharedPreferences _tokenCache;
	private final List<StatusCallback> _callbacks = new ArrayList<StatusCallback>();
	private SessionState _state;
	private String _accessToken;
	private Set<String> _permissions;
	private List<String> _pendingPermissions;

	public Session(Context context) {
		_tokenCache = context.getApplicationContext().getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
		_accessToken = _tokenCache.getString(EXTRA_ACCESS_TOKEN, null);
		_permissions = new HashSet<String>(_tokenCache.getStringSet(EXTRA_PERMISSIONS, new HashSet<String>()));
		_state = _accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return _activeSession;
	}

	public static void setActiveSession(Session session) {
		_activeSession = session;
	}

	/** A new active session, opened at once from a kept token, else through the login screen when allowed. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session._state == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	/** A session already opening only takes on the callback. */
	public void openForRead(OpenRequest request) {
		if (request._callback != null && !_callbacks.contains(request._callback)) {
			_callbacks.add(request._callback);
		}
		if (_state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
		} else if (_state == SessionState.CREATED) {
			setState(SessionState.OPENING, null);
			startLogin(request._activity, request._permissions);
		} else if (_state != SessionState.OPENING) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is not new.");
		}
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
		}
		startLogin(request._activity, request._permissions);
	}

	/** Takes the answer of the login screen: true when the result was the login's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || _pendingPermissions == null) {
			return false;
		}
		List<String> asked = _pendingPermissions;
		_pendingPermissions = null;
		String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (resultCode == Activity.RESULT_OK && token != null) {
			_accessToken = token;
			_permissions.addAll(asked);
			_tokenCache.edit().putString(EXTRA_ACCESS_TOKEN, token).putStringSet(EXTRA_PERMISSIONS, _permissions).commit();
			setState(isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
		} else {
			FacebookException error = resultCode == Activity.RESULT_CANCELED
					? new FacebookOperationCanceledException("login canceled")
					: new FacebookException("login failed");
			// Permissions refused leave an open session open.
			setState(isOpened() ? _state : SessionState.CLOSED_LOGIN_FAILED, error);
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		_accessToken = null;
		_permissions.clear();
		_tokenCache.edit().clear().commit();
		setState(SessionState.CLOSED, null);
	}

	public boolean isOpened() {
		return _state.isOpened();
	}

	public boolean isClosed() {
		return _state.isClosed();
	}

	public SessionState getState() {
		return _state;
	}

	public String getAccessToken() {
		return _accessToken;
	}

	public boolean isPermissionGranted(String permission) {
		return _permissions.contains(permission);
	}

	private void startLogin(Activity activity, List<String> permissions) {
		_pendingPermissions = permissions;
		Intent login = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(login, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	private void setState(SessionState state, Exception exception) {
		_state = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(_callbacks)) {
			callback.call(this, state, exception);
		}
	}
}
