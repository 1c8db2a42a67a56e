package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API token handed to GoogleApiClient.Builder.addApi.
 */
public final class Api {
	private final String _name;

	public Api(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
}
