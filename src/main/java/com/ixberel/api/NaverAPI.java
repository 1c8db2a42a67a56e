/*
 * Wraps the Naver OAuth login SDK so a caller can log in, log out or unregister and get each
 * result back as a JSON string through a Callback.NaverCallback. The constructor configures the
 * shared OAuthLogin singleton, and every other method calls that same singleton. login moves onto
 * the UI thread, chooses a path from the stored login state and passes through one handler. On
 * success the handler fetches the user's profile XML on a ThreadPool thread and merges it with the
 * token fields. Failures are reported as JSON with code and msg keys through the two
 * callFailureCallback overloads.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class NaverAPI {
    /**
     * Context kept for every SDK call; login casts it to Activity, so calling login with a
     * non-Activity context throws ClassCastException.
     */
    Context _context;

    public NaverAPI(Context context, String clientId, String clientSecret, String clientName, String urlScheme) {
        this._context = context;

        // All methods below use this one OAuthLogin singleton, so this init call sets the client
        // credentials and scheme they run with.
        OAuthLogin.getInstance().init(context, clientId, clientSecret, clientName, urlScheme);

    }


    /**
     * On success the callback receives one JSON object with accessToken, refreshToken, expire,
     * tokenType, nuid, profile_url and nickname. The work is posted to the UI thread because one
     * path starts the SDK login Activity.
     */
    public void login(final Callback.NaverCallback callback) {
        final Context context = this._context;
        ((Activity) this._context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The state is read once, when the runnable runs, and it picks one of the branches
                // at the end of this method.
                OAuthLoginState state = OAuthLogin.getInstance().getState(context);
                // The same handler serves the stored-token, refresh and login-screen paths, so the
                // token and profile steps are written once; success reads the tokens the SDK now
                // holds.
                final OAuthLoginHandler handler = new OAuthLoginHandler() {
                    @Override
                    public void run(boolean success) {
                        if (success == true) {
                            final String accessToken = OAuthLogin.getInstance().getAccessToken(context);
                            String refreshToken = OAuthLogin.getInstance().getRefreshToken(context);
                            long expiresAt = OAuthLogin.getInstance().getExpiresAt(context);
                            String tokenType = OAuthLogin.getInstance().getTokenType(context);
                            // Final so the profile task can add its fields to this same object
                            // before sending it.
                            final JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("accessToken", accessToken);
                                jsonObj.put("refreshToken", refreshToken);
                                jsonObj.put("expire", expiresAt);
                                jsonObj.put("tokenType", tokenType);
                            }
                            catch (JSONException e) {
                                // A fixed literal is used here, so reporting the failure cannot
                                // itself raise another JSONException.
                                callback.onNaverCallbackFailure("{ \"errorCode\":\"PATI-5\", \"errorMsg\":\"invalid json\" }");
                                return;
                            }

                            // Naver profile call
                            ThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String profileUrl = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";
                                        // requestApi is a blocking network call, which is why it
                                        // runs on a pool thread; a null result is reported as
                                        // UNKNOWN_ERROR, code PATI-999.
                                        String apiResult = OAuthLogin.getInstance().requestApi(context, accessToken, profileUrl);
                                        Log.i("libpatisdk", String.format("profile response(%s)", String.valueOf(apiResult)));
                                        if (apiResult == null) {
                                            NaverAPI.this.callFailureCallback(callback, PATI_DEFINED_ERROR.UNKNOWN_ERROR);
                                            return;
                                        }

                                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                        // Entity references in the response are not expanded while
                                        // parsing.
                                        dbFactory.setExpandEntityReferences(false);
                                        DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
                                        // The string is encoded as UTF-8 bytes and parsed from
                                        // memory, so no second network read happens.
                                        Document  document   = dbBuilder.parse(new ByteArrayInputStream(apiResult.getBytes("UTF-8")));

                                        XPath xPath = XPathFactory.newInstance().newXPath();

                                        // An XPath STRING result is the empty string when the node
                                        // is missing; an empty resultCode then makes
                                        // Integer.valueOf throw NumberFormatException, which is
                                        // reported below as XML_PARSE_ERROR.
                                        String resultCode = (String) xPath.evaluate("/data/result/resultcode", document, XPathConstants.STRING);
                                        String resultMessage = (String) xPath.evaluate("/data/result/message", document, XPathConstants.STRING);
                                        Log.d("libpatisdk", String.format("response code(%s) msg(%s)", resultCode, resultMessage));

                                        // Any non-zero code ends the login: the stored token is
                                        // deleted and the raw text is kept, so resultCode "024" is
                                        // reported as "NAVR-024" with the server message.
                                        if (Integer.valueOf(resultCode) != 0) {
                                            OAuthLogin.getInstance().logoutAndDeleteToken(context);

                                            NaverAPI.this.callFailureCallback(callback, "NAVR-"+resultCode, resultMessage);
                                            return;
                                        }

                                        // nuid
                                        long nuid = Long.parseLong((String) xPath.evaluate("/data/response/id", document, XPathConstants.STRING));
                                        // The id must parse as a long; a missing or non-numeric id
                                        // throws NumberFormatException, so a success callback
                                        // always carries a numeric nuid.
                                        jsonObj.put("nuid", nuid);

                                        // profile image url
                                        String profileUrlResult = (String) xPath.evaluate("/data/response/profile_image", document, XPathConstants.STRING);
                                        // A missing profile_image node yields an empty string, not
                                        // an error.
                                        jsonObj.put("profile_url", profileUrlResult);

                                        //  nickname
                                        String nickname = (String) xPath.evaluate("/data/response/nickname", document, XPathConstants.STRING);
                                        // Like profile_url, a missing nickname is sent as an empty
                                        // string.
                                        jsonObj.put("nickname", nickname);

                                        // Success is sent only after the token fields and all
                                        // three profile fields are in the object.
                                        callback.onNaverCallbackSuccess(jsonObj.toString());
                                    }
                                    catch (JSONException e) {
                                        callback.onNaverCallbackFailure("{ \"errorCode\":\"PATI-5\", \"errorMsg\":\"invalid json\" }");
                                    }
                                    catch (SAXException e) {
                                        // SAX, parser configuration, number, DOM, XPath and I/O
                                        // failures below all map to XML_PARSE_ERROR, code
                                        // "PATI-6", and each also prints its stack trace.
                                        NaverAPI.this.callFailureCallback(callback, PATI_DEFINED_ERROR.XML_PARSE_ERROR);
                                        Utility.printStackTrace(e);
                                    }
                                    catch (ParserConfigurationException e) {
                                        NaverAPI.this.callFailureCallback(callback, PATI_DEFINED_ERROR.XML_PARSE_ERROR);
                                        Utility.printStackTrace(e);
                                    }
                                    catch (NumberFormatException e) {
                                        NaverAPI.this.callFailureCallback(callback, PATI_DEFINED_ERROR.XML_PARSE_ERROR);
                                        Utility.printStackTrace(e);
                                    }
                                    catch (DOMException e) {
                                        NaverAPI.this.callFailureCallback(callback, PATI_DEFINED_ERROR.XML_PARSE_ERROR);
                                        Utility.printStackTrace(e);
                                    }
                                    catch (XPathExpressionException e) {
                                        NaverAPI.this.callFailureCallback(callback, PATI_DEFINED_ERROR.XML_PARSE_ERROR);
                                        Utility.printStackTrace(e);
                                    }
                                    catch (IOException e) {
                                        // This also catches UnsupportedEncodingException from
                                        // getBytes, which is a subclass of IOException.
                                        NaverAPI.this.callFailureCallback(callback, PATI_DEFINED_ERROR.XML_PARSE_ERROR);
                                        Utility.printStackTrace(e);
                                    }
                                }
                            });
                        }
                        else {
                            // Reached when the login screen or the token refresh reports failure;
                            // the SDK's last error code and description are forwarded unchanged.
                            String errorCode = OAuthLogin.getInstance().getLastErrorCode(context).getCode();
                            String errorDesc = OAuthLogin.getInstance().getLastErrorDesc(context);
                            NaverAPI.this.callFailureCallback(callback, errorCode, errorDesc);
                        }
                    }
                };

                // OK reuses the stored token. NEED_REFRESH_TOKEN refreshes it on a pool thread, as
                // the refresh blocks on the network, and fails like a login when no new token comes
                // back. NEED_LOGIN opens the SDK login screen, which calls the handler when it
                // closes. Any other state is reported as PATI-999.
                if (OAuthLoginState.OK.equals(state)) {
                    // Runs the handler right away on the UI thread; the profile request still goes
                    // to the pool from inside it.
                    handler.run(true);
                }
                else if (OAuthLoginState.NEED_REFRESH_TOKEN.equals(state))
                {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // A non-null refreshed token counts as success; here the handler runs
                            // on the pool thread and queues the profile task as another pool task.
                            handler.run(OAuthLogin.getInstance().refreshAccessToken(context) != null);
                        }
                    });
                }
                else if (OAuthLoginState.NEED_LOGIN.equals(state))
                {
                    // This needs an Activity to start the login screen; the SDK calls the handler
                    // when that screen closes.
                    OAuthLogin.getInstance().startOauthLoginActivity((Activity) context, handler);
                }
                else
                    NaverAPI.this.callFailureCallback(callback, "PATI-999", "naver instance is not initialized.");
            }
        });

    }

    /**
     * Reports "{}" right after calling logout, without checking any result, unlike unregister.
     */
    public void logout(final Callback.NaverCallback callback) {
        OAuthLogin.getInstance().logout(this._context);
        callback.onNaverCallbackSuccess("{}");
    }


    /**
     * Runs on the caller's thread; the boolean from logoutAndDeleteToken decides between the SDK's
     * last error and "{}".
     */
    public void unregister(final Callback.NaverCallback callback) {
        boolean isSuccessDeleteToken = OAuthLogin.getInstance().logoutAndDeleteToken(_context);

        if (!isSuccessDeleteToken) {
            this.callFailureCallback(callback, OAuthLogin.getInstance().getLastErrorCode(this._context).getCode(), OAuthLogin.getInstance().getLastErrorDesc(this._context));
        }
        else {
            callback.onNaverCallbackSuccess("{}");
        }
    }


    /**
     * Builds {code, msg} from a predefined error, with the code formatted by getErrorCode.
     */
    private void callFailureCallback(final Callback.NaverCallback callback, final PATI_DEFINED_ERROR patiDefinedError) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", patiDefinedError.getErrorCode());
            jsonObj.put("msg", patiDefinedError.getErrorMsg());
            callback.onNaverCallbackFailure(jsonObj.toString());
        }
        catch (JSONException e) {
            // A fixed literal keeps the failure report from raising JSONException again.
            callback.onNaverCallbackFailure("{ \"errorCode\":\"PATI-5\", \"errorMsg\":\"invalid json\" }");
        }
    }

    /**
     * Used for SDK error codes, "NAVR-" server codes and the literal "PATI-999"; the strings are
     * put into the JSON unchanged.
     */
    private void callFailureCallback(final Callback.NaverCallback callback, final String code, final String msg) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("code", code);
            jsonObj.put("msg", msg);
            callback.onNaverCallbackFailure(jsonObj.toString());
        }
        catch (JSONException e) {
            // A fixed literal is sent here too if building the JSON fails.
            callback.onNaverCallbackFailure("{ \"errorCode\":\"PATI-5\", \"errorMsg\":\"invalid json\" }");
        }
    }



    /**
     * Local error codes with their messages; only callFailureCallback formats them for the
     * callback.
     */
    private enum PATI_DEFINED_ERROR {
        NOT_INITIIALIZED(-1, "naver instance is not initialized"),
        LOGIN_IS_IN_PROGRESS(-2, "naver login is in progress"),
        LOGIN_REQUIRED(-3, "naver login is required"),
        USER_CANCELED(-4, "user canceled to select account"),
        INVALID_JSON(-5, "invalid json error"),
        XML_PARSE_ERROR(-6, "parsing response xml failed"),
        UNKNOWN_ERROR(-999, "unknown error occured")
        ;

        private final int _code;
        private final String _message;

        private PATI_DEFINED_ERROR(final int code, final String message) {
            this._code = code;
            this._message = message;
        }

        public String getErrorCode() {
            // The dash comes from the negative code itself: XML_PARSE_ERROR gives "PATI" + "-6" =
            // "PATI-6", and UNKNOWN_ERROR gives "PATI-999", the same text as the literal code in
            // login.
            return "PATI" + String.valueOf(this._code);
        }

        public String getErrorMsg() {
            return this._message;
        }
    }

}
