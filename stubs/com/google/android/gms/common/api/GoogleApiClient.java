package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' API client. Play services are not on this device, so a
 * connect ends, on the main thread, in onConnectionFailed with SERVICE_MISSING.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	/** Keeps the failure listeners: the only ones a client without Play services calls. */
	public static final class Builder {
		private final List<OnConnectionFailedListener> _failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			_failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(_failedListeners);
		}
	}

	private final List<OnConnectionFailedListener> _failedListeners;
	private boolean _connecting = false;

	private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
		_failedListeners = failedListeners;
	}

	public void connect() {
		if (_connecting) return;
		_connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!_connecting) return;	// disconnected meanwhile
				_connecting = false;
				for (OnConnectionFailedListener listener : _failedListeners) {
					listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
				}
			}
		});
	}

	public void disconnect() {
		_connecting = false;
	}

	public boolean isConnecting() {
		return _connecting;
	}

	/** Never: there are no Play services to connect to. */
	public boolean isConnected() {
		return false;
	}
}
