/*
 * Wraps the Facebook Android SDK session for one Activity: login with basic profile fields, friend
 * lists, permission queries and removal, and request or feed dialogs. Most operations first get a
 * session from prepareSession, then hand a Graph request to addRequest or a DialogHelper to
 * addDialog. If the session is already open, the work runs on the UI thread at once; otherwise it
 * waits in _reqList or _dialogList. SessionStatusCallback routes every SDK status change into
 * onSessionStateChange, which empties both queues, running the items when the session opens and
 * failing them when it closes. The host Activity must forward its lifecycle calls and
 * onActivityResult so UiLifecycleHelper can track the session and native share dialogs.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.CookieSyncManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound to a single host Activity, since _activity, the UI helper and the queues all come from the
 * caller passed to the constructor.
 */
class Facebook {
    /**
     * Registered with UiLifecycleHelper and with every session open call made here, so session
     * transitions from either path land in onSessionStateChange.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    }

    /**
     * Pairs a Graph request with what to do if the session closes before it is sent; each
     * operation subclasses it anonymously to turn that close into its own failure callback.
     */
    public abstract static class RequestWithCallback {
        public com.facebook.Request request;

        public RequestWithCallback(com.facebook.Request request) {
            this.request = request;
        }

        /**
         * Run on the UI thread by onSessionStateChange when the session closes while this request
         * is still queued; exception is whatever the SDK passed with the state change and may be
         * null.
         */
        public abstract void SessionFailure(SessionState state, Exception exception);

    }

    /**
     * Chooses the branch in DialogHelper.show: REQUEST opens an app request web dialog, FEED a
     * native share dialog or a feed web dialog.
     */
    private static enum DIALOG_TYPE {
        REQUEST, FEED
    }

    /**
     * A deferred dialog: holds what is needed to show it once a session is open, so addDialog can
     * queue it in _dialogList until onSessionStateChange empties that list.
     */
    private class DialogHelper {
        private final DIALOG_TYPE _type;
        private Bundle _parameters;
        /**
         * Gets the dialog outcome; onSessionStateChange also reads it directly to report a failure
         * when the session closes before the dialog is shown.
         */
        private Callback.FacebookDialogAction _callback;

        public DialogHelper(DIALOG_TYPE type, Bundle parameters,
                            Callback.FacebookDialogAction callback) {
            _type = type;
            _parameters = parameters;
            _callback = callback;
        }

