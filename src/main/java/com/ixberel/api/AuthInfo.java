package com.ixberel.api;

/**
 * The signed-in account that the native login, signup and addAuth calls take and fill.
 */
public class AuthInfo {
    private int _uid;

    public int getUid() {
        return _uid;
    }
}
