package com.google.android.gms.plus.model.people;

/**
 * Stand-in for a Google+ profile.
 */
public interface Person {
	String getId();
	String getUrl();
}
