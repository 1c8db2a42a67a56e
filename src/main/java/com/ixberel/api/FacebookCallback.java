/*
 * Four listener interfaces for Facebook requests, each with one success method and one failure
 * method that gets only an error message.
 */
package com.ixberel.api;

import org.json.JSONObject;

/**
 * Callbacks of the Facebook bridge (Facebook.java).
 */
public class FacebookCallback {
    public interface Login {
        void onLoginSuccess(String fbId, String fbAccessToken, JSONObject fbProfile);
        void onLoginFailure(String errorMsg);
    }

    public interface GetPermissions {
        void onGetPermissionSuccess(String grantedPermissions);
        void onGetPermissionFailure(String errorMsg);
    }

    public interface ReAskPermission {
        /**
         * Success carries no data here; only the failure side gets a message.
         */
        void onReAskPermissionSuccess();
        void onReAskPermissionFailure(String errorMsg);
    }

    public interface GetFriends {
        /**
         * Friends who use the app and those who don't arrive as two separate JSON objects.
         */
        void onGetFriendsSuccess(JSONObject friends, JSONObject nonAppFriends);
        void onGetFriendsFailure(String errorMsg);
    }
}
