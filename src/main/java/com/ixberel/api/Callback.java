package com.ixberel.api;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

/**
 * The SDK's callback types. Those only the native SDK methods take (login, signup, logout,
 * unregister, addAuth) carry no Java members: the native side drives them.
 */
public class Callback {
    public interface Login {}
    public interface SignupPati {}
    public interface Logout {}
    public interface Unregister {}
    public interface AddAuth {}

    public interface GetCashProducts {
        void onSuccess(JSONObject cashProducts);
        void onFailure(String errorCode, String errorMsg, JSONObject otherInfos);
    }

    public interface PurchaseCashProductFailure {
        void onFailure(String errorCode, String errorMsg, JSONObject otherInfos);
    }

    public interface PurchaseCashProductResult {
        void onResult(boolean isSuccess, JSONObject result);
    }

    public interface FacebookDialogAction {
        void onFacebookDialogActionSuccess(String actionResultId);
        void onFacebookDialogActionFailure(boolean cancelled, String errorMsg);
    }

    public interface KakaoCallback {
        void onKakaoCallbackSuccess(String callbackResult);
        void onKakaoCallbackFailure(String errorMsg);
    }

    public interface NaverCallback {
        void onNaverCallbackSuccess(String callbackResult);
        void onNaverCallbackFailure(String errorMsg);
    }

    public interface GooglePlusCallback {
        void onGooglePlusCallbackSuccess(String callbackResult);
        void onGooglePlusCallbackFailure(String errorMsg);
    }

    /** Lets the game add APIs or scopes to the Google API client before it is built. */
    public interface BuildGoogleApiClient {
        void onBuild(GoogleApiClient.Builder builder);
    }
}
