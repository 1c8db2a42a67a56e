/*
 * Exposes Android device services to a caller through one instance, which the constructor stores
 * in a static field. Most methods either answer at once (device, SIM, contacts, location) or only
 * launch something (web page, mail, SMS, camera, gallery). Results that arrive later go to the
 * PatiFriendsInterface object set with setInterfaceObj. The host activity must pass its
 * onActivityResult calls to filterActivityResult, which runs the photo pick, capture and crop
 * chain and routes purchase, MMS and story-post results. Local notification serial numbers are
 * kept in the PatiPlatform preferences, so alarms set by an earlier process can still be
 * cancelled.
 */
package com.mivivo.platform;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.mivivo.milcdev.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatiFriends {
	/**
	 * These request codes must not clash with any other codes the host activity uses, because
	 * filterActivityResult claims every result carrying one of these values.
	 */
	private static final int REQUEST_SELECT_PHOTO = 1001; //onActivityResult request ID
	private static final int REQUEST_TAKE_PHOTO = 1002; //onActivityResult request ID
	private static final int REQUEST_CROP_IMAGE = 1003; //onActivityResult request ID
	private static final int REQUEST_PURCHASE_ITEM = 1004; //onActivityResult request ID
	private static final int REQUEST_SEND_MMS = 1005; //onActivityResult request ID
	private static final int GOOGLE_REQUEST_PAYMENT = 1009; //onActivityResult request ID

	/**
	 * Holds the most recently constructed instance; getInstance returns null until the constructor
	 * has run.
	 */
	protected static PatiFriends msInstance;
	/**
	 * Alarm request codes in the range (mLastLocalNotiSN, mLocalNotiSN] are the ones
	 * removeAllLocalNoti still has to cancel; mLocalNotiSN is the code of the newest alarm.
	 */
	protected int mLastLocalNotiSN = 0;
	protected int mLocalNotiSN = 0;
	/**
	 * The crop size is stored here because the pick or capture result arrives later through
	 * filterActivityResult, which passes it on to cropPhoto.
	 */
	private int mCropWidth;
	private int mCropHeight;
	/**
	 * The camera writes its image to this file; the crop result handler deletes it.
	 */
	private File mTakePhotoFile;
	private String mAppId;
	/**
	 * Non-null only while a background task holds the wake lock, so it doubles as the "task
	 * running" flag.
	 */
	private PowerManager.WakeLock mWakeLock;

	protected int mGameCode;
	protected Activity mMainActivity;
	protected GLSurfaceView mGlView;
	protected PatiFriendsInterface mInterfaceObj;
	protected JSONObject intentData;
	protected SharedPreferences mPreferences;
	private PurchaseGoogle mPurchaseGoogle;
	private KakaoAPI kakaoAPI;

	public static PatiFriends getInstance() {
		return msInstance;
	}

	public PatiFriends(int gameCode, Activity activity, GLSurfaceView glView) {
		Log.i("milc", "PatiFriends()");
		mGameCode = gameCode;
		mMainActivity = activity;
		mGlView = glView;
		msInstance = this;

		// Restores both counters so that alarms scheduled in an earlier process still fall inside
		// the range that removeAllLocalNoti cancels.
		mPreferences = mMainActivity.getSharedPreferences("PatiPlatform", Context.MODE_PRIVATE);
		mLastLocalNotiSN = mPreferences.getInt("LastLocalNotiSN", 0);
		mLocalNotiSN = mPreferences.getInt("LocalNotiSN", 0);

		kakaoAPI = new KakaoAPI(mMainActivity);
		mPurchaseGoogle = new PurchaseGoogle(mMainActivity);
	}


	public void destroy()
	{
		if (mPurchaseGoogle != null) {
			mPurchaseGoogle.destroy();
			mPurchaseGoogle = null;
		}
	}


	public PatiFriendsInterface getInterfaceObj() {
		return mInterfaceObj;
	}


	public void setInterfaceObj(PatiFriendsInterface obj) {
		mInterfaceObj = obj;
	}


	public String getPackageName()
	{
		return mMainActivity.getPackageName();
	}


	public Activity getMainActivity()
	{
		return mMainActivity;
	}


	/**
	 * Scans every account on the device and returns the first account name that matches the email
	 * pattern; returns an empty string if none matches or there are no accounts.
	 */
	public String getEmailAddress() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		String emailAddress = "";

		AccountManager accountManager = AccountManager.get(getMainActivity().getApplicationContext());
		Account[] accounts = accountManager.getAccounts();

		for(Account account : accounts){
			emailAddress = account.name;
			if(emailPattern.matcher(emailAddress).matches()){
				return emailAddress;
			}
		}

		return "";
	}


	public String getDeviceId() {
		return "";
	}


	public String getOSVersion() {
		return "Android" + Build.VERSION.RELEASE;
	}


	public String getDeviceModel()
	{
		return Build.MANUFACTURER + "/" + Build.MODEL;
	}

	public String getPhoneNumber() {
		return "";
	}


	public String getSimCountry() {
		TelephonyManager telephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimCountryIso();
	}


	public String getNetworkOperatorName() {
		TelephonyManager telephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}


	public String getNetworkOperator() {
		TelephonyManager telephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperator();
	}


	public String getSimOperatorName() {
		TelephonyManager telephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimOperatorName();
	}


	public String getSimOperator() {
		TelephonyManager telephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimOperator();
	}


	/**
	 * Builds a JSON array with one object per contact, shaped as {name, phone:[...], email:[...]},
	 * from two queries that are merged by contact id.
	 */
	public String getContactList() {
		ContentResolver cr = mMainActivity.getContentResolver();
		HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
		JSONArray jsonArray;
		Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
		}, null, null, null);
		int idx_id = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		int idx_name = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		int idx_num = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

		while (phoneCur.moveToNext()) {
			String id = phoneCur.getString(idx_id);
			String name = phoneCur.getString(idx_name);
			String phoneNumber = phoneCur.getString(idx_num);
			try {
				JSONObject obj;
				// Rows are merged by contact id, so a contact with three numbers becomes one
				// object whose phone array holds three entries.
				if (map.containsKey(id)) {
					obj = map.get(id);
				}
				else {
					obj = new JSONObject();
					obj.put("name", name);
					map.put(id, obj);
				}
				if (obj.has("phone")) {
					jsonArray = obj.getJSONArray("phone");
				}
				else {
					jsonArray = new JSONArray();
					obj.put("phone", jsonArray);
				}
				jsonArray.put(phoneNumber);
			} catch (Exception e) {
			}
		}
		phoneCur.close();

		// The second pass adds emails to the objects built in the first pass. A contact with only
		// an email gets an object holding just a name and an email array.
		phoneCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA1,
		}, null, null, null);
		idx_id = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		idx_name = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		idx_num = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

		while (phoneCur.moveToNext()) {
			String id = phoneCur.getString(idx_id);
			String name = phoneCur.getString(idx_name);
			String email = phoneCur.getString(idx_num);
			try {
				JSONObject obj;
				if (map.containsKey(id)) {
					obj = map.get(id);
				}
				else {
					obj = new JSONObject();
					obj.put("name", name);
					map.put(id, obj);
				}
				if (obj.has("email")) {
					jsonArray = obj.getJSONArray("email");
				}
				else {
					jsonArray = new JSONArray();
					obj.put("email", jsonArray);
				}
				jsonArray.put(email);
			} catch (Exception e) {
			}
		}
		phoneCur.close();

		// The order follows HashMap iteration, so the output is neither sorted nor stable between
		// runs.
		JSONArray result = new JSONArray(map.values());
		return result.toString();
	}


	/**
	 * Only MEDIA_REMOVED yields an empty string; every other state, including unmounted ones,
	 * still returns the directory path with a trailing slash.
	 */
	public String getExternalStroagePath() {
		String externalStatus = Environment.getExternalStorageState();
		if (externalStatus.equals(Environment.MEDIA_REMOVED)) {
			return "";
		}
		else {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
	}


	/**
	 * Schedules a one-shot broadcast to AlarmReceiver that carries contents, and persists the new
	 * serial number so the alarm can be cancelled later.
	 */
	public void pubLocalNoti(String contents, double delay) {
		Context context = getMainActivity().getApplicationContext();
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("com.mivivo.platform.AlarmContents", contents);
		++mLocalNotiSN;
		// Each call uses a fresh request code. Reusing a code would match the existing
		// PendingIntent, and with flags 0 its extras are not replaced, so the new contents would
		// be lost.
		PendingIntent broadcast = PendingIntent.getBroadcast(context, mLocalNotiSN, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A delay of 2.5 gives a trigger 2500 ms from now; any fraction of a millisecond is
		// dropped by the cast.
		long triggerTime = System.currentTimeMillis() + (long) (delay * 1000);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, broadcast);

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("LocalNotiSN", mLocalNotiSN);
		editor.commit();
	}


	public void removeAllLocalNoti() {
		Context context = getMainActivity().getApplicationContext();
		Intent intent = new Intent(context, AlarmReceiver.class);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// With mLastLocalNotiSN 3 and mLocalNotiSN 7 the loop runs four times, cancels codes 4
		// through 7, and leaves mLastLocalNotiSN at 7.
		for (int count = mLocalNotiSN - mLastLocalNotiSN; count > 0; --count) {
			++mLastLocalNotiSN;
			// The intent has no extras, but PendingIntent matching ignores extras, so the same
			// component plus the same request code finds the alarm that pubLocalNoti scheduled.
			PendingIntent sender = PendingIntent.getBroadcast(context, mLastLocalNotiSN, intent, 0);
			alarmManager.cancel(sender);
		}

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("LastLocalNotiSN", mLastLocalNotiSN);
		editor.commit();
	}


	/**
	 * Opens the gallery picker; the chosen image is cropped to width by height once
	 * filterActivityResult receives the pick.
	 */
	public void selectPhoto(int width, int height) {
		mCropWidth = width;
		mCropHeight = height;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		mMainActivity.startActivityForResult(intent, REQUEST_SELECT_PHOTO);
	}


	/**
	 * Captures to a randomly named file in the external storage root. The result is later read
	 * from that file and not from the returned intent.
	 */
	public void takePhoto(int width, int height) {
		mCropWidth = width;
		mCropHeight = height;
		int nRand = new Random().nextInt(Integer.MAX_VALUE);
		mTakePhotoFile = new File(Environment.getExternalStorageDirectory(), String.format("PatiFriendsTakeProfile%d.jpg", nRand));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakePhotoFile));
		mMainActivity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}

	/**
	 * Requests a square crop whose bitmap comes back inline under the "data" extra, which the
	 * REQUEST_CROP_IMAGE case reads.
	 */
	private void cropPhoto(Uri uri, int width, int height) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		getMainActivity().startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}


	/**
	 * Returns true when the request code is one of this class's codes and has been handled. When
	 * no interface object is set, it returns false for every code, so purchase results are not
	 * forwarded either.
	 */
	public boolean filterActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mInterfaceObj == null) {
			return false;
		}

		switch (requestCode) {
			case REQUEST_SELECT_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = data.getData();
					cropPhoto(uri, mCropWidth, mCropHeight);
				}
				else {
					mInterfaceObj.onSelectPhotoResult(false);
				}
				return true;


			case REQUEST_TAKE_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = Uri.fromFile(mTakePhotoFile);
					cropPhoto(uri, mCropWidth, mCropHeight);
				}
				else {
					mInterfaceObj.onSelectPhotoResult(false);
				}
				return true;


			case REQUEST_CROP_IMAGE:
				// The capture file is removed whatever the crop outcome, so a cancelled crop also
				// discards the photo.
				if (mTakePhotoFile != null && mTakePhotoFile.exists()) {
					mTakePhotoFile.delete();
				}

				if (resultCode == Activity.RESULT_OK) {
					try {
						Bundle extras = data.getExtras();
						Bitmap cropImage = extras.getParcelable("data");
						// Overwrites profile.jpg in the app's private files directory, using JPEG
						// quality 70.
						try (FileOutputStream fos = new FileOutputStream(getMainActivity().getFilesDir()+"/profile.jpg")) {
							cropImage.compress(Bitmap.CompressFormat.JPEG, 70, fos);
						}
						mInterfaceObj.onSelectPhotoResult(true);
					} catch (Exception e) {
						mInterfaceObj.onSelectPhotoResult(false);
					}
				}
				else {
					mInterfaceObj.onSelectPhotoResult(false);
				}
				return true;


			case REQUEST_PURCHASE_ITEM:
				{
					boolean success = (resultCode == Activity.RESULT_OK);
					String transactionId;
					// A cancelled purchase may return no intent, in which case the transaction id
					// is reported as null.
					if (data != null) {
						transactionId = data.getStringExtra("transactionId");
					}
					else {
						transactionId = null;
					}
					mInterfaceObj.onPurchaseItemResult(success, transactionId);
				}
				return true;


			case GOOGLE_REQUEST_PAYMENT:
				// The purchase outcome is left to mPurchaseGoogle, which reports back through
				// onGooglePurchaseStateChanged.
				mPurchaseGoogle.onRequestPaymentResult(resultCode, data);
				return true;


			case REQUEST_SEND_MMS:
				mInterfaceObj.onSendMMSResult((resultCode == Activity.RESULT_OK));
				return true;


			// Kakao story post request
			case 1006:
				// Success here means the result code equals 1101, not RESULT_OK.
				mInterfaceObj.onKakaoPoststoryResult((resultCode == 1101));
				return true;
		}

		// Unknown codes return false so the host activity can handle them itself.
		return false;
	}


	/**
	 * Fills output[0] with latitude and output[1] with longitude, so output needs at least two
	 * slots. Among the last known fixes of enabled providers it keeps the one with the smallest
	 * accuracy radius, for example a 12 m fix over a 40 m fix.
	 */
	public boolean getLocation(double[] output) {
		LocationManager locationManager = (LocationManager) mMainActivity.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		Location bestLocation = null;
		float minAccuracy = 10000;
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				if (minAccuracy > location.getAccuracy()) {
					bestLocation = location;
					minAccuracy = location.getAccuracy();
				}
			}
		}

		// When there is no fix, or every fix reports 10000 m or worse, the method returns false
		// and leaves output untouched.
		if (minAccuracy < 10000) {
			output[0] = bestLocation.getLatitude();
			output[1] = bestLocation.getLongitude();
			return true;
		}

		return false;
	}


	/**
	 * The lookup runs on a new thread, and the callback is invoked on that thread, not the UI
	 * thread.
	 */
	public void revGeoCoding(final int requestId, final double latitude, final double longitude) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Geocoder gcd = new Geocoder(mMainActivity, java.util.Locale.ENGLISH);
					List<Address> addressList = gcd.getFromLocation(latitude, longitude, 1);
					// An empty address list throws here, and the catch reports a null result for
					// requestId.
					Address address = addressList.get(0);
					// Formats the result as "locality, country name"; a missing part appears as
					// the text null.
					String locality = address.getLocality()+", "+address.getCountryName();
					mInterfaceObj.onRevGeoCodingResult(requestId, locality);
				}
				catch (Exception e) {
					mInterfaceObj.onRevGeoCodingResult(requestId, null);
				}
			}
		}, "ReverseGeoCoding").start();
	}


	public void startWebPage(String address) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(address));
		mMainActivity.startActivity(intent);
	}


	/**
	 * Reports false only when the package manager cannot find the package.
	 */
	public boolean isApplicationInstalled(String packageName) {
		PackageManager pm = mMainActivity.getPackageManager();
		boolean app_installed;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}


	public void setAppId(String appId) {
		mAppId = appId;
	}

    public void purchaseItem(String productId, String developerPayload, String purchaseKEY) {

	    // When the package name ends with this suffix, no purchase starts and no result callback
	    // is sent.
	    if(!getPackageName().endsWith("SJLGCOFFEE")) {
		    mPurchaseGoogle.purchaseItem(GOOGLE_REQUEST_PAYMENT, productId, developerPayload);
	    }
    }

	public void purchaseConfirm(String productId){
		if(mPurchaseGoogle != null) {
			mPurchaseGoogle.purchaseConfirm(productId);
		}
	}
    
	public void onGooglePurchaseStateChanged(String orderId, String intentData) {
		mInterfaceObj.onPurchaseItemResultGoogleApple(true, orderId, intentData);
	}


	public void onGoogleResponseCode(long nonce, int returnCode) {
		if (mPurchaseGoogle != null) {
			mPurchaseGoogle.onResponseCode(nonce, returnCode);
		}
	}


	public void proceedDelayedPurchases() {
		if (mPurchaseGoogle != null) {
			mPurchaseGoogle.proceedDelayedPurchases();
		}
	}


	/**
	 * SMS counts as available only when the SIM state is READY.
	 */
	public boolean getSMSAvailability() {
		TelephonyManager telephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}


	/**
	 * Sends a text and reports success or failure once, through onSendSMSResult.
	 */
	public void sendSMS(String number, String content) {
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";

		// Every call uses request code 0 and the same action, so calls share one PendingIntent.
		PendingIntent sentIntent = PendingIntent.getBroadcast(mMainActivity, 0, new Intent(SENT_SMS_ACTION), 0);

		BroadcastReceiver sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mInterfaceObj.onSendSMSResult((getResultCode() == Activity.RESULT_OK));
				// The receiver unregisters itself after the first sent broadcast, so each
				// registration handles exactly one result.
				mMainActivity.unregisterReceiver(this);
			}
		};
		mMainActivity.registerReceiver(sentReceiver, new IntentFilter(SENT_SMS_ACTION));

		SmsManager smsManager = SmsManager.getDefault();
		try {
			smsManager.sendTextMessage(number, null, content, sentIntent, null);
		} catch (Exception e) {
			mMainActivity.unregisterReceiver(sentReceiver);
			mInterfaceObj.onSendSMSResult(false);
		}
	}


	/**
	 * Returning true only means the composer launched; the send result arrives later through
	 * REQUEST_SEND_MMS in filterActivityResult.
	 */
	public boolean sendMMS(String number, String subject, String content, String uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("address", number);
			intent.putExtra("exit_on_sent", true);
			intent.putExtra("subject", subject);
			intent.putExtra("sms_body", content);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
			intent.setType("image/*");
			getMainActivity().startActivityForResult(intent, REQUEST_SEND_MMS);

			return true;
		} catch (Exception e) {
			Log.d("mms", e.getMessage());
			return false;
		}
	}


	public boolean sendKakaoLink(String type, String text, String imageUrl) {
		try {
			PackageManager manager = mMainActivity.getPackageManager();
			String packageName = mMainActivity.getPackageName();
			// Any failure, including package info not being found, makes the method return false.
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			String packageVersion = info.versionName;
			KakaoLink link = KakaoLink.getLink(mMainActivity);
			link.openKakaoLink(mMainActivity, type, text, packageName, packageVersion, imageUrl, "UTF-8");
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	public void postKakaoStory(String type, String text, String imageUrl) {
		kakaoAPI.postKakaoStory(type, text, imageUrl);
    }


	public void sendKakaoInvite(String type, String text, String imageUrl, String imageName) {
		kakaoAPI.sendInvite(type, text, imageUrl, imageName);
    }


	public void setLaunchInfo(JSONObject data) {
		intentData = data;
	}


	/**
	 * Returns an empty string when no launch info is set.
	 */
	public String getLaunchInfo() {
		if (intentData == null) {
			return "";
		}
		else {
			return intentData.toString();
		}
	}


	public void removeLaunchInfo() {
		intentData = null;
	}


	/**
	 * Returns "ok", "invalid nickname", "nickname short" or "nickname long". The length is
	 * weighted rather than a plain character count.
	 */
	public String checkNicknameValidity(String nickname) {
		int nicknameLength = 0;

		for (int i = 0; i < nickname.length(); ++i) {
			char currentChar = nickname.charAt(i);

			// Only ASCII lowercase letters, ASCII uppercase letters, ASCII digits and the Unicode
			// Hangul syllable block are allowed; the first other character rejects the whole
			// nickname.
			if (!((0x61 <= currentChar && currentChar <= 0x7A) || (0x41 <= currentChar && currentChar <= 0x5A) || (0x30 <= currentChar && currentChar <= 0x39) || (0xAC00 <= currentChar && currentChar <= 0xD7A3)))
				return "invalid nickname";

			// Among the allowed characters only the Hangul syllables are OTHER_LETTER, so each
			// weighs 3 and every ASCII character weighs 2.
			if (Character.getType(nickname.charAt(i)) == Character.OTHER_LETTER)
				nicknameLength += 3;
			else
				nicknameLength += 2;
		}

		// The weighted length must be between 6 and 18. For example "abc" weighs 6 and passes,
		// "ab" weighs 4 and is too short, ten ASCII characters weigh 20 and are too long, and six
		// Hangul syllables weigh exactly 18 and pass.
		if (nicknameLength < 6)
			return "nickname short";
		if (nicknameLength > 18)
			return "nickname long";

		return "ok";
	}


    /**
     * Shows a chooser so the user picks the mail app; no result is returned.
     */
    public void sendEmail(String email, String title, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		mMainActivity.startActivity(Intent.createChooser(intent, "문의하기"));
	}


	public void registerGCM() {
		GCM.register(mMainActivity, this);
	}


	public void unregisterGCM() {
		GCM.unregister(mMainActivity);
	}


	public boolean addImageToAlbum(String imagePath) {
		try {
			String albumName = "아이러브커피";
			// Only FileNotFoundException is turned into false; any other exception reaches the
			// caller.
			MediaStore.Images.Media.insertImage(mMainActivity.getContentResolver(), imagePath, albumName, "");
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}


    /**
     * Does nothing if a wake lock is already held, so repeated calls keep a single partial wake
     * lock.
     */
    public void beginBackgroundTask() {
		if (mWakeLock != null) {
			return;
		}

		PowerManager powerManager = ((PowerManager)mMainActivity.getSystemService(Context.POWER_SERVICE));
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
		mWakeLock.acquire();
	}


    /**
     * Does nothing if no task is active. Otherwise it releases the lock and clears it so a later
     * beginBackgroundTask can acquire a new one.
     */
    public void endBackgroundTask(String downloadErrorCode) {
		if (mWakeLock == null) {
			return;
		}

		mWakeLock.release();
		mWakeLock = null;

		// Because of short-circuiting, downloadErrorCode is read only when the main activity is in
		// the background, so a null code throws only in that case.
		if (PatiService.getIsMainActivityForeground() == false && downloadErrorCode.equals("ok")) {
			JSONObject obj = new JSONObject();
			try {obj.put("title", mMainActivity.getResources().getString(R.string.app_name)); } catch (JSONException e) { }
			try {obj.put("msg", mMainActivity.getResources().getString(R.string.download_complete)); } catch (JSONException e) { }
			String content = obj.toString();
			// A delay of 0 fires the notification at once; the call also advances and persists
			// mLocalNotiSN.
			pubLocalNoti(content, 0.0);
		}
	}

	public void onGCMRegistered(String gcm_id) {
		// Forwards to the interface object; this throws if setInterfaceObj has not been called.
		mInterfaceObj.onGCMRegistered(gcm_id);
	}


	public void onBaiduPushServiceRegistered(String appId, String userId) {
	}


	public void setPushConnectionInfo(String appId, String userId, String channelId) {
	}


	public void onRemoteNotificationReceived(String body) {
		mInterfaceObj.onRemoteNotificationReceived(body);
	}

}
