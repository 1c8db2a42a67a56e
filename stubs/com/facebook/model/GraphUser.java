package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's Graph user: a GraphObject with an id and a name.
 */
public interface GraphUser extends GraphObject {
	String getId();
	String getName();
}
