/*
 * Acts as the central entry point of an Android game SDK: one shared `Pati` object built from the
 * host `Activity` holds the context, preferences, market and payment settings. Optional
 * `KakaoAPI`, `Facebook`, `GooglePlusAPI` and `NaverAPI` singletons sit beside it in static
 * fields. The host calls `createInstance`, then `loadSharedPreferences`, the optional `init*`
 * methods and `initSDK`, and forwards its lifecycle callbacks (`onPause`, `onResume`, `onStop`,
 * `onDestroy`, `onActivityResult`) so they fan out to whichever store and social singletons exist.
 * Login, purchase and account operations are `native` methods, while web pages are opened through
 * `WebViewActivity` or `WebViewDialog`, filtered by a time-limited "don't open" list kept in
 * preferences.
 */
package com.ixberel.api;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kakao.api.Kakao;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class Pati {
	
	/**
	 * Replaced on every `createInstance` call and null before the first one; `getMarket` reaches
	 * the context through it, so it must be set before the market is read.
	 */
	private static Pati _sharedInstance;
    /**
     * Each social singleton is set only by its matching `init*` method and stays null otherwise,
     * which is why every forwarding method below checks for null first.
     */
    private static Facebook _sharedFacebookInstance;
    private static KakaoAPI _sharedKakaoInstance;
    private static GooglePlusAPI _sharedGooglePlusInstance;
    private static NaverAPI _sharedNaverInstance;
    
    public enum GENDER {
        Unknown, MALE, FEMALE;
    }
    
    public enum MARKET {
        GOOGLE,
        NSTORE,
        TSTORE,
        UNKNOWN,
    }
    
    /**
     * The declaration order is significant: `getLoggedInAuthType` converts the native integer by
     * ordinal (0 GUEST, 1 PATIFRIENDS, 2 KAKAO, 3 FACEBOOK), so reordering or inserting constants
     * changes what each native value means.
     */
    public enum AUTHTYPE {
        GUEST,
        PATIFRIENDS,
        KAKAO,
        FACEBOOK
    }
    
    /**
     * Maps the `com.ixberel.api.marketData` meta-data string to a `MARKET`; it is static but
     * refilled by each constructor call.
     */
    private static HashMap<String, MARKET> kMarkets;
    private static String kLastSessionStr = "PatiSessionString";
    private static String kLastAuthType = "PatiLastAuthType";
    private static String kLastTokenKey = "PushToken";
    private static String kGuestID = "PatiGuestID";
	private static String kGuestToken= "PatiGuestToken";
	// terms and policy
	private static String kTerms = "PatiTerms";
	private static String kTermsAgreed = "PatiTermsAgreed";
	private static String kTermsLastUpdate = "PatiTermsLastUpdate";
	public static String kGCMProjectNumber = "YOUR_GCM_PROJECT_NUMBER";

	
	
    public static final int GOOGLE_REQUEST_PURCHASE_PRODUCT = 90001;

	private Context _context;
	
	private SharedPreferences _pref;
	private boolean _disablePayment;
	private boolean _testMode;
	private boolean _loggedin;
	private int _gameId;
	private AuthInfo _auth;
	private String _market;
	private String _deviceId;
	
	private BroadcastReceiver _promoPushReceiver;
	
    public static void createInstance(Activity context) {
        _sharedInstance = new Pati(context);
    }
    public static Pati getInstance() {
        return _sharedInstance;
    }
    public static Facebook getFacebookInstance() {
        return _sharedFacebookInstance;
    }
    public static KakaoAPI getKakaoInstance() {
        return _sharedKakaoInstance;
    }
    public static GooglePlusAPI getGooglePlusInstance() {
        return _sharedGooglePlusInstance;
    }
    public static NaverAPI getNaverInstance() {
        return _sharedNaverInstance;
    }
	/**
	 * Must run before any method that reads `getSharedPreferences()` (session cookie, web-view
	 * suppression list), since `_pref` stays null until then.
	 */
	public void loadSharedPreferences()
	{
	    _pref = _context.getSharedPreferences("PatiPublishSDKPref", Activity.MODE_PRIVATE);
	}
	public SharedPreferences getSharedPreferences() { return _pref; }
	public Context getContext() { return _context; }
	public Activity getActivity() { return (Activity) _context; }
    /**
     * Each `init*` method unconditionally replaces the previous singleton and always returns true;
     * the boolean carries no failure information.
     */
    public boolean initKakao(String clientId, String clientSecret) {
        Pati._sharedKakaoInstance = new KakaoAPI(this._context, clientId, clientSecret);
        return true;
    }
    public boolean initFacebook(Bundle savedInstanceState) {
        Pati._sharedFacebookInstance = new Facebook((Activity) this._context, savedInstanceState);
        return true;
    }
    public boolean initGooglePlus() {
        return initGooglePlus(null);
    }
    public boolean initGooglePlus(Callback.BuildGoogleApiClient buildGoogleApiClient) {
    	Pati._sharedGooglePlusInstance = new GooglePlusAPI(buildGoogleApiClient);
		return true;
    }
    public boolean initNaver(String clientId, String clientSecret, String clientName, String urlScheme) {
        Pati._sharedNaverInstance = new NaverAPI(this._context, clientId, clientSecret, clientName, urlScheme);
        return true;
    }
    /**
     * Steps run in a fixed order and stop at the first failure: read the payment flag, verify
     * manifest permissions, create the notification channel, obtain a device id, then create the
     * store billing helper for the current market.
     */
    private boolean initSDKAndroid() {
		// meta-data: disablePayment
		try {
			// A missing `disablePayment` entry reads as false through `Bundle.getBoolean`, so
			// payments stay enabled by default.
			_disablePayment = _context.getPackageManager()
		            .getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA)
		            .metaData.getBoolean("com.ixberel.api.disablePayment");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("libpatisdk", "[PATI] invalid application context");
			return false;
		}
		// check AndroidManifest.xml
		if (!Utility.checkPermissionsInManifest(_context))
			return false;
		
		// The channel is created before the device-id check, so it exists even when initialization
		// later returns false.
		initNotificationChannel();

		// check internet, get device id
         _deviceId = Utility.getDeviceIdOrMac();
        if (_deviceId == null)
        {
            Log.e("libpatisdk", "[PATI] internet unavailable");
            return false;
        }
		
		// initialize inapp builds
		if (isPaymentDisabled())
			return true;
		
		// Relies on `_market` having been stored by `getMarket()`; while it is still null, the
		// null key in `kMarkets` yields UNKNOWN and this method returns false.
		MARKET m = getMarketEnum();
		switch(m)
		{
		default:
		case UNKNOWN:
			return false;
		case GOOGLE:
			return IAPGooglePlay.createInstance(_context);
		case TSTORE:
			return IAPTstore.createInstance((Activity) _context);
		case NSTORE:
			return IAPNaver.createInstance(_context);
		}
	}
    /**
     * Only Android O and later have notification channels; on older versions nothing is created
     * and notifications use no channel.
     */
    private void initNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("pati_id002", "pati_push", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("pati_push_channel");
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 150, 150, 150, 150, 400});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
    }
	/**
	 * Stores the project number in the static field before the native `initSDK()` runs.
	 */
	public boolean initSDK(String gcmProjectNumber) {
		Log.i("libpatisdk", "[PATI] gcmProjectNumber: " + gcmProjectNumber);
		kGCMProjectNumber = gcmProjectNumber;
		return initSDK();
	}
    
	public Pati(Activity activity) {
		// Both "SK" and "TStore" map to TSTORE, so either meta-data spelling selects the same
		// store.
		kMarkets = new HashMap<String, MARKET>();
		kMarkets.put("GOOG", MARKET.GOOGLE);
		kMarkets.put("SK", MARKET.TSTORE);
		kMarkets.put("TStore", MARKET.TSTORE);
		kMarkets.put("NStore", MARKET.NSTORE);
		// The empty-string and null keys make `getMarketEnum` return UNKNOWN rather than null for
		// an unset or blank market, which lets the `switch` statements run without a null check.
		kMarkets.put("", MARKET.UNKNOWN);
		kMarkets.put(null, MARKET.UNKNOWN);
		
		_context = activity;
		
		// The promo-push extra string is handed straight to the native `onPushArrived`; the
		// receiver lives until `onDestroy` unregisters it.
		_promoPushReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) {
				// this method will be called inside UI thread
				Pati.this.onPushArrived(intent.getStringExtra("PatiPromoPush"));
			}
		};
		// From API 33 (TIRAMISU), a runtime receiver must declare its export status;
		// `RECEIVER_NOT_EXPORTED` limits delivery of this action to broadcasts from the app
		// itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			_context.registerReceiver(_promoPushReceiver, new IntentFilter("PatiPromoPushArrived"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			_context.registerReceiver(_promoPushReceiver, new IntentFilter("PatiPromoPushArrived"));
		}
		// Every cookie in the WebView cookie store is wiped each time a `Pati` is constructed, so
		// web pages start without earlier sessions.
		CookieSyncManager.createInstance(activity);
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * `commit()` writes synchronously and blocks the caller until the preference file is saved.
	 */
	public void saveSessionCookie(String cookieString) {
		SharedPreferences.Editor editor = this.getSharedPreferences().edit();
		editor.putString("LastSessionStr", cookieString);
		editor.commit();
	}
	
	/**
	 * Requires `initGooglePlus` to have run first; `getKakao` below likewise requires `initKakao`.
	 */
	public GoogleApiClient getGoogleApiClient() {
	    return Pati._sharedGooglePlusInstance._apiClient;
	}
	
	public Kakao getKakao() {
	    return Pati._sharedKakaoInstance._kakao;
	}
	/**
	 * Both token getters return an empty string when the native preference store has no entry.
	 */
	public String getKakaoAccessToken() {
	    return NativeSupport.NativeSharedPreferences.get("KakaoAccessToken", "");
	}
	public String getKakaoRefreshToken() {
	    return NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken", "");
	}
	
	/**
	 * `onPause` and `onResume` pair `stopSync` and `startSync` on the `CookieSyncManager` created
	 * in the constructor.
	 */
	public void onPause() {
		if (Pati._sharedFacebookInstance != null)
			Pati._sharedFacebookInstance.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	
	public void onResume() {
	    if (Pati._sharedKakaoInstance != null)
          Pati._sharedKakaoInstance.onResume();
		if (Pati._sharedFacebookInstance != null)
			Pati._sharedFacebookInstance.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	
	public void onStop() {
		if (Pati._sharedFacebookInstance != null)
			Pati._sharedFacebookInstance.onStop();
		// The Google API client is disconnected on every stop; nothing in these callbacks
		// reconnects it.
		if (Pati._sharedGooglePlusInstance != null && Pati._sharedGooglePlusInstance._apiClient != null) {
            Pati._sharedGooglePlusInstance._apiClient.disconnect();
        }
	}
	
	public void onDestroy()
	{
		if (Pati._sharedFacebookInstance != null)
			Pati._sharedFacebookInstance.onDestory();
		// Pairs with the registration in the constructor; Android throws
		// `IllegalArgumentException` if the same receiver is unregistered twice, so `onDestroy`
		// should run once per instance.
		_context.unregisterReceiver(_promoPushReceiver);
		if (isPaymentDisabled())
			return;
		
		MARKET m = getMarketEnum();
		switch(m)
		{
		// Only the GOOGLE store has teardown work; TSTORE and NSTORE fall through with nothing to
		// release.
		case GOOGLE:
			if (IAPGooglePlay.getInstance() != null)
				IAPGooglePlay.getInstance().onDestroy();
			break;
		case TSTORE:
			break;
		case NSTORE:

			break;
		}
	}
	
	public void onSaveInstanceState( Bundle outState ) {
		if (Pati._sharedFacebookInstance != null)
			Pati._sharedFacebookInstance.onSaveInstanceState(outState);
	}
	
	/**
	 * Each result goes first to the current market's billing helper (unless payments are
	 * disabled), then to every initialized social singleton, then to `Photo`. No branch consumes
	 * the result, so every listener sees every request code.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent i) {
		if (!isPaymentDisabled()) {
			MARKET market = getMarketEnum();
			switch (market) {
			case GOOGLE:
				if (IAPGooglePlay.getInstance() != null) {
					IAPGooglePlay.getInstance().onActivityResult(requestCode, responseCode, i);
				}
				break;
			case TSTORE:
				break;
			case NSTORE:
				if (IAPNaver.getInstance() != null) {
					IAPNaver.getInstance().onActivityResult(requestCode, responseCode, i);
				}
				break;
			}
		}

		if (Pati._sharedKakaoInstance != null)
            Pati._sharedKakaoInstance.onActivityResult(requestCode, responseCode, i);
		if (Pati._sharedFacebookInstance != null)
			Pati._sharedFacebookInstance.onActivityResult(requestCode, responseCode, i);
        if (Pati._sharedGooglePlusInstance != null)
            Pati._sharedGooglePlusInstance.onActivityResult(requestCode, responseCode, i);
        // `Photo` receives every result whether or not any other SDK part is initialized.
        Photo.onActivityResult(requestCode, responseCode, i);
	}
	
	public void onRequestPermissionResult( int requestCode, String permissions[], int[] grantResults) {
		Photo.onRequestPermissionResult(requestCode, permissions, grantResults);
	}
	
	public boolean isPaymentDisabled() { return _disablePayment; }
	
	public native void addPushToken();
	/**
	 * A negative native value means no login and yields null; otherwise the value indexes the
	 * enum, e.g. 2 gives KAKAO. The native getter is called twice.
	 */
	public AUTHTYPE getLoggedInAuthType()
    {
        if (getLoggedInAuthTypeNative() < 0)
            return null;
        return AUTHTYPE.values()[getLoggedInAuthTypeNative()];
    }
	public String getPushToken()
    {
        return FireBaseMessagingService.getPushToken();
    }

    /**
     * `phone` and `email` must be non-null because `equals` is called on them. The method returns
     * false when not logged in or when nothing changed, and true once the update is queued.
     */
    private boolean updateProfile(String email, String phone)
    {
        if (!_loggedin) {
            Log.e("libpatisdk", "trying to update profile before login.");
            return false;
        }

        String newPhone = Utility.getPhoneNumber();
        String newAccount = Utility.getMarketAccount();

        // It skips when both device values match the given ones, or when the device supplies
        // neither. For example, phone "A", email "B" and device values "A", "B" skips; device
        // values "" and "" also skips.
        if (phone.equals(newPhone) && email.equals(newAccount) ||
                (newPhone.equals("") && newAccount.equals("")))
        {
            Log.i("libpatisdk", "no profile information to update.");
            return false;
        }

        // An empty device value falls back to the caller's value. Given phone "A", email "B",
        // device phone "" and device account "C", it sends phone "A" and email "C".
        newPhone = newPhone.equals("") ? phone : newPhone;
        newAccount = newAccount.equals("") ? email : newAccount;

        JSONObject object = new JSONObject();
        try {
            object.put("phone", newPhone);
            object.put("email", newAccount);
        } catch (JSONException e) {
            Log.e("libpatisdk", "failed to parse profile information.");
            return false;
        }

        // The request runs on the thread pool, so the true return means only that it was queued;
        // success or failure is only logged.
        ThreadPool.execute(new HttpRequest("/profile/update", true, object) {
            @Override
            public void onSuccess(JSONObject data) {
                Log.i("libpatisdk", "update profile succeeded.");
            }

            @Override
            public void onFailure(int statusCode, String errorText, JSONObject data) {
                Log.i("libpatisdk", "update profile failed.(code=[" + statusCode + "],msg=[" + errorText+ "])");
            }
        });
        return true;
    }

	/**
	 * It returns "" for an unlisted, empty, missing or UNKNOWN value and then leaves `_market`
	 * unchanged. Only a recognized key such as "GOOG" is stored and returned.
	 */
	public String getMarket()
	{
		try
		{
			String market = Utility.getApplicationMetaData(Pati.getInstance().getContext(), "com.ixberel.api.marketData");
			// An empty, missing or unlisted meta-data value counts as UNKNOWN. In that case _market
			// keeps its previous value.
			if (kMarkets.get(market) == null || kMarkets.get(market) == MARKET.UNKNOWN)
				return "";
			_market = market;
			return market;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	/**
	 * Yields null for a stored string that is not a key; this cannot happen while `_market` is set
	 * only through `getMarket()`.
	 */
	public MARKET getMarketEnum()
	{
		return kMarkets.get(_market);
	}
	
	/**
	 * The query carries game id, market and package version, e.g. gameid=7&market=GOOG&ver=1.2,
	 * and `&uid=` is appended only when `_loggedin` is set. The page opens in any orientation and
	 * the method always returns true.
	 */
	public boolean openCSWebPage()
	{
		String url = "http://cs.example/cs_page/?gameid="+String.valueOf(_gameId)+"&market="+_market+"&ver="+Utility.getPackageVersion();
		if (_loggedin == true)
			url = url + "&uid=" + String.valueOf(_auth.getUid());
		openWebView(url, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		return true;
	}

	public native void setLaunchInfo(String purchaseOption, String couponId);
	public native String getLaunchInfo();
	public native void removeLaunchInfo();
	
	// WebView control
	private boolean isDontOpenPage(String url) {
		// The "WebviewDontOpenPages" preference holds a JSON object mapping each URL to an expiry
		// time in Unix seconds; a URL is suppressed while that time lies in the future.
		SharedPreferences pref = getSharedPreferences();
		// check for cached 'don't open page' for disabling webview
		if (pref.contains("WebviewDontOpenPages"))
		{
			try {
				JSONObject dontOpens = new JSONObject(pref.getString("WebviewDontOpenPages", "{}"));
				Log.d("libpatisdk", dontOpens.toString());
				if (dontOpens.has(url))
				{
					// The comparison is strict: with an expiry of 4600, the page is suppressed at
					// second 4599 and allowed at 4600. A non-numeric entry reads as 0 through
					// `optLong` and counts as expired.
					if (dontOpens.optLong(url) > System.currentTimeMillis() / 1000)
						return true;
					else {
						// An expired entry is removed and saved back at once, so the stored object
						// shrinks as lookups find stale URLs.
						SharedPreferences.Editor editor = pref.edit();
						dontOpens.remove(url);
						editor.putString("WebviewDontOpenPages", dontOpens.toString());
						editor.commit();
					}
				}
			} catch (JSONException e) {
				
				Utility.printStackTrace(e);
			}
		}
		return false;
	}
	
	public void openWebView(String url, int orientation)
	{
		openWebView(url, null, orientation);
	}
	
	/**
	 * URL, post data and orientation go to `WebViewActivity` through static setters, not intent
	 * extras, so they must be set before `startActivity`.
	 */
	public void openWebView(final String url, final String postData, int orientation)
	{
		if (isDontOpenPage(url))
			return;
		
		Intent pwebview = new Intent(_context, WebViewActivity.class);
		WebViewActivity.setOrientation(orientation);
		WebViewActivity.setUrl(url);
		WebViewActivity.setPostData(postData);
		_context.startActivity(pwebview);
	}
	
	public void openWebViewDialog(final String url, final int width, final int height)
	{
		openWebViewDialog(url, null, width, height);
	}
	
	public void openWebViewDialog(final String url, final String postData, final int width, final int height)
	{
		if (isDontOpenPage(url))
			return;
		
		((Activity)_context).runOnUiThread( new Runnable() {

			@Override
			public void run() {
				// Dialog construction and display run on the UI thread because Android requires
				// views and dialogs to be created there.
				WebViewDialog dialog = new WebViewDialog(_context, width, height);
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			    // Shifts the dialog right by half of `WebViewDialog.closeButtonMargin` from its
			    // current x offset.
			    params.x += (WebViewDialog.closeButtonMargin / 2);
			    dialog.getWindow().setAttributes(params);
			    Log.d("libpatisdk", "[PATI] postData: " + postData);
			    // A null `postData` loads the URL with GET; otherwise the bytes produced by
			    // `EncodingUtils` for the "BASE64" charset name are sent as the POST body.
			    if (postData == null)
			    	dialog.webview.loadUrl(url);
			    else
			    	dialog.webview.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
			    dialog.show();
			}
			
		});
	}
	
	/**
	 * A null URL clears the whole suppression list, while a non-null URL removes just that entry
	 * and keeps the others.
	 */
	public void removeDontOpenCache(String url)
	{
		SharedPreferences pref = getSharedPreferences();
		if (url != null)
		{
			try {
				JSONObject dontOpens = new JSONObject(pref.getString("WebviewDontOpenPages", "{}"));
				dontOpens.remove(url);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("WebviewDontOpenPages", dontOpens.toString());
				editor.commit();
			} catch (JSONException e) {
				Utility.printStackTrace(e);
			}
		}
		else {
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("WebviewDontOpenPages");
			editor.commit();
		}
	}
	
	/**
	 * Stores the current epoch seconds plus `seconds`, overwriting any earlier entry for the URL.
	 * For example, at second 1000 a call with 3600 stores 4600.
	 */
	public void setDontOpenForTime(String url, long seconds)
	{
		SharedPreferences pref = getSharedPreferences();
		
		try {
			JSONObject dontOpens = new JSONObject(pref.getString("WebviewDontOpenPages", "{}"));
			dontOpens.put(url, System.currentTimeMillis() / 1000 + seconds);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("WebviewDontOpenPages", dontOpens.toString());
			editor.commit();
			Log.d("libpatisdk", dontOpens.toString());
		} catch (JSONException e) {
			
			Utility.printStackTrace(e);
		}
	}
	
	/**
	 * Builds a key by hashing the request base URL plus the API path with MD5, so the same path on
	 * different servers yields different keys.
	 */
	private String getSharedPreferenceKey(String apiPath) {
        return Utility.hashDataWithAlgorithm(HttpRequest.getRequestBaseUrl() + apiPath, "MD5");
    }
	
	/**
	 * Returns false only when `initFacebook` has not run; true means the request was queued on a
	 * prepared session, not that it succeeded.
	 */
	public boolean executeAsyncFacebookRequest(Request request) {
		if (Pati._sharedFacebookInstance == null) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		Session session = Pati._sharedFacebookInstance.prepareSession();
		request.setSession(session);
		// A session failure is only logged; the request's own callback is not informed here.
		Pati._sharedFacebookInstance.addRequest(session, new Facebook.RequestWithCallback(request) {

			@Override
			public void SessionFailure(SessionState state, Exception exception) {
				Log.e("libpatisdk", "[PATI] session is not valid");
			}
			
		});
		return true;
	}
	
	/**
	 * Each overload passes either a parameter `Bundle` or individual fields, with nulls for the
	 * other form.
	 */
	public boolean showFacebookFeedDialog(Bundle parameters, Callback.FacebookDialogAction callback) {
		if (Pati._sharedFacebookInstance == null) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		Pati._sharedFacebookInstance.publishFeedByDialog(parameters, null, null, null, null, null, callback);
		return true;
	}
	
	public boolean showFacebookFeedDialog(String name, String caption, String description, String link, String pictureLink, Callback.FacebookDialogAction callback) {
		if (Pati._sharedFacebookInstance == null) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		Pati._sharedFacebookInstance.publishFeedByDialog(null, name, caption, description, link, pictureLink, callback);
		return true;
	}
	
	/**
	 * Like the feed dialogs, this returns false only when no Facebook singleton exists.
	 */
	public boolean showFacebookRequestDialog(Bundle parameters, Callback.FacebookDialogAction callback) {
		if (Pati._sharedFacebookInstance == null) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		Pati._sharedFacebookInstance.requestByDialog(parameters, null, null, callback);
		return true;
	}
	
	public boolean showFacebookRequestDialog(String title, String data, Callback.FacebookDialogAction callback) {
		if (Pati._sharedFacebookInstance == null) {
			Log.e("libpatisdk", "facebook instance not initiated");
			return false;
		}
		Pati._sharedFacebookInstance.requestByDialog(null, title, data, callback);
		return true;
	}
	
    /**
     * Declared `native`, so the body runs in native code through JNI; the Java overload
     * `initSDK(String)` delegates to it.
     */
    public native boolean initSDK();
	public native boolean isEnableAutoLogin();
	
    /**
     * The login, account, purchase and push methods below are also implemented natively and report
     * results through the given `Callback` objects.
     */
    public native void login(boolean rememberLogin, AuthInfo authInfo, Callback.Login callback);
	public native void loginCancelUnregister(AuthInfo authInfo, Callback.Login callback);
	public native void switchingAnotherAccountWithCancelUnregister(AuthInfo authInfo, Callback.Login callback);
    public native void switchingAnotherAccount(AuthInfo authInfo, Callback.Login callback);
	public native void signupPati(AuthInfo authInfo,  Callback.SignupPati callback);
    public native void logout(Callback.Logout callback);
	public native void unregister(String reasonText, Callback.Unregister callback);
	
    public native void getCashProducts(Callback.GetCashProducts callback);
	public native void purchaseProduct(String productCode, Callback.PurchaseCashProductFailure failureCallback);
	public native void setPurchaseCashCallback(Callback.PurchaseCashProductResult resultCallback);

	public native void updateCallbacks();

	public native void onPushArrived(String key);
	public native void addAuth(AuthInfo authInfo, Callback.AddAuth callback);
	
	public native void gameLaunched();
	
	public native boolean isGuest();
	public native void removeTermsPermanently();
	public native boolean removeGuestInfoPermanently();


    public native int getLoggedInUserId();
    public native String getLoggedInAdid();
    public native int getGameId();
    public native void setTestMode();

    /**
     * Returns the raw auth-type ordinal, where a negative value means no logged-in user.
     */
    public native int getLoggedInAuthTypeNative();
}
