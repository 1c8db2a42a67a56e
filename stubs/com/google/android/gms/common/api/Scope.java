package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OAuth scope.
 */
public final class Scope {
	private final String _uri;

	public Scope(String uri) {
		_uri = uri;
	}

	@Override
	public String toString() {
		return _uri;
	}
}
