/*
 * Bridges native code and Java platform features. Native code calls the public static methods with
 * integer callback IDs. Each result goes back as a JSON or plain string through CallNative, and
 * the IDs are then released with UnregisterNativeCallback. Every delivery and release goes through
 * the TS wrappers, which share one lock, so calls made from pool threads and service callbacks
 * never overlap inside native code. Nested classes group the login services, shared preferences,
 * HTTP requests and in-app payment. NativeSharedPreferences and NativePayment keep static state
 * across calls, so their methods depend on call order.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeSupport {

    /**
     * Implemented in native code. Java code here never calls these two directly, only through the
     * TS wrappers below, so every use holds _nativeLock.
     */
    protected static native void CallNative(int nativeFunctionID, String jsonString);
    protected static native void UnregisterNativeCallback(int nativeFunctionID);

    /**
     * One lock is shared by both wrappers, so a delivery on one thread and an unregister on
     * another run one after the other, never at once.
     */
    private static final Object _nativeLock = new Object();

    /**
     * Blocks until _nativeLock is free, so a slow native call on one thread delays every other
     * delivery or release.
     */
    protected static void CallNativeTS(int nativeFunctionID, String jsonString) { // TS (Thread Safe)
        synchronized (_nativeLock) { CallNative(nativeFunctionID, jsonString); }
    }

    protected static void UnregisterNativeCallbackTS(int nativeFunctionID) { // TS (Thread Safe)
        synchronized (_nativeLock) { UnregisterNativeCallback(nativeFunctionID); }
    }

    /**
     * Wraps a failure as JSON with a numeric errorCode, a quoted errorMsg and otherInfos. For
     * errorCode -700 and message x the string is { "errorCode":-700, "errorMsg":"x",
     * "otherInfos":{} }. It only delivers; the caller must still unregister the callback IDs.
     */
    public static void CallNativeFailure(int nativeFunctionID, int errorCode, String errorMsg, JSONObject otherInfos) {
        // A null otherInfos becomes an empty object, so the otherInfos field is always an object,
        // never the text null.
        if(otherInfos == null) otherInfos = new JSONObject();
        // JSONObject.quote escapes quotes and control characters and adds the surrounding quotes,
        // so any message text yields a valid JSON string; otherInfos is inserted already
        // serialized.
        CallNativeTS(nativeFunctionID, String.format("{ \"errorCode\":%d, \"errorMsg\":%s, \"otherInfos\":%s }",
                errorCode,  JSONObject.quote(errorMsg), otherInfos.toString()));
    }

    /**
     * Shared report for JSON that failed to parse or build, always code -800 with a fixed message.
     */
    public static void CallNativeJSONException(int nativeCallbackID) {
        CallNativeFailure(nativeCallbackID, -800, "invalid json in native interface", null);
    }

    public static native void addPushToken();
    public static void registerRemoteNotification() {
    }

    public static void unregisterRemoteNotification() {
    }

    /**
     * Calls back on a ThreadPool thread rather than the caller's thread, sends an empty JSON
     * object, then releases the ID, so a callback passed here fires once.
     */
    public static void runAsync(final int cbID) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                CallNativeTS(cbID, "{}");
                UnregisterNativeCallbackTS(cbID);
            }
        });
    }

    /**
     * Returns an empty string, never null, when no token is held yet.
     */
    public static String getPushToken() {
        if(FireBaseMessagingService.getPushToken() != null) return FireBaseMessagingService.getPushToken();
        return "";
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException. The toast is built
     * and shown inside runOnUiThread because Toast needs a Looper thread, which the calling native
     * thread may lack.
     */
    public static void showToastMessage(final String toastText) {
        Activity activity = (Activity) Pati.getInstance().getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("libpatisdk", "TOAST: " + toastText);
                Toast toast = Toast.makeText(Pati.getInstance().getContext(), toastText,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW. When no app does, the exception is only
     * logged and the caller gets no result.
     */
    public static void openWebBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            Pati.getInstance().getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utility.printStackTrace(e);
        }
    }

    /**
     * The four web view entry points only forward to Pati. The PostData variants add a post body,
     * and the Dialog variants take a width and height instead of an event caller ID.
     */
    public static void openWebView(String webViewUrl, int eventCallerId) {
        Pati.getInstance().openWebView(webViewUrl, eventCallerId);
    }

    public static void openWebViewDialog(String webViewUrl, int width, int height) {
        Pati.getInstance().openWebViewDialog(webViewUrl, width, height);
    }

    public static void openWebViewPostData(String webViewUrl, String postData, int eventCallerId) {
        Pati.getInstance().openWebView(webViewUrl, postData, eventCallerId);
    }
    public static void openWebViewDialogPostData(String webViewUrl, String postData, int width, int height) {
        Pati.getInstance().openWebViewDialog(webViewUrl, postData, width, height);
    }

    /**
     * Both crop entry points forward the same four arguments to Photo: this one picks from the
     * gallery and cropImageByTakeshot takes a new photo.
     */
    public static void cropImageInGallery(String tempImgPath, int targetWidth, int targetHeight, int typeID) {
        Photo.selectPhoto(tempImgPath, targetWidth, targetHeight, typeID);
    }

    public static void cropImageByTakeshot(String tempImgPath, int targetWidth, int targetHeight, int typeID) {
        Photo.takePhoto(tempImgPath, targetWidth, targetHeight, typeID);
    }

    /**
     * Each method here that takes callback IDs keeps one contract: one of cbSuccess or cbFailure
     * is called, then both IDs are unregistered. This holds when the instance is missing, when the
     * request fails and when it succeeds.
     */
    public static class NativeFacebook {

        public static void login(final int cbSuccess, final int cbFailure) {
            // Without the service instance, failure -700 is reported at once on the calling thread
            // and both IDs are freed, since no service callback will follow the return.
            if(Pati.getFacebookInstance() == null) {
                CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getFacebookInstance().login(new FacebookCallback.Login() {
                @Override
                public void onLoginSuccess(String fbId, String fbAccessToken, JSONObject fbProfile) {
                    try {
                        JSONObject facebookJsonObject = new JSONObject();
                        facebookJsonObject.put("fbid", fbId);
                        // fbProfile.get throws JSONException when fbname or fbpic is absent. That
                        // sends the -800 report to cbFailure instead of a partial object.
                        facebookJsonObject.put("fbname", fbProfile.get("fbname"));
                        facebookJsonObject.put("fbpic", fbProfile.get("fbpic"));
                        facebookJsonObject.put("fbaccess", fbAccessToken);
                        // The success payload has the keys fbid, fbname, fbpic and fbaccess.
                        // Delivery comes before both IDs are released, the same order used
                        // wherever this file releases a callback.
                        CallNativeTS(cbSuccess, facebookJsonObject.toString());
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    } catch (JSONException e) {
                        CallNativeJSONException(cbFailure);
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }
                }

                @Override
                public void onLoginFailure(String errorMsg) {
                    // Login failures use code -999 and carry the service's own message.
                    CallNativeFailure(cbFailure, -999, errorMsg, null);
                    UnregisterNativeCallbackTS(cbSuccess);
                    UnregisterNativeCallbackTS(cbFailure);
                }
            });
        }

        /**
         * Without an instance, logout and unregister return silently; they take no callback IDs,
         * so nothing is reported.
         */
        public static void logout() {
            if(Pati.getFacebookInstance() == null) {
                return;
            }
            Pati.getFacebookInstance().logout();
        }

        public static void unregister() {
            if(Pati.getFacebookInstance() == null) {
                return;
            }
            Pati.getFacebookInstance().unregister();
        }

        /**
         * Returns false with a warning log when no instance exists, so false can mean either not
         * granted or not initialized.
         */
        public static boolean isGrantedPermission(String permission) {
            if(Pati.getFacebookInstance() == null) {
                Log.w("libpatisdk", "facebook instance is not initialized.");
                return false;
            }
            return Pati.getFacebookInstance().isGrantedPermission(permission);
        }

        public static void getPermissions(final int cbSuccess, final int cbFailure) {
            if(Pati.getFacebookInstance() == null) {
                CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getFacebookInstance().getPermissions(new FacebookCallback.GetPermissions() {
                @Override
                public void onGetPermissionSuccess(String grantedPermissions) {
                    // The granted permissions string is forwarded as given, not wrapped in JSON.
                    CallNativeTS(cbSuccess, grantedPermissions);
                    UnregisterNativeCallbackTS(cbSuccess);
                    UnregisterNativeCallbackTS(cbFailure);
                }

                @Override
                public void onGetPermissionFailure(String errorMsg) {
                    // Permission failures here and in reAskForDeclinedPermission use code -714.
                    CallNativeFailure(cbFailure, -714, errorMsg, null);
                    UnregisterNativeCallbackTS(cbSuccess);
                    UnregisterNativeCallbackTS(cbFailure);
                }
            });
        }

        public static void reAskForDeclinedPermission(final String permission, final int cbSuccess, final int cbFailure) {
            if(Pati.getFacebookInstance() == null) {
                CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getFacebookInstance().reAskForDeclinedPermission(permission, new FacebookCallback.ReAskPermission() {
                @Override
                public void onReAskPermissionSuccess() {
                    // Success carries no data, so an empty JSON object is sent.
                    CallNativeTS(cbSuccess, "{}");
                    UnregisterNativeCallbackTS(cbSuccess);
                    UnregisterNativeCallbackTS(cbFailure);
                }

                @Override
                public void onReAskPermissionFailure(String errorMsg) {
                    CallNativeFailure(cbFailure, -714, errorMsg, null);
                    UnregisterNativeCallbackTS(cbSuccess);
                    UnregisterNativeCallbackTS(cbFailure);
                }
            });
        }

        public static void getFriends(final int cbSuccess, final int cbFailure) {
            if(Pati.getFacebookInstance() == null) {
                CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getFacebookInstance().getFriend(new FacebookCallback.GetFriends() {
                @Override
                public void onGetFriendsSuccess(JSONObject friends, JSONObject nonAppFriends) {
                    try {
                        // app_fids lists the keys of friends in the order keys() returns them. For
                        // friends {"a":{...},"b":{...}} it is ["a","b"], and the full object
                        // follows under app_finfos with nonapp_finfos beside it.
                        JSONArray friendKeysJSONArray = new JSONArray();
                        Iterator<String> friendKeysIterator = friends.keys();
                        while(friendKeysIterator.hasNext()) {
                            friendKeysJSONArray.put(friendKeysIterator.next());
                        }
                        JSONObject friendsData = new JSONObject();
                        friendsData.put("app_fids", friendKeysJSONArray);
                        friendsData.put("app_finfos", friends);
                        friendsData.put("nonapp_finfos", nonAppFriends);
                        CallNativeTS(cbSuccess, friendsData.toString());
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    } catch (JSONException e) {
                        CallNativeJSONException(cbFailure);
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }
                }

                @Override
                public void onGetFriendsFailure(String errorMsg) {
                    // Here errorMsg is passed as a bare string, not as the errorCode JSON built by
                    // CallNativeFailure.
                    CallNativeTS(cbFailure, errorMsg);
                    UnregisterNativeCallbackTS(cbSuccess);
                    UnregisterNativeCallbackTS(cbFailure);
                }
            });
        }

        public static void requestWithRequestDialog(String requestParamsJSON, final String recipients, String title, final int cbSuccess, final int cbFailure) {
            if(Pati.getFacebookInstance() == null) {
                CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }

            try {
                Bundle params = new Bundle();
                // new JSONObject throws JSONException for malformed input, which ends in the catch
                // below with a plain-text failure.
                JSONObject jsonParams = new JSONObject(requestParamsJSON);
                Iterator<String> jsonParamsIterator = jsonParams.keys();
                // Only string values are copied into the Bundle; any other value is logged and
                // dropped. For {"message":"hi","count":3}, params holds message only and count is
                // logged.
                while(jsonParamsIterator.hasNext()) {
                    String key = jsonParamsIterator.next();
                    Object value = jsonParams.get(key);
                    if(value instanceof String) {
                        params.putString(key, (String)value);
                    } else {
                        Log.e("libpatisdk", "invalid json params (only string) : [" + key + "] " + value.toString());
                    }
                }

                // title is passed before recipients here, the reverse of this method's parameter
                // order.
                Pati.getFacebookInstance().requestByDialog(params, title, recipients, new Callback.FacebookDialogAction() {
                    @Override
                    public void onFacebookDialogActionSuccess(String actionResultId) {
                        CallNativeTS(cbSuccess, actionResultId);
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }

                    @Override
                    public void onFacebookDialogActionFailure(boolean cancelled, String errorMsg) {
                        // The failure text tells apart only cancellation and other errors;
                        // errorMsg itself is not forwarded.
                        if(cancelled) {
                            CallNativeTS(cbFailure, "user canceled request");
                        } else {
                            CallNativeTS(cbFailure, "error sending request");
                        }
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }
                });

            } catch (JSONException e) {
                // Parse failures here send plain text rather than the -800 JSON used by
                // CallNativeJSONException.
                CallNativeTS(cbFailure, "Invalid json params");
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
            }
        }

        /**
         * Uses the same string-only Bundle conversion and the same plain-text failure reports as
         * requestWithRequestDialog.
         */
        public static void feedWithFeedDialog(String feedParamsJSON, final int cbSuccess, final int cbFailure) {
            if(Pati.getFacebookInstance() == null) {
                CallNativeFailure(cbFailure, -700, "facebook instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }

            try {
                Bundle params = new Bundle();
                JSONObject jsonParams = new JSONObject(feedParamsJSON);
                Iterator<String> jsonParamsIterator = jsonParams.keys();
                while(jsonParamsIterator.hasNext()) {
                    String key = jsonParamsIterator.next();
                    Object value = jsonParams.get(key);
                    if(value instanceof String) {
                        params.putString(key, (String)value);
                    } else {
                        Log.e("libpatisdk", "invalid json params (only string) : [" + key + "] " + value.toString());
                    }
                }

                // Null is passed for the five other dialog arguments; only params and the callback
                // carry values.
                Pati.getFacebookInstance().publishFeedByDialog(params, null, null, null, null, null, new Callback.FacebookDialogAction() {
                    @Override
                    public void onFacebookDialogActionSuccess(String actionResultId) {
                        CallNativeTS(cbSuccess, actionResultId);
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }

                    @Override
                    public void onFacebookDialogActionFailure(boolean cancelled, String errorMsg) {
                        if(cancelled) {
                            CallNativeTS(cbFailure, "user canceled request");
                        } else {
                            CallNativeTS(cbFailure, "error sending request");
                        }
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }
                });

            } catch (JSONException e) {
                CallNativeTS(cbFailure, "Invalid json params");
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
            }
        }
    }

    /**
     * Each method checks the instance and reports -700 when it is missing. Otherwise it hands both
     * IDs to a NativeNaverCallback, which then owns delivering and releasing them.
     */
    public static class NativeNaver {

        public static void login(int cbSuccess, int cbFailure) {
            if(Pati.getNaverInstance() == null) {
                CallNativeFailure(cbFailure, -700, "naver instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getNaverInstance().login(new NativeNaverCallback(cbSuccess, cbFailure));
        }

        public static void logout(int cbSuccess, int cbFailure) {
            if(Pati.getNaverInstance() == null) {
                CallNativeFailure(cbFailure, -700, "naver instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getNaverInstance().logout(new NativeNaverCallback(cbSuccess, cbFailure));
        }

        public static void unregister(int cbSuccess, int cbFailure) {
            if(Pati.getNaverInstance() == null) {
                CallNativeFailure(cbFailure, -700, "naver instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getNaverInstance().unregister(new NativeNaverCallback(cbSuccess, cbFailure));
        }

        /**
         * Holds the two IDs for one request. Whichever method runs forwards its string verbatim
         * and then releases both IDs. The failure string is the service's message, not
         * CallNativeFailure's JSON.
         */
        protected static class NativeNaverCallback implements Callback.NaverCallback {
            final int _cbSuccess;
            final int _cbFailure;

            public NativeNaverCallback(int cbSuccess, int cbFailure) {
                _cbSuccess = cbSuccess;
                _cbFailure = cbFailure;
            }

            @Override
            public void onNaverCallbackSuccess(String callbackResult) {
                CallNativeTS(_cbSuccess, callbackResult);
                UnregisterNativeCallbackTS(_cbSuccess);
                UnregisterNativeCallbackTS(_cbFailure);
            }

            @Override
            public void onNaverCallbackFailure(String errorMsg) {
                CallNativeTS(_cbFailure, errorMsg);
                UnregisterNativeCallbackTS(_cbSuccess);
                UnregisterNativeCallbackTS(_cbFailure);
            }
        }
    }

    /**
     * Mirrors NativeNaver: the same -700 guard, then a NativeGooglePlusCallback takes over both
     * IDs.
     */
    public static class NativeGooglePlus {

        public static void login(int cbSuccess, int cbFailure) {
            if(Pati.getGooglePlusInstance() == null) {
                CallNativeFailure(cbFailure, -700, "google+ instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getGooglePlusInstance().Login(new NativeGooglePlusCallback(cbSuccess, cbFailure));
        }

        public static void logout(int cbSuccess, int cbFailure) {
            if(Pati.getGooglePlusInstance() == null) {
                CallNativeFailure(cbFailure, -700, "google+ instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getGooglePlusInstance().Logout(new NativeGooglePlusCallback(cbSuccess, cbFailure));
        }

        public static void unregister(int cbSuccess, int cbFailure) {
            if(Pati.getGooglePlusInstance() == null) {
                CallNativeFailure(cbFailure, -700, "google+ instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getGooglePlusInstance().Unregister(new NativeGooglePlusCallback(cbSuccess, cbFailure));
        }

        /**
         * Same delivery and release pattern as NativeNaverCallback; results and errors pass
         * through unchanged as strings.
         */
        protected static class NativeGooglePlusCallback implements Callback.GooglePlusCallback {
            final int _cbSuccess;
            final int _cbFailure;

            public NativeGooglePlusCallback(int cbSuccess, int cbFailure) {
                _cbSuccess = cbSuccess;
                _cbFailure = cbFailure;
            }

            @Override
            public void onGooglePlusCallbackSuccess(String callbackResult) {
                CallNativeTS(_cbSuccess, callbackResult);
                UnregisterNativeCallbackTS(_cbSuccess);
                UnregisterNativeCallbackTS(_cbFailure);
            }

            @Override
            public void onGooglePlusCallbackFailure(String errorMsg) {
                CallNativeTS(_cbFailure, errorMsg);
                UnregisterNativeCallbackTS(_cbSuccess);
                UnregisterNativeCallbackTS(_cbFailure);
            }
        }
    }

    /**
     * Every method that takes IDs applies the -700 guard and then passes a NativeKakaoCallback
     * that owns both IDs. Four entry points share the instance's sendLinkMessage and differ only
     * in how they build its parameter map.
     */
    public static class NativeKakao {

        /**
         * Returns Pati's result directly; unlike the other methods here it does not check for the
         * Kakao instance first.
         */
        public static boolean initKakao(String nickname, String phone) {
            return Pati.getInstance().initKakao(nickname, phone);
        }

        public static void login(int cbSuccess, int cbFailure) {
            if(Pati.getKakaoInstance() == null) {
                CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getKakaoInstance().login(new NativeKakaoCallback(cbSuccess, cbFailure));
        }

        public static void logout(int cbSuccess, int cbFailure) {
            if(Pati.getKakaoInstance() == null) {
                CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getKakaoInstance().logout(new NativeKakaoCallback(cbSuccess, cbFailure));
        }

        public static void unregister(int cbSuccess, int cbFailure) {
            if(Pati.getKakaoInstance() == null) {
                CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getKakaoInstance().unregister(new NativeKakaoCallback(cbSuccess, cbFailure));
        }

        public static void getFriends(int cbSuccess, int cbFailure) {
            if(Pati.getKakaoInstance() == null) {
                CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            Pati.getKakaoInstance().getFriends(new NativeKakaoCallback(cbSuccess, cbFailure));
        }

        public static void sendInvite(String uuids, String templateId, String message, String appImageLink, int cbSuccess, int cbFailure) {
            if(Pati.getKakaoInstance() == null) {
                CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            // Builds the map with two fixed keys: sender_nick takes message and executeurl takes
            // appImageLink.
            HashMap<String, Object> args = new HashMap<>();
            args.put("sender_nick", message);
            args.put("executeurl", appImageLink);
            Pati.getKakaoInstance().sendLinkMessage(uuids, templateId, args, new NativeKakaoCallback(cbSuccess, cbFailure));
        }

        public static void sendMessageWithImage(String uuids, String message, String imgPath, String templateId, int cbSuccess, int cbFailure) {
            if(Pati.getKakaoInstance() == null) {
                CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            HashMap<String, Object> args = new HashMap<>();
            args.put("message", message);
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, so the image
            // entry can hold null. A null or empty path adds no entry at all.
            if(imgPath != null && !imgPath.isEmpty()) {
                args.put("image", BitmapFactory.decodeFile(imgPath));
            }
            Pati.getKakaoInstance().sendLinkMessage(uuids, templateId, args, new NativeKakaoCallback(cbSuccess, cbFailure));
        }

        public static void sendTagMessageWithImage(String tagMessageJSON, final int cbSuccess, final int cbFailure) {
            if(Pati.getKakaoInstance() == null) {
                CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }

            try {
                // Expects an object with optional receiver, templateId, msg, imagePath and tag.
                // optString turns each missing text into an empty string, so only malformed JSON
                // or a tag that is not an object reaches the -500 path.
                JSONObject jsonObject = new JSONObject(tagMessageJSON);
                String uuids = jsonObject.optString("receiver", "");
                String templateId = jsonObject.optString("templateId", "");
                HashMap<String, Object> messageParams = new HashMap<>();
                messageParams.put("message", jsonObject.optString("msg", ""));
                String imgPath = jsonObject.optString("imagePath", "");
                if(imgPath != null && !imgPath.isEmpty()) {
                    messageParams.put("image", BitmapFactory.decodeFile(imgPath));
                }

                // Tag entries are added after message and image, so a tag key with the same name
                // replaces them. For tag {"name":"x","n":5} the map gains name "x" and n "5",
                // because getString turns numbers into text.
                if (jsonObject.opt("tag") != null) {
                    JSONObject tagLinkJsonObject = jsonObject.getJSONObject("tag");
                    for(int i = 0; i < tagLinkJsonObject.length(); ++i) {
                        String key = tagLinkJsonObject.names().getString(i);
                        messageParams.put(key, tagLinkJsonObject.getString(key));
                    }
                }

                Pati.getKakaoInstance().sendLinkMessage(uuids, templateId, messageParams, new NativeKakaoCallback(cbSuccess, cbFailure));
            } catch (JSONException e) {
                CallNativeFailure(cbFailure, -500, "invalid json in kakao", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
            }
        }

        public static void sendLinkMessage(String uuids, String templateId, String jsonLinkParams, int cbSuccess, int cbFailure) {
            if(Pati.getKakaoInstance() == null) {
                CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }

            try {
                // uuids and templateId come from the arguments; the JSON supplies only imagePath,
                // executeurl and tag.
                JSONObject jsonObject = new JSONObject(jsonLinkParams);
                HashMap<String, Object> messageParams = new HashMap<>();
                String imgPath = jsonObject.optString("imagePath", "");
                if(imgPath != null && !imgPath.isEmpty()) {
                    messageParams.put("image", BitmapFactory.decodeFile(imgPath));
                }
                // executeurl is added only when non-empty, so an empty value leaves the key out of
                // the map.
                String executeUrl = jsonObject.optString("executeurl", "");
                if(executeUrl != null && !executeUrl.isEmpty()) {
                    messageParams.put("executeurl", executeUrl);
                }

                // optJSONObject returns null when tag is absent or not an object, so here a wrong
                // tag is skipped instead of reported as -500 the way sendTagMessageWithImage does.
                JSONObject tagLinkJsonObject = jsonObject.optJSONObject("tag");
                if (tagLinkJsonObject != null) {
                    Iterator<String> keys = tagLinkJsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        messageParams.put(key, tagLinkJsonObject.getString(key));
                    }
                }

                Pati.getKakaoInstance().sendLinkMessage(uuids, templateId, messageParams, new NativeKakaoCallback(cbSuccess, cbFailure));
            } catch (JSONException e) {
                CallNativeFailure(cbFailure, -500, "invalid json in kakao", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
            }
        }

        public static void postKakaoStory(String szComment, String szImagePath, int cbSuccess, int cbFailure) {
            if(Pati.getKakaoInstance() == null) {
                CallNativeFailure(cbFailure, -700, "kakao instance is not initialized.", null);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
                return;
            }
            // The image path is passed first and the comment second, the reverse of this method's
            // own parameter order.
            Pati.getKakaoInstance().postKakaoStory(szImagePath, szComment, new NativeKakaoCallback(cbSuccess, cbFailure));
        }

        /**
         * Same delivery and release pattern as NativeNaverCallback, for the Kakao instance's
         * requests.
         */
        protected static class NativeKakaoCallback implements Callback.KakaoCallback {
            final int _cbSuccess;
            final int _cbFailure;

            public NativeKakaoCallback(int cbSuccess, int cbFailure) {
                _cbSuccess = cbSuccess;
                _cbFailure = cbFailure;
            }

            @Override
            public void onKakaoCallbackSuccess(String callbackResult) {
                CallNativeTS(_cbSuccess, callbackResult);
                UnregisterNativeCallbackTS(_cbSuccess);
                UnregisterNativeCallbackTS(_cbFailure);
            }

            @Override
            public void onKakaoCallbackFailure(String errorMsg) {
                CallNativeTS(_cbFailure, errorMsg);
                UnregisterNativeCallbackTS(_cbSuccess);
                UnregisterNativeCallbackTS(_cbFailure);
            }
        }
    }

    /**
     * Writes are batched in one shared editor, opened lazily by set or remove and committed by
     * save. As with any SharedPreferences.Editor, the edits are not visible to get or contain
     * until that commit.
     */
    public static class NativeSharedPreferences {
        /**
         * Null means no batch is pending; a non-null editor keeps collecting changes across set
         * and remove calls.
         */
        private static SharedPreferences.Editor _editor;
        private static SharedPreferences.Editor openEditor() {
            if(_editor == null) _editor = Pati.getInstance().getSharedPreferences().edit();
            return _editor;
        }

        public static void load() {
            Pati.getInstance().loadSharedPreferences();
        }

        public static boolean save() {
            // Returns false when nothing is pending or when commit fails. On failure the same
            // editor object is kept and reused by later set and remove calls. Only a successful
            // commit clears it, so the next set starts a fresh editor.
            if(_editor == null || !_editor.commit()) {
                return false;
            }
            _editor = null;
            return true;
        }

        /**
         * Returns false if either the Pati instance or its loaded preferences is missing, so load
         * should run first.
         */
        public static boolean contain(String key) {
            if(Pati.getInstance() == null) {
                Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance. key : " + key);
                return false;
            }

            if(Pati.getInstance().getSharedPreferences() == null) {
                Log.e("libpatisdk", "NativeSharedPref accessed non-loaded Shared Preferences Instance. key : " + key);
                return false;
            }

            return Pati.getInstance().getSharedPreferences().contains(key);
        }

        /**
         * Returns an empty string, not defaultValue, when the Pati instance is missing.
         */
        public static String get(String key, String defaultValue) {
            if(Pati.getInstance() == null) {
                Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance.");
                return "";
            }
            return Pati.getInstance().getSharedPreferences().getString(key, defaultValue);
        }

        public static void set(String key, String value) {
            if(Pati.getInstance() == null) {
                Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance.");
                return;
            }
            // Only queues the change in the shared editor; nothing is stored until save succeeds.
            openEditor().putString(key, value);
        }

        public static void remove(String key) {
            if(Pati.getInstance() == null) {
                Log.e("libpatisdk", "[PATI] NativeSharedPref accessed non-initialized Pati Instance.");
                return;
            }
            openEditor().remove(key);
        }
    }

    /**
     * The four setters only forward to static HttpRequest methods.
     */
    public static class NativeHttpRequest {
        public static void setTestMode(String hostname) {
            HttpRequest.setTestMode(hostname);
        }

        public static void setClientKey(String clientKey) {
            HttpRequest.setClientKey(clientKey);
        }

        public static void setSessionCookie(String sessionCookie) {
            HttpRequest.setSessionCookie(sessionCookie);
        }

        public static void clearCookie() {
            HttpRequest.clearCookie();
        }

        /**
         * JSON parsing happens on the calling thread, so a bad jsonParams is reported as -800
         * before any request starts. The request is handed to ThreadPool, and its callbacks
         * deliver the result and release both IDs.
         */
        public static void postRequestJSON(final String gateway, final String jsonParams, final boolean useSessionId, final int cbSuccess, final int cbFailure) {
            try {
                JSONObject postJson = new JSONObject(jsonParams);
                ThreadPool.execute(new HttpRequest(gateway, true, postJson, useSessionId) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A null response is delivered as an empty string instead of an object.
                        if(response != null) {
                            CallNativeTS(cbSuccess, response.toString());
                        } else {
                            CallNativeTS(cbSuccess, "");
                        }
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, JSONObject errorInfoJSON) {
                        // errorInfoJSON may be null, and CallNativeFailure substitutes an empty
                        // object; errorCode keeps HttpRequest's numeric value.
                        CallNativeFailure(cbFailure, errorCode, errorMsg, errorInfoJSON);
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }
                });
            } catch (JSONException e) {
                CallNativeJSONException(cbFailure);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
            }
        }

        /**
         * Same flow as postRequestJSON with a second JSON object describing files. If either
         * document fails to parse, the -800 report is sent.
         */
        public static void postRequestJSONWithFiles(final String gateway, final String jsonParams, final String jsonFiles, final boolean useSessionId, final int cbSuccess, final int cbFailure) {
            try {
                JSONObject postJson = new JSONObject(jsonParams);
                JSONObject fileJson = new JSONObject(jsonFiles);
                ThreadPool.execute(new HttpRequest(gateway, true, postJson, fileJson, useSessionId) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if(response != null) {
                            CallNativeTS(cbSuccess, response.toString());
                        } else {
                            CallNativeTS(cbSuccess, "");
                        }
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, JSONObject errorInfoJSON) {
                        CallNativeFailure(cbFailure, errorCode, errorMsg, errorInfoJSON);
                        UnregisterNativeCallbackTS(cbSuccess);
                        UnregisterNativeCallbackTS(cbFailure);
                    }
                });
            } catch (JSONException e) {
                CallNativeJSONException(cbFailure);
                UnregisterNativeCallbackTS(cbSuccess);
                UnregisterNativeCallbackTS(cbFailure);
            }
        }
    }

    /**
     * Keeps one process-wide purchase result callback. setPurchaseResultCallback must run before
     * purchaseCashProduct, which refuses with -712 otherwise. The callPurchaseResult methods
     * forward to whatever callback is current.
     */
    public static class NativePayment {
        // purchase Result Callback is unique.
        private static Callback.PurchaseCashProductResult _purchaseResultCallback;
        /**
         * Stays -1 until a callback ID is recorded. It is used only to release the previous ID
         * when a new callback replaces it.
         */
        private static int _purchaseResultCallbackNativeID = -1;

        /**
         * Pairs a purchase data string with its signature; both are set in the constructor and
         * only read afterwards.
         */
        public static class PurchaseResult {
            private String _data;
            private String _signature;

            public PurchaseResult(String data, String signature) {
                _data = data;
                _signature = signature;
            }

            public String getData() {
                return _data;
            }

            public String getSignature() {
                return _signature;
            }

        }

        /**
         * Forwards a validated result to the current callback, whose onResult wraps it with
         * success set to true.
         */
        public static void callPurchaseResultSuccess(JSONObject result) {
            _purchaseResultCallback.onResult(true, result);
        }

        /**
         * Builds {"code":code,"msg":msg}; if that fails, null is passed and onResult turns it into
         * its -800 reply. For code "-720" and msg "payment disabled", native code receives
         * {"success":false,"result":{"code":"-720","msg":"payment disabled"}}.
         */
        public static void callPurchaseResultFailure(String code, String msg) {
            try {
                JSONObject result = new JSONObject();
                result.put("code", code);
                result.put("msg", msg);
                _purchaseResultCallback.onResult(false, result);
            } catch (JSONException je) {
                _purchaseResultCallback.onResult(false, null);
            }
        }

        public static void retrieveCashProducts(final String productIDList, final int nativeCallbackSuccess, final int nativeCallbackFailure) {
            // The callback is created first so every branch, guards included, reports through it
            // and frees both IDs. Its failure JSON quotes errorCode as a string, for example
            // {"errorCode":"-720","errorMsg":"payment disabled","otherInfos":{}}, unlike the
            // numeric code from CallNativeFailure.
            Callback.GetCashProducts callback = new Callback.GetCashProducts() {
                @Override
                public void onSuccess(JSONObject cashProductsJSONObject) {
                    CallNativeTS(nativeCallbackSuccess, cashProductsJSONObject.toString());
                    UnregisterNativeCallbackTS(nativeCallbackSuccess);
                    UnregisterNativeCallbackTS(nativeCallbackFailure);
                }

                @Override
                public void onFailure(String errorCode, String errorMsg, JSONObject otherInfos) {
                    if(otherInfos == null) otherInfos = new JSONObject();
                    CallNativeTS(nativeCallbackFailure, String.format("{ \"errorCode\":\"%s\", \"errorMsg\":%s, \"otherInfos\":%s }",
                            errorCode, JSONObject.quote(errorMsg), otherInfos.toString()));
                    UnregisterNativeCallbackTS(nativeCallbackSuccess);
                    UnregisterNativeCallbackTS(nativeCallbackFailure);
                }
            };

            if(Pati.getInstance().isPaymentDisabled()) {
                callback.onFailure("-720", "payment disabled", null);
                return;
            }
            // The market decides the form of productIDList: GOOGLE parses it as JSON, while NSTORE
            // receives the raw string.
            Pati.MARKET market = Pati.getInstance().getMarketEnum();
            switch (market) {
                case GOOGLE:
                    try {
                        JSONObject cashProductListJSONObject = new JSONObject(productIDList);
                        IAPGooglePlay.getInstance().getCashProducts(Pati.getInstance().getContext(), cashProductListJSONObject, callback);
                    } catch (JSONException je) {
                        callback.onFailure("-800", "invalid json in native interface", new JSONObject());
                    }
                    break;
                case NSTORE:
                    IAPNaver.getInstance().requestProductInfos(productIDList, callback);
                    break;
                case TSTORE:
                    // TSTORE returns the parsed product list as the success result without any
                    // store query.
                    try {
                        JSONObject cashProductListJSONObject = new JSONObject(productIDList);
                        callback.onSuccess(cashProductListJSONObject);
                    } catch(JSONException je) {
                        callback.onFailure("-800", "invalid json in native interface", new JSONObject());
                    }
                    break;
                default:
                    callback.onFailure("-713", "can't found market. payment unavailable.", null);
                    break;
            }
        }

        /**
         * Replaces any earlier callback, releasing the previous native ID first. The new ID is not
         * released after a result, because one callback serves every later purchase until it is
         * replaced.
         */
        public static void setPurchaseResultCallback(final int nativeCallback) {
            if(_purchaseResultCallback != null) {
                _purchaseResultCallback = null;
                UnregisterNativeCallbackTS(_purchaseResultCallbackNativeID);
            }

            // set convert result function
            _purchaseResultCallback = new Callback.PurchaseCashProductResult() {
                @Override
                public void onResult(boolean isSuccess, JSONObject result) {
                    // Wraps each outcome as {"success":...,"result":...}. If building fails, a
                    // fixed -800 reply is sent instead.
                    try {
                        if(result == null) throw new JSONException(""); // a null result is reported through the JSON exception path
                        JSONObject returnData = new JSONObject();
                        returnData.put("success", isSuccess);
                        returnData.put("result", result);
                        CallNativeTS(nativeCallback, returnData.toString());
                    } catch (JSONException e) {
                        CallNativeTS(nativeCallback, "{ \"success\":false, \"result\":{ \"code\":\"-800\", \"msg\":\"invalid JSON Exception.\" } }");
                    }
                }
            };

            // With payment disabled, the ID is still recorded and the new callback kept, then an
            // immediate -720 result is delivered through it.
            if(Pati.getInstance().isPaymentDisabled()) {
                _purchaseResultCallbackNativeID = nativeCallback;
                callPurchaseResultFailure("-720", "payment disabled");
                return;
            }

            Pati.MARKET market = Pati.getInstance().getMarketEnum();
            switch (market) {
                case GOOGLE:
                    // onCallbackReady runs after _purchaseResultCallback was assigned above, so
                    // any callPurchaseResultSuccess or callPurchaseResultFailure from then on
                    // finds it set.
                    IAPGooglePlay.onCallbackReady();
                    _purchaseResultCallbackNativeID = nativeCallback;
                    break;
                case NSTORE:
                    IAPNaver.onCallbackReady();
                    _purchaseResultCallbackNativeID = nativeCallback;
                    break;
                case TSTORE:
                    IAPTstore.onCallbackReady();
                    _purchaseResultCallbackNativeID = nativeCallback;
                    break;
                // For an unknown market, the -713 result goes through the new callback, then the
                // ID is released and the callback cleared, so purchaseCashProduct will refuse with
                // -712.
                default:
                    callPurchaseResultFailure("-713", "can't found market. payment unavailable.");
                    UnregisterNativeCallbackTS(nativeCallback);
                    _purchaseResultCallback = null;
            }
        }

        /**
         * Takes no success ID; validatePurchase reports outcomes through the purchase result
         * callback instead.
         */
        public static void purchaseCashProduct(final String productID, final String itmCode, final int nativeCallbackFailure) {
            Callback.PurchaseCashProductFailure callback = new Callback.PurchaseCashProductFailure() {
                @Override
                public void onFailure(String errorCode, String errorMsg, JSONObject otherInfos) {
                    if(otherInfos == null) otherInfos = new JSONObject();
                    CallNativeTS(nativeCallbackFailure, String.format("{ \"errorCode\":\"%s\", \"errorMsg\":%s, \"otherInfos\":%s }",
                            errorCode, JSONObject.quote(errorMsg), otherInfos.toString()));
                    UnregisterNativeCallbackTS(nativeCallbackFailure);
                }
            };

            if(Pati.getInstance().isPaymentDisabled()) {
                callback.onFailure("-720", "payment disabled", null);
                return;
            }

            // This check comes after the payment-disabled guard, so with payment disabled the
            // caller gets -720 even when no result callback is set.
            if(_purchaseResultCallback == null) {
                callback.onFailure("-712", "purchase callback must be settled", null);
                return;
            }

            Pati.MARKET market = Pati.getInstance().getMarketEnum();
            switch (market) {
                case GOOGLE:
                    IAPGooglePlay.getInstance().purchaseProduct(productID, itmCode, callback);
                    break;
                case NSTORE:
                    // These two stores never receive the failure callback, so its ID is released
                    // right away.
                    IAPNaver.getInstance().requestPayment(90002, productID, itmCode);
                    UnregisterNativeCallbackTS(nativeCallbackFailure);
                    break;
                case TSTORE:
                    IAPTstore.getInstance().requestPayment(productID, itmCode);
                    UnregisterNativeCallbackTS(nativeCallbackFailure);
                    break;
                default:
                    break;
            }
        }

        public static void validatePurchase(JSONObject postJson, final String sendURL) {
            // Posts postJson on ThreadPool to "/c/" plus the game ID, "/payment/validate/" and
            // sendURL; game ID 7 with sendURL "google" gives "/c/7/payment/validate/google".
            // Results go to the purchase result callback, not to a per-call ID.
            ThreadPool.execute(new HttpRequest("/c/" + String.valueOf(Pati.getInstance().getGameId()) + "/payment/validate/" + sendURL, true, postJson, true) {
                @Override
                public void onSuccess(JSONObject response) {
                    Pati.MARKET market = Pati.getInstance().getMarketEnum();
                    switch (market) {
                        case GOOGLE:
                            // Consumes the product when a token came back, then strips token and
                            // sn so neither reaches native code. optString returns an empty string
                            // for a missing state, so anything other than "success" becomes a -713
                            // failure whose msg is the whole stripped response.
                            if(response.has("token"))
                                IAPGooglePlay.getInstance().consumeProduct(response.optString("token"));
                            response.remove("token");
                            response.remove("sn");
                            if(response.optString("state").equals("success"))
                                NativePayment.callPurchaseResultSuccess(response);
                            else
                                NativePayment.callPurchaseResultFailure("-713", response.toString());
                            break;
                        case NSTORE:
                            // Same steps as GOOGLE, keyed on paymentseq instead of token.
                            if(response.has("paymentseq"))
                                IAPNaver.getInstance().consumePurchase(response.optString("paymentseq"));
                            response.remove("paymentseq");
                            response.remove("sn");
                            if(response.optString("state").equals("success"))
                                NativePayment.callPurchaseResultSuccess(response);
                            else
                                NativePayment.callPurchaseResultFailure("-713", response.toString());
                            break;
                        case TSTORE:
                            // Clears the pending purchase by sn before removing sn from the
                            // response; this runs even when sn is absent, passing an empty string.
                            IAPTstore.getInstance().removePendingPurchaseSerial(response.optString("sn"));
                            response.remove("sn");
                            if(response.optString("state").equals("success"))
                                NativePayment.callPurchaseResultSuccess(response);
                            else
                                NativePayment.callPurchaseResultFailure("-713", response.toString());
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, JSONObject errorInfoJSON) {
                    // Request failures keep HttpRequest's numeric code, turned into text for the
                    // result callback's code field.
                    Log.e("libpatisdk", "[PATI] Inapp Purchase failed. code : " + String.valueOf(errorCode) + ", msg : " + errorMsg);
                    NativePayment.callPurchaseResultFailure(String.valueOf(errorCode), errorMsg);
                }
            });
        }
    }
}
