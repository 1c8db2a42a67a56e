package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' result of a pending call.
 */
public interface Result {
}