        /**
         * Must run on the UI thread; addDialog and onSessionStateChange both post it through
         * runOnUiThread. The dialogs are built on the outer _activity.
         */
        public void show(Activity caller, Session session) {
            switch (_type){
                case REQUEST:
                {
                    WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(_activity, session,
                            _parameters);
                    builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle bundle, FacebookException exception) {
                            // A user cancel arrives as FacebookOperationCanceledException, so the
                            // first argument tells the callback whether the failure was a cancel.
                            if (exception != null) {
                                _callback.onFacebookDialogActionFailure(
                                        exception instanceof com.facebook.FacebookOperationCanceledException,
                                        exception.getMessage());
                            } else {
                                // With no exception, a result bundle lacking a "request" id still
                                // means the dialog closed without sending, so it is reported as a
                                // cancel.
                                final String request = bundle.getString("request");
                                if (request != null) {
                                    _callback.onFacebookDialogActionSuccess(request);
                                } else {
                                    _callback.onFacebookDialogActionFailure(true, "user canceled request");
                                }
                            }
                        }
                    });
                    WebDialog requestDialogFragment = builder.build();
                    requestDialogFragment.show();
                }
                break;
                case FEED:
                {
                    // The native share dialog is used when the installed Facebook app supports it;
                    // its result comes back through onActivityResult, not through a listener here.
                    if (FacebookDialog.canPresentShareDialog(_activity,
                            FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                        final FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(_activity);
                        if (_parameters.containsKey("name"))
                            builder.setName(_parameters.getString("name"));
                        if (_parameters.containsKey("caption"))
                            builder.setCaption(_parameters.getString("caption"));
                        if (_parameters.containsKey("description"))
                            builder.setDescription(_parameters.getString("description"));
                        if (_parameters.containsKey("link"))
                            builder.setLink(_parameters.getString("link"));
                        if (_parameters.containsKey("picture"))
                            builder.setPicture(_parameters.getString("picture"));
                        final FacebookDialog.PendingCall call = builder.build().present();
                        // The callback is stored under the pending call's request code and the
                        // call is tracked by the UI helper, so onActivityResult can match the
                        // returned result to this callback.
                        _dialogCallbacks.put(call.getRequestCode(), _callback);
                        _uiHelper.trackPendingDialogCall(call);
                    } else {
                        // Used when no native share dialog is available: log in first, then show
                        // the web feed dialog on the session that is now active.
                        login(new FacebookCallback.Login() {
                            @Override
                            public void onLoginSuccess(String facebookID, String token, JSONObject userInfo) {
                                // Writes the in-memory cookies to persistent storage before the
                                // WebView-based feed dialog opens.
                                CookieSyncManager.getInstance().sync();

                                WebDialog.FeedDialogBuilder builder = (new WebDialog.FeedDialogBuilder(_activity,
                                        Session.getActiveSession(),
                                        _parameters))
                                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                            @Override
                                            public void onComplete(Bundle bundle, FacebookException exception) {
                                                if (exception != null) {
                                                    _callback.onFacebookDialogActionFailure(
                                                            exception instanceof FacebookOperationCanceledException, exception.getMessage());
                                                } else {
                                                    // A feed post counts as a success only when the web
                                                    // dialog returns a post_id; otherwise it is treated
                                                    // as a user cancel.
                                                    final String publishId = bundle.getString("post_id");
                                                    if (publishId != null) {
                                                        _callback.onFacebookDialogActionSuccess(publishId);
                                                    } else {
                                                        _callback.onFacebookDialogActionFailure(true, "user canceled request");
                                                    }
                                                }
                                            }
                                        });
                                WebDialog feedDialogFragment = builder.build();
                                feedDialogFragment.show();
                            }

                            @Override
                            public void onLoginFailure(String error) {
                                // A login failure is not a cancel, so the first argument is false.
                                _callback.onFacebookDialogActionFailure(false, error);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Requests waiting for the session to open or close. Both lists are synchronized wrappers, and
     * the methods that add to them or empty them also hold the instance lock.
     */
    private List<RequestWithCallback> _reqList;
    private List<DialogHelper> _dialogList;
    private Activity _activity;
    /**
     * Native share dialog callbacks keyed by PendingCall request code; onActivityResult removes an
     * entry once it reports that entry's result.
     */
    private SparseArray<Callback.FacebookDialogAction> _dialogCallbacks;
    private UiLifecycleHelper _uiHelper;
    private Session.StatusCallback _statusCallback;

    /**
     * Call from the Activity's onCreate; savedInstanceState goes to UiLifecycleHelper.onCreate so
     * a session saved across Activity recreation can be restored.
     */
    public Facebook(Activity caller, Bundle savedInstanceState) {
        _activity = caller;
        _reqList = Collections.synchronizedList(new ArrayList<RequestWithCallback>());
        _dialogList = Collections.synchronizedList(new ArrayList<DialogHelper>());
        _dialogCallbacks = new SparseArray<Callback.FacebookDialogAction>();
        _statusCallback = new SessionStatusCallback();
        _uiHelper = new UiLifecycleHelper(caller, _statusCallback);
        _uiHelper.onCreate(savedInstanceState);
    }

    public void onPause() {
        _uiHelper.onPause();
    }

    /**
     * Replays the state of an already open or closed session through onSessionStateChange before
     * the helper resumes, so work queued while the Activity was away is run or failed. A session
     * in any other state is left to its own pending transition.
     */
    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
        _uiHelper.onResume();
    }

    public void onStop() {
        _uiHelper.onStop();
    }

    public void onDestory() {
        _uiHelper.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        _uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Must be called from the Activity's onActivityResult. The helper passes native share dialog
     * results to the callback here, which finds the stored callback by request code; results whose
     * code has no entry are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        _uiHelper.onActivityResult(requestCode, resultCode, intent,
            new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    Callback.FacebookDialogAction callback = _dialogCallbacks.get(pendingCall.getRequestCode());
                    if (callback != null) {
                        callback.onFacebookDialogActionFailure(false, error.getMessage());
                        _dialogCallbacks.remove(pendingCall.getRequestCode());
                    }
                }

                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    final Callback.FacebookDialogAction callback = _dialogCallbacks.get(pendingCall.getRequestCode());
                    if (callback != null) {
                        // The completion gesture decides the outcome: "post" gives success with
                        // the post id, "cancel" a failure flagged as a cancel, and any other
                        // gesture a non-cancel failure whose message is the gesture itself.
                        final String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
                        final boolean canceled = gesture.equals("cancel");
                        if (gesture.equals("post")) {
                            callback.onFacebookDialogActionSuccess(FacebookDialog.getNativeDialogPostId(data));
                        } else {
                            callback.onFacebookDialogActionFailure(canceled, gesture);
                        }
                        _dialogCallbacks.remove(pendingCall.getRequestCode());
                    }
                }
            });
    }

