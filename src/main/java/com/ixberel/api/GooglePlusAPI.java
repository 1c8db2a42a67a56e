/*
 * Drives a Google+ sign-in through a GoogleApiClient and reports each outcome to a caller-supplied
 * callback as a JSON string. Login connects the client or reuses a live connection; onConnected
 * then reads the current person into _userInfo, and a background task fetches an OAuth token, adds
 * it, and delivers the result. Connection failures that have a resolution launch a system
 * activity, and the host must forward that activity's result to onActivityResult, which reconnects
 * or fails the pending login. Logout and Unregister clear the cached token and default account,
 * then disconnect or revoke access. One login callback is held at a time in _loginCallback, and
 * the failure path through CallLoginFailure clears it.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusAPI implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

// Local constant
    private static final int REQUEST_AUTH_CODE = 20100,
            REQUEST_RESOLVE_ERROR = 10101,
            REQUEST_RESOLVE_SIGN_IN_REQUIRED = 10102,
            REQUEST_RESOLVE_RESOLUTION_REQUIRED = 10103;

    /**
     * GetScope joins these into "oauth2:" followed by the scope URLs separated by spaces, which is
     * the scope string form GoogleAuthUtil.getToken accepts.
     */
    private static String[] requiredScope = new String [] {
            "https://www.googleapis.com/auth/plus.login"
    };

    protected GoogleApiClient _apiClient;
    /**
     * Pending login callback, set by Login and cleared by the first success or by a failure
     * through CallLoginFailure. A second Login fails the old callback with LOGIN_IS_IN_PROGRESS
     * before replacing it.
     */
    private Callback.GooglePlusCallback _loginCallback = null;

    /**
     * Set while a resolution activity is open, so repeated onConnectionFailed calls don't start a
     * second one.
     */
    private boolean _resolvingError = false;

    /**
     * Holds the profile fields, plus "token" once it has been fetched. ClearAuthUtilToken reads
     * the token back from here, so it has to survive until logout clears it.
     */
    private JSONObject _userInfo = null;

    /**
     * The optional hook can add APIs or options to the builder before build. The client is built
     * once here and reused for every login.
     */
    public GooglePlusAPI (Callback.BuildGoogleApiClient buildGoogleApiClient) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(Pati.getInstance().getContext())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Plus.API)
            .addScope(Plus.SCOPE_PLUS_LOGIN)
            .addScope(Plus.SCOPE_PLUS_PROFILE);

        if (buildGoogleApiClient != null) {
            buildGoogleApiClient.onBuild(builder);
        }
        _apiClient = builder.build();
    }

    public void Login(Callback.GooglePlusCallback callback) {
        if (_loginCallback != null) {
            // cancel the pending callback and replace it with the new one.
            CallFailure(_loginCallback, PATI_DEFINED_ERROR.LOGIN_IS_IN_PROGRESS);
            _loginCallback = null;
        }
        _loginCallback = callback;

        // onConnected will not fire again for a client that is already connected, so the profile
        // and token are fetched directly. A client still connecting ends in onConnected or
        // onConnectionFailed, which serve the new callback.
        if (!_apiClient.isConnecting() && !_apiClient.isConnected()) {
            _apiClient.connect();
        } else if (_apiClient.isConnected()) {
            // already connected.
            GoogleApiConnectSucceeded();
        }
    }

    /**
     * Answers "{}" on success and LOGIN_REQUIRED when not connected. A pending login is failed
     * first, so its callback can't fire after logout.
     */
    public void Logout(Callback.GooglePlusCallback callback) {
        if (_loginCallback != null) {
            // cancel login callback.
            CallFailure(_loginCallback, PATI_DEFINED_ERROR.LOGIN_IS_IN_PROGRESS);
            _loginCallback = null;
        }

        if (_apiClient.isConnected()) {
            // The token is cleared before disconnecting, while _userInfo still holds it; _userInfo
            // is nulled only afterwards, so this order matters.
            ClearAuthUtilToken();

            Plus.AccountApi.clearDefaultAccount(_apiClient);
            _apiClient.disconnect();

            _userInfo = null;
            callback.onGooglePlusCallbackSuccess("{}");
        } else {
            CallFailure(callback, PATI_DEFINED_ERROR.LOGIN_REQUIRED);
        }
    }

    /**
     * Revocation is asynchronous. Its result callback disconnects if the client is still
     * connected, drops _userInfo and reports "{}", or else reports
     * REVOKE_GOOGLE_PLUS_ACCOUNT_FAILED. Unlike Logout, a pending login callback is left
     * untouched.
     */
    public void Unregister(final Callback.GooglePlusCallback callback) {

        if (_apiClient.isConnected()) {
            ClearAuthUtilToken();

            Plus.AccountApi.clearDefaultAccount(_apiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(_apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        if (_apiClient.isConnected()) {
                            _apiClient.disconnect();
                        }

                        _userInfo = null;
                        callback.onGooglePlusCallbackSuccess("{}");
                    } else {
                        CallFailure(callback, PATI_DEFINED_ERROR.REVOKE_GOOGLE_PLUS_ACCOUNT_FAILED);
                    }
                }
            });
        } else {
            CallFailure(callback, PATI_DEFINED_ERROR.LOGIN_REQUIRED);
        }
    }

    /**
     * The host activity has to forward its results here, and its own request codes must not
     * collide with 10101–10103 or 20100. For the three resolution codes, RESULT_OK retries the
     * connection, which ends again in onConnected or onConnectionFailed. Any other result fails
     * the pending login, e.g. backing out of SIGN_IN_REQUIRED (10102) gives USER_CANCELED.
     * REQUEST_AUTH_CODE comes from the token consent screen; approving it reruns the token fetch.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR:
            case REQUEST_RESOLVE_SIGN_IN_REQUIRED:
            case REQUEST_RESOLVE_RESOLUTION_REQUIRED:
                // Cleared on every resolution outcome, so a later connection failure can start a
                // new resolution.
                _resolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    if (!_apiClient.isConnecting() && !_apiClient.isConnected()) {
                        _apiClient.connect();
                    }
                } else {
                    if (requestCode == REQUEST_RESOLVE_SIGN_IN_REQUIRED) {
                        CallLoginFailure(PATI_DEFINED_ERROR.USER_CANCELED);
                    } else if (requestCode == REQUEST_RESOLVE_RESOLUTION_REQUIRED) {
                        CallLoginFailure(PATI_DEFINED_ERROR.RESOLUTION_FAILED);
                    } else {
                        CallLoginFailure(PATI_DEFINED_ERROR.UNKNOWN_ERROR);
                    }
                }
                break;
        }

        if (requestCode == REQUEST_AUTH_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                GetTokenAndCompleteLogin();
            } else {
                CallLoginFailure(PATI_DEFINED_ERROR.USER_CANCELED);
            }
        }
    }

    public void onConnected(Bundle bundle) {
        if (bundle != null) {
            Log.d("libpatisdk", "onConnected success: " + bundle.toString());
        } else {
            Log.d("libpatisdk", "onConnected success: bundle is null");
        }

        GoogleApiConnectSucceeded();
    }

    public void onConnectionSuspended(int i) {
        Log.d("libpatisdk", "[PATI] google+ login suspended.");
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {

        // A missing Play services install fails the login at once, ahead of the resolving check,
        // even while a resolution is open.
        if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_MISSING) {
            CallLoginFailure(PATI_DEFINED_ERROR.GOOGLE_PLAY_SERVICE_MISSING);
            return;
        }


        if (_resolvingError) {
            // already in resolving.
            return;
        }

        if (connectionResult.hasResolution()) {

            try {
                _resolvingError = true;

                // The request code records which error was being resolved, so onActivityResult can
                // name the failure if the user backs out. RESOLUTION_REQUIRED maps to 10103,
                // SIGN_IN_REQUIRED to 10102, and every other code to 10101.
                int requestCode = REQUEST_RESOLVE_ERROR;
                int errorCode = connectionResult.getErrorCode();
                switch (errorCode) {
                    case ConnectionResult.RESOLUTION_REQUIRED:
                        requestCode  = REQUEST_RESOLVE_RESOLUTION_REQUIRED;
                        break;
                    case ConnectionResult.SIGN_IN_REQUIRED:
                        requestCode = REQUEST_RESOLVE_SIGN_IN_REQUIRED;
                        break;
                    default:
                        requestCode = REQUEST_RESOLVE_ERROR;
                        GooglePlayServicesUtil.getErrorDialog(
                                        connectionResult.getErrorCode(),
                                        (Activity) Pati.getInstance().getContext(),
                                        REQUEST_RESOLVE_ERROR
                                );
                }

                connectionResult.startResolutionForResult(
                        (Activity) Pati.getInstance().getContext(),
                        requestCode
                );
            } catch (IntentSender.SendIntentException e) {
                // The flag stays set here, so any further connection failure returns at the
                // resolving check until onActivityResult clears it.
                _resolvingError = true;
                _apiClient.connect();
            }
        } else {
            try {
                JSONObject jsonError = new JSONObject();
                jsonError.put("errorCode", connectionResult.getErrorCode());

                // Errors without a resolution are reported as "GOOG" plus the numeric error code,
                // e.g. 7 becomes "GOOG7".
                CallLoginFailure("GOOG" + String.valueOf(connectionResult.getErrorCode()), "google play service can't resolve connection error. need to check error code");
            } catch (JSONException e) {
                CallLoginFailure(PATI_DEFINED_ERROR.INVALID_JSON);
            }
        }
    }

    /**
     * Each URL gets a trailing space and trim drops the last one. With the single entry, the
     * result is "oauth2:" directly followed by that URL.
     */
    private static String GetScope() {
        String scope = "oauth2:";
        for (String ss : requiredScope) {
            scope += (ss + " ");
        }

        return scope.trim();
    }

    /**
     * Reached from onConnected, and from Login when the client is already connected; with no
     * pending callback it only logs. The account name and profile are read on the calling thread
     * before the token fetch moves to the background. Any exception other than JSONException ends
     * as UNKNOWN_ERROR.
     */
    private void GoogleApiConnectSucceeded() {
        if (_loginCallback != null) {
            try {
                Person person = Plus.PeopleApi.getCurrentPerson(_apiClient);

                _userInfo = new JSONObject();
                _userInfo.put("profile_url", person.getUrl());
                _userInfo.put("id", person.getId());
                _userInfo.put("accountName", Plus.AccountApi.getAccountName(_apiClient));

                GetTokenAndCompleteLogin();
            } catch (JSONException e) {
                CallLoginFailure(PATI_DEFINED_ERROR.INVALID_JSON);
            } catch (Exception e ) {
                e.printStackTrace();

                // unknown error occured
                CallLoginFailure(PATI_DEFINED_ERROR.UNKNOWN_ERROR);
            }
        } else {
            Log.w("libpatisdk", "[PATI] google+ warning: _loginCallback is null!");
        }
    }

    /**
     * Only a non-empty "token" is cleared. Exceptions from clearToken are printed and swallowed,
     * so logout or unregister still proceeds.
     */
    private void ClearAuthUtilToken() {
        if (_userInfo != null) {
            String token = _userInfo.optString("token", "");
            if (!token.equals("")) {
                try {
                    GoogleAuthUtil.clearToken(Pati.getInstance().getContext(), token);
                } catch (Exception e) {
                    Utility.printStackTrace(e);
                }
            }
        }
    }

    /**
     * getToken blocks, so it runs in an AsyncTask. On success the profile JSON with "token" goes
     * to the callback from that background thread, and the callback is then cleared. A
     * UserRecoverableAuthException opens the consent screen under REQUEST_AUTH_CODE and keeps the
     * callback pending, so onActivityResult can run this again. Any other exception fails the
     * login with PATI-6.
     */
    private void GetTokenAndCompleteLogin() {
        (new AsyncTask() {
            @Override
            protected Object doInBackground(Object [] param) {
                try {
                    String accountName = Plus.AccountApi.getAccountName(_apiClient).toString();
                    String scope = GetScope();

                    String token = GoogleAuthUtil.getToken(Pati.getInstance().getContext(), accountName, scope);

                    _userInfo.put("token", token);
                    _loginCallback.onGooglePlusCallbackSuccess(_userInfo.toString());
                    _loginCallback = null;
                } catch (UserRecoverableAuthException userRecoverableException) {
                    ((Activity)Pati.getInstance().getContext()).startActivityForResult(userRecoverableException.getIntent(), REQUEST_AUTH_CODE);
                } catch (Exception e) {
                    PATI_DEFINED_ERROR error = PATI_DEFINED_ERROR.GET_GOOGLE_AUTH_TOKEN_FAILED;
                    // The message becomes e.g. "exception in getting google+ auth token: "
                    // followed by the exception's localized message.
                    final String errorMsg = String.format("%s: %s", error.getErrorMsg(), e.getLocalizedMessage());
                    e.printStackTrace();
                    CallLoginFailure(error.getErrorCode(), errorMsg);
                }

                return null;
            }
        }).execute();

    }

    private void CallLoginFailure(PATI_DEFINED_ERROR error) {
        CallLoginFailure(error.getErrorCode(), error.getErrorMsg());
    }

    /**
     * Fails and clears the pending login and drops _userInfo. With no pending callback it only
     * logs, so a failure arriving after success or cancellation reaches no one.
     */
    private void CallLoginFailure(String errorCode, String errorMessage) {
        if (_loginCallback != null) {
            CallFailure(_loginCallback, errorCode, errorMessage);
            _userInfo = null;
            _loginCallback = null;
        } else {
            Log.w("libpatisdk", "[PATI] google+ warning: _loginCallback is null!");
        }
    }

    private static void CallFailure(Callback.GooglePlusCallback callback, PATI_DEFINED_ERROR error) {
        CallFailure(callback, error.getErrorCode(), error.getErrorMsg());
    }

    /**
     * The payload is {"code":..., "msg":...}, posted to the UI thread through the context cast to
     * Activity, so that context must be an Activity. If building the JSON throws, a fixed fallback
     * string is sent instead.
     */
    private static void CallFailure(final Callback.GooglePlusCallback callback, String errorCode, String errorMsg) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", errorCode);
            result.put("msg", errorMsg);

            ((Activity) Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onGooglePlusCallbackFailure(result.toString());
                }
            });
        } catch (JSONException e) {
            ((Activity) Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onGooglePlusCallbackFailure("{ \"errorCode\":\"PATI_6\", \"errorMsg\":\"invalid json\" }");
                }
            });
        }
    }

    /**
     * Codes are exposed as "PATI" plus the number, e.g. USER_CANCELED gives "PATI-4" and
     * UNKNOWN_ERROR gives "PATI-999".
     */
    private enum PATI_DEFINED_ERROR {
        GOOGLE_PLAY_SERVICE_MISSING (-1, "google play service missing"),
        LOGIN_IS_IN_PROGRESS (-2, "Google plus login is in progress"),
        LOGIN_REQUIRED (-3, "Google plus login is required"),
        USER_CANCELED(-4, "user canceled to select account"),
        INVALID_JSON(-5, "invalid json error"),
        GET_GOOGLE_AUTH_TOKEN_FAILED(-6, "exception in getting google+ auth token"),
        REVOKE_GOOGLE_PLUS_ACCOUNT_FAILED(-7, "revoking google plus access is failed"),
        RESOLUTION_FAILED (-8, "completing resolution failed"),
        UNKNOWN_ERROR(-999, "unknown error occured")
        ;

		private final int _code;
		private final String _message;

		private PATI_DEFINED_ERROR(int code, String message) {
			_code = code;
			_message = message;
		}

		public String getErrorCode() {
			return "PATI" + String.valueOf(_code);
		}

		public String getErrorMsg() {
			return _message;
		}
	}
};