    /**
     * Returns the session that queued work will use. An active session that is neither open nor
     * closed is opened for reading with public_profile and user_friends. In every other case,
     * including no active session, Session.openActiveSession is called with the login UI allowed.
     * Either way _statusCallback receives the later state changes.
     */
    public Session prepareSession() {
        Session session = Session.getActiveSession();
        if (session != null && !session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(_activity)
                    .setPermissions(Arrays.asList(new String[]{"public_profile", "user_friends"}))
                    .setCallback(_statusCallback));
        } else {
            session = Session.openActiveSession(_activity, true, _statusCallback);
        }
        return session;
    }

    /**
     * Sends the request at once if the session is open, posting executeAsync to the UI thread;
     * otherwise it queues the request for onSessionStateChange. Being synchronized like that
     * method, it cannot add to the queue while the queue is being emptied.
     */
    public synchronized void addRequest(Session session, final RequestWithCallback request) {
        if (session.isOpened()) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    request.request.executeAsync();
                }
            });
        }
        else _reqList.add(request);
    }

    /**
     * Same open-or-queue rule as addRequest, applied to dialogs.
     */
    public synchronized void addDialog(final Session session, final DialogHelper dialogHelper) {
        if (session.isOpened()) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogHelper.show(_activity, session);
                }
            });
        } else _dialogList.add(dialogHelper);
    }

    /**
     * Gets a session and queues a /me request for id, name and picture. fbCallback hears the
     * result either from the request callback or, if the session closes first, from
     * SessionFailure.
     */
    public void login(final FacebookCallback.Login fbCallback) {
        final Session session = prepareSession();
        com.facebook.Request request = com.facebook.Request.newMeRequest(session,
                new com.facebook.Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, com.facebook.Response response) {
                        // A null user means no profile came back; the raw response body, if any,
                        // is passed on as the error text.
                        if (user == null) {
                            fbCallback.onLoginFailure(
                                    response != null ? response.getRawResponse() : "unknown error");
                        } else if (response.getError() != null) {
                            // Error text is "code, message": code 100 with message "bad field"
                            // gives "100, bad field".
                            fbCallback.onLoginFailure(String.format("%d, %s",
                                                response.getError().getErrorCode(),
                                                response.getError().getErrorMessage()));
                        } else {
                            JSONObject userinfo = new JSONObject();
                            try {
                                // get facebook profile picture url
                                try {
                                    // A missing picture, data or url throws NullPointerException,
                                    // which is only logged, so login still succeeds with userinfo
                                    // lacking fbpic.
                                    GraphObject picobj = user.getPropertyAs("picture", GraphObject.class).getPropertyAs("data", GraphObject.class);
                                    String fbpic = picobj.getProperty("url").toString();
                                    userinfo.put("fbpic", fbpic);
                                } catch (NullPointerException e) {
                                    Log.e("libpatisdk", "get facebook pic url failed");
                                }
                                userinfo.put("fbname", user.getName());
                            } catch (JSONException e) {
                                Log.e("libpatisdk", e.getMessage());
                            }
                            CookieSyncManager.getInstance().sync();
                            // Success passes the user id, the session's access token and a JSON
                            // object with fbname and, when found, fbpic.
                            fbCallback.onLoginSuccess(user.getId(), session.getAccessToken(), userinfo);
                        }
                    }
                }
        );
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name, picture");
        request.setParameters(parameters);
        // If the session closes before this request is sent, a cancel is reported as "user
        // canceled" and any other close as the name of the state.
        addRequest(session, new RequestWithCallback(request) {
            @Override
            public void SessionFailure(SessionState state, Exception exception) {
                if (exception != null && exception instanceof com.facebook.FacebookOperationCanceledException) {
                    fbCallback.onLoginFailure("user canceled");
                    return;
                }
                fbCallback.onLoginFailure(String.valueOf(state));
            }
        });
    }

    /**
     * Fetches friends in two chained Graph calls: me/friends first, then me/invitable_friends only
     * after the first succeeds, and passes both maps to onGetFriendsSuccess. An error in either
     * step ends the chain with one onGetFriendsFailure.
     */
    public void getFriend(final FacebookCallback.GetFriends fbCallback) {
        final Session session = prepareSession();
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture");
        // Both requests share this bundle, so they ask for the same fields and up to 5000 entries;
        // only the "data" list of the first response page is read.
        parameters.putInt("limit", 5000);

        Request app_friendsrequest = Request.newGraphPathRequest(session,
                "me/friends", null);
        // Built here but sent only from inside the first request's success callback, so the two
        // calls never run at the same time.
        final Request noapp_friendsrequest = Request.newGraphPathRequest(session,
                "me/invitable_friends", null);

        app_friendsrequest.setParameters(parameters);
        noapp_friendsrequest.setParameters(parameters);

        app_friendsrequest.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                try {
                    if (response.getError() != null) {
                        fbCallback.onGetFriendsFailure
                            (String.format("%d, %s",
                                response.getError().getErrorCode(),
                                response.getError().getErrorMessage()));
                    } else {
                        GraphObject gObj = response.getGraphObject();
                        List<GraphUser> friends = gObj.getPropertyAsList("data", GraphUser.class);
                        // Maps friend id to {fbname, fbpic}; if an id appears twice,
                        // JSONObject.put keeps only the last entry.
                        JSONObject app_finfos = new JSONObject();
                        for (GraphUser friend : friends) {
                            final String friend_fbid = friend.getId();
                            final String friend_name =  friend.getName();
                            // A friend without picture.data.url throws here, and the outer catch
                            // turns that into a failure for the whole call.
                            GraphObject picobj = friend.getPropertyAs("picture", GraphObject.class).getPropertyAs("data", GraphObject.class);
                            final String friend_pic =  picobj.getProperty("url").toString();

                            JSONObject finfo = new JSONObject();
                            finfo.put("fbname", friend_name);
                            finfo.put("fbpic", friend_pic);
                            app_finfos.put(friend_fbid, finfo);
                        }

                        // 取得 NON-APP friend 資訊
                        noapp_friendsrequest.setCallback(new Request.Callback() {
                            public void onCompleted(Response response) {
                                try {
                                    if (response.getError() != null) {
                                        fbCallback.onGetFriendsFailure
                                            (String.format("%d, %s",
                                                response.getError().getErrorCode(),
                                                response.getError().getErrorMessage()));
                                    } else {
                                        GraphObject gObj = response.getGraphObject();
                                        List<GraphUser> friends =
                                            gObj.getPropertyAsList("data", GraphUser.class);
                                        JSONObject noapp_finfos = new JSONObject();
                                        for (GraphUser friend : friends) {
                                            final String friend_fbid = friend.getId();
                                            final String friend_name =  friend.getName();
                                            GraphObject picobj = friend.getPropertyAs("picture", GraphObject.class).getPropertyAs("data", GraphObject.class);
                                            final String friend_pic =  picobj.getProperty("url").toString();

                                            JSONObject finfo = new JSONObject();
                                            finfo.put("fbname", friend_name);
                                            finfo.put("fbpic", friend_pic);
                                            noapp_finfos.put(friend_fbid, finfo);
                                        }

                                        // Both maps are delivered together, so the caller gets
                                        // neither if the second request fails.
                                        fbCallback.onGetFriendsSuccess(app_finfos, noapp_finfos);
                                    }
                                } catch (JSONException e) {
                                    fbCallback.onGetFriendsFailure
                                        ("invalid json error");
                                } catch (Exception e) {
                                    fbCallback.onGetFriendsFailure(e.toString());
                                }
                            }
                        });

                        // run noapp_friendsrequest
                        addRequest(session, new RequestWithCallback(noapp_friendsrequest) {
                            @Override
                            public void SessionFailure(SessionState state,
                                Exception exception) {
                                if (exception != null && exception instanceof com.facebook.FacebookOperationCanceledException) {
                                    fbCallback.onGetFriendsFailure("user canceled");
                                    return;
                                }
                                fbCallback.onGetFriendsFailure(String.valueOf(state));
                            }
                        });
                    }
                } catch (JSONException e) {
                    fbCallback.onGetFriendsFailure
                        ("invalid json error");
                } catch (Exception e) {
                    fbCallback.onGetFriendsFailure(e.toString());
                }
            }
        });

        // run app_friendsrequest
        addRequest(session, new RequestWithCallback(app_friendsrequest) {
            @Override
            public void SessionFailure(SessionState state, Exception exception) {
                if (exception != null && exception instanceof com.facebook.FacebookOperationCanceledException) {
                    fbCallback.onGetFriendsFailure("user canceled");
                    return;
                }
                fbCallback.onGetFriendsFailure(String.valueOf(state));
            }
        });
    }

    /**
     * Fills the feed parameters from _bundle, which is changed in place when given, with each
     * non-null argument overriding the key of the same name. It then closes the active session,
     * clears its token and prepares a new one, so the dialog is shown on a newly opened session.
     */
    public void publishFeedByDialog(Bundle _bundle, String name, String caption,
        String description, String link, String picture,
        final Callback.FacebookDialogAction callback) {

        Bundle params = (_bundle != null) ? _bundle : new Bundle();
        if (name != null)            params.putString("name", name);
        if (caption != null)        params.putString("caption", caption);
        if (description != null)    params.putString("description", description);
        if (link != null)            params.putString("link", link);
        if (picture != null)        params.putString("picture", picture);

        // 強制登出
        Session session = Session.getActiveSession();
        session.closeAndClearTokenInformation();

        session = prepareSession();
        addDialog(session, new DialogHelper(DIALOG_TYPE.FEED, params, callback));
    }

    /**
     * Values already in _bundle win: message and title come from the arguments only when the
     * bundle has no non-empty value for them. A bundle with title "Hi" and arguments title "Yo",
     * message "Join" yields title "Hi" and message "Join".
     */
    public void requestByDialog(Bundle _bundle, String title, String message, final Callback.FacebookDialogAction callback) {
        Bundle params = _bundle != null ? _bundle : new Bundle();
        if (params.getString("message", "").isEmpty() && message != null)
            params.putString("message", message);
        if (params.getString("title", "").isEmpty() && title != null)
            params.putString("title", title);

        Session session = prepareSession();
        addDialog(session, new DialogHelper(DIALOG_TYPE.REQUEST, params, callback));
    }

    /**
     * Closes the active session and clears its cached token, unless the session is already closed.
     */
    public void logout() {
        Session s = Session.getActiveSession();;
        if (!s.isClosed()) {
            s.closeAndClearTokenInformation();
        }
    }

    /**
     * Runs only on an open session: it sends DELETE me/permissions and, once a response arrives,
     * closes the session and clears its token without looking at the response.
     */
    public void unregister() {
        final Session session = Session.getActiveSession();
        if (!session.isOpened()) {
            Log.e("libpatisdk", "[PATI] session is not valid for facebook unregister");
            return;
        }
        com.facebook.Request request =
            com.facebook.Request.newGraphPathRequest(session, "me/permissions", null);
        request.setHttpMethod(HttpMethod.DELETE);
        request.setCallback(new com.facebook.Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                session.closeAndClearTokenInformation();
            }
        });
        addRequest(session, new RequestWithCallback(request) {
            public void SessionFailure(SessionState state, Exception exception) {
                Log.e("libpatisdk", "[PATI] session is not valid for facebook unregister");
            }
        });
    }

    /**
     * Returns false without asking the SDK when the active session is closed; otherwise the
     * session itself answers for the permission.
     */
    public boolean isGrantedPermission(String permission) {
        Session s = Session.getActiveSession();
        if (s.isClosed()) {
            Log.w("libpatisdk", "facebook permission check require facebook login");
            return false;
        }
        return s.isPermissionGranted(permission);
    }

    /**
     * Queues GET me/permissions, turns each entry of the response's data list into {status,
     * permission} and delivers the array as a JSON string. Any exception while reading the
     * response, including a missing graph object, goes to onGetPermissionFailure with its message.
     */
    public void getPermissions(final FacebookCallback.GetPermissions callback) {
        final Session session = prepareSession();
        Request
            request = Request.newGraphPathRequest(session,  "me/permissions", null);
        request.setHttpMethod(HttpMethod.GET);
        request.setCallback(
            new com.facebook.Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    try {
                        JSONArray arr = new JSONArray();
                        // The format is like below.
                        // {
                        //   "data": [
                        //     {
                        //       "permission": "public_profile",
                        //       "status": "granted"
                        //     },
                        //     {
                        //       "permission": "user_friends",
                        //       "status": "granted"
                        //     }
                        //   ]
                        // }
                        GraphObject gObj = response.getGraphObject();
                        List<GraphObject>
                            permissions = gObj.getPropertyAsList("data", GraphObject.class);
                        for (GraphObject permission : permissions) {
                            Object status = permission.getProperty("status");
                            Object name = permission.getProperty("permission");

                            // JSONObject.put with a null value removes the key, so an entry
                            // missing a property produces an object without it.
                            JSONObject result = new JSONObject();
                            result.put("status", status);
                            result.put("permission", name);
                            arr.put(result);
                        }
                        callback.onGetPermissionSuccess(arr.toString());
                    } catch (Exception e) {
                        String errmsg = e.getMessage();
                        callback.onGetPermissionFailure(errmsg);
                    }
                }
            }
        );
        // A session close before this request is sent is only logged.
        addRequest (session, new RequestWithCallback(request) {
            public void SessionFailure(SessionState state, Exception exception) {
                Log.e("libpatisdk", "[PATI] session is not valid");
            }
        });
    }

    /**
     * Asks the session to show the permission prompt again for one read permission. Success is
     * reported as soon as the request is issued, not when the user answers; only an exception
     * thrown while issuing it becomes a failure.
     */
    public void reAskForDeclinedPermission(String permission,
                                           final FacebookCallback.ReAskPermission callback) {
        final Session session = prepareSession();
        try {
            session.requestNewReadPermissions(
                new Session.NewPermissionsRequest(_activity, permission));
            callback.onReAskPermissionSuccess();
        } catch (Exception e) {
            String errmsg = e.getMessage();
            callback.onReAskPermissionFailure(errmsg);
        }
    }

    /**
     * Empties both queues only for open or closed states; other states leave them untouched. On
     * open, each queued request is run and each dialog shown; on close, each request's
     * SessionFailure runs and each dialog's callback gets a failure. Items are removed before
     * their runnable is posted to the UI thread, so each is handled once.
     */
    private synchronized void onSessionStateChange(Session session, final SessionState state, final Exception exception) {
        if (state.isOpened()) {
            Iterator<RequestWithCallback> iter = _reqList.iterator();
            while (iter.hasNext()) {
                final RequestWithCallback request = iter.next();
                iter.remove();
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        request.request.executeAsync();
                    }
                });
            }

            Iterator<DialogHelper> dialogIter = _dialogList.iterator();
            while (dialogIter.hasNext()) {
                final DialogHelper dialog = dialogIter.next();
                dialogIter.remove();
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("libpatisdk", "session state changed");
                        dialog.show(_activity, session);
                    }
                });
            }

        } else if (state.isClosed()) {
            Iterator<RequestWithCallback> iter = _reqList.iterator();
            while (iter.hasNext()) {
                final RequestWithCallback request = iter.next();
                iter.remove();
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        request.SessionFailure(state, exception);
                    }
                });
            }

            Iterator<DialogHelper> dialogIter = _dialogList.iterator();
            while (dialogIter.hasNext()) {
                final DialogHelper dialog = dialogIter.next();
                dialogIter.remove();
                // The failure is flagged as a cancel only when the SDK passed
                // FacebookOperationCanceledException; any other close reports an empty message.
                if (exception != null && exception instanceof FacebookOperationCanceledException) {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog._callback.onFacebookDialogActionFailure(true, "user canceled operation.");
                        }
                    });
                } else {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog._callback.onFacebookDialogActionFailure(false, "");
                        }
                    });
                }
            }
        }
    }
}
