/*
 * Tests the PatiFriends singleton as launching MilcActivity leaves it: device queries, nickname
 * rules, SMS and link sharing, story posting, saving to the album and the purchase flow. Before
 * each test, the billing bind intent is routed to IInAppBillingService.Stub. A fresh activity is
 * then launched with extras, and ShadowNativeSupport is reset after startup. Callbacks reaching
 * the game are read in arrival order from the shadow's static list. The OnePlace shadow answers
 * every reverse geocode, and the Contacts provider serves fixed rows. After each test, the stub's
 * static product and owned tables and Kakao.server are emptied, so state set by one test does not
 * carry into the next.
 */
package com.mivivo.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.vending.billing.IInAppBillingService;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.mivivo.milcdev.MilcActivity;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.cocos2dx.lib.shadow.ShadowPatiFriendsNative;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/** PatiFriends as MilcActivity makes it, bound to the unpaid stand-in Play store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PatiFriendsTest.OnePlace.class)
public class PatiFriendsTest {
	/**
	 * The same list object as the shadow's, so later callbacks are visible here without copying.
	 */
	private static final List<String> received = ShadowPatiFriendsNative.received;

	private MilcActivity game;
	private PatiFriends friends;

	@Before
	public void startGame() {
		// Only a bind intent matching this action and package gets the stub back from bindService.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub(RuntimeEnvironment.getApplication()));
		// deviceInfo expects the launch info to show only "from", so the int extra "count" does
		// not appear in it.
		game = Robolectric.buildActivity(MilcActivity.class, new Intent().putExtra("from", "push").putExtra("count", 3))
				.create().start().resume().get();
		// Runs work queued during startup before PatiFriends is fetched.
		ShadowLooper.idleMainLooper();
		friends = PatiFriends.getInstance();
		// Reset after launch, so calls made during startup are not part of the tests'
		// expectations.
		ShadowNativeSupport.reset();
	}

	@After
	public void emptyStore() {
		// These tables are static and shared by every test, so items added by googlePurchase must
		// not outlive it.
		IInAppBillingService.Stub.skus.clear();
		IInAppBillingService.Stub.owned.clear();
		// Static as well; nulling removes the server installed by kakaoStoryAndInvite.
		Kakao.server = null;
	}

	@Test
	public void deviceInfo() throws Exception {
		shadowOf(AccountManager.get(game)).addAccount(new Account("player", "com.kakao"));
		// Two accounts of different types; getEmailAddress is expected to return the "com.google"
		// one, even though it was added second.
		shadowOf(AccountManager.get(game)).addAccount(new Account("me@example.com", "com.google"));
		TelephonyManager phone = game.getSystemService(TelephonyManager.class);
		shadowOf(phone).setSimCountryIso("kr");
		shadowOf(phone).setNetworkOperatorName("olleh");
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		// Routes contact queries to the Contacts provider defined below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		LocationManager places = game.getSystemService(LocationManager.class);
		shadowOf(places).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(places).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The network fix is coarse (500) and the GPS fix fine (8); the expected result is the GPS
		// position 37.5, 127.0.
		shadowOf(places).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 35.1, 129.0, 500));
		shadowOf(places).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 37.5, 127.0, 8));
		PackageInfo kakaoTalk = new PackageInfo();
		kakaoTalk.packageName = "com.kakao.talk";
		shadowOf(game.getPackageManager()).installPackage(kakaoTalk);

		assertEquals("me@example.com", friends.getEmailAddress());
		assertEquals("kr", friends.getSimCountry());
		assertEquals("olleh", friends.getNetworkOperatorName());
		assertTrue(friends.getSMSAvailability());
		assertTrue(friends.isApplicationInstalled("com.kakao.talk"));
		assertFalse(friends.isApplicationInstalled("com.example.none"));
		// Contacts go into a sorted set of JSON strings, so the check does not depend on the order
		// getContactList emits them.
		TreeSet<String> people = new TreeSet<String>();
		JSONArray contacts = new JSONArray(friends.getContactList());
		for (int i = 0; i < contacts.length(); ++i) {
			people.add(contacts.getJSONObject(i).toString());
		}
		// The two phone rows with contact id "1" come out as one entry holding both numbers, and
		// the email row joins contact "2" under a separate "email" array.
		assertEquals("[{\"name\":\"Kim\",\"phone\":[\"010-1111\",\"010-3333\"]}, "
				+ "{\"name\":\"Lee\",\"phone\":[\"010-2222\"],\"email\":[\"lee@example.com\"]}]", people.toString());
		double[] where = new double[2];
		assertTrue(friends.getLocation(where));
		assertArrayEquals(new double[] {37.5, 127.0}, where, 0);
		assertEquals("{\"from\":\"push\"}", friends.getLaunchInfo());
		// After removal, the launch info is the empty string, not an empty JSON object.
		friends.removeLaunchInfo();
		assertEquals("", friends.getLaunchInfo());

		friends.revGeoCoding(7, 37.5, 127.0);
		// The result arrives asynchronously, so this polls up to 100 times at 50 ms, about 5 s,
		// until a callback appears.
		for (int wait = 0; received.isEmpty() && wait < 100; ++wait) {
			Thread.sleep(50);
		}
		// The request id 7 is echoed back with the locality and country that OnePlace supplies.
		assertEquals("[onRevGeoCodingResult[7, Seoul, South Korea]]", received.toString());
	}

	@Test
	public void nicknameRules() {
		// Length limits differ by script: two Latin letters are short and three pass, one Hangul
		// syllable is short and two pass, nine Latin characters pass but ten are long, and six
		// syllables pass but six plus one letter are long.
		assertEquals("invalid nickname", friends.checkNicknameValidity("kim_99"));
		assertEquals("invalid nickname", friends.checkNicknameValidity("김ㅋㅋ"));
		assertEquals("nickname short", friends.checkNicknameValidity("ab"));
		assertEquals("nickname short", friends.checkNicknameValidity("김"));
		assertEquals("ok", friends.checkNicknameValidity("abc"));
		assertEquals("ok", friends.checkNicknameValidity("김치"));
		assertEquals("ok", friends.checkNicknameValidity("가나다라마바"));
		assertEquals("ok", friends.checkNicknameValidity("Player123"));
		assertEquals("nickname long", friends.checkNicknameValidity("Player1234"));
		assertEquals("nickname long", friends.checkNicknameValidity("가나다라마바a"));
	}

	@Test
	public void sharing() throws Exception {
		friends.sendSMS("01012345678", "come play");
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("01012345678", sms.getDestinationAddress());
		assertEquals("come play", sms.getText());
		// Sending the sent-intent with RESULT_OK acts as the radio reporting delivery; it turns
		// into onSendSMSResult[true] once the looper runs.
		sms.getSentIntent().send(game, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals("[onSendSMSResult[true]]", received.toString());

		// The message has spaces, non-ASCII text and '&'; reading it back with getQueryParameter
		// shows it was encoded into the kakaolink URL.
		assertTrue(friends.sendKakaoLink("app", "같이 해요 & win", "http://localhost/i.png"));
		Intent link = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		Uri url = link.getData();
		assertEquals("kakaolink", url.getScheme());
		assertEquals("app", url.getQueryParameter("type"));
		assertEquals("같이 해요 & win", url.getQueryParameter("msg"));
		assertEquals(game.getPackageName(), url.getQueryParameter("appid"));
		assertEquals("1.0", url.getQueryParameter("appver"));
		assertEquals("http://localhost/i.png", url.getQueryParameter("imageurl"));
	}

	@Test
	public void kakaoStoryAndInvite() throws Exception {
		// Written as a real PNG, so posting it must decode the path into a 20x10 Bitmap.
		File farm = new File(game.getCacheDir(), "farm.png");
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", farm);
		final List<String> asked = new ArrayList<String>();
		Kakao.server = new Kakao.Server() {
			@Override
			public void call(String api, Object[] args, KakaoResponseHandler handler) {
				// Only the last two arguments of each call are recorded, and a Bitmap is shrunk to
				// "WxH" so it compares as text.
				Object last = args[args.length - 1];
				Object before = args[args.length - 2];
				if (before instanceof Bitmap) {
					before = ((Bitmap) before).getWidth() + "x" + ((Bitmap) before).getHeight();
				}
				asked.add(api + Arrays.asList(before, last));
				// The first call gets status 0 and every later call -20, so the first post reports
				// true and the second false; the invite produces no onKakaoPoststoryResult
				// callback.
				handler.deliver(200, asked.size() == 1 ? 0 : -20, null);
			}
		};
		friends.postKakaoStory("story", "my farm", farm.getPath());
		friends.sendKakaoInvite("invite_tpl", "join me", "http://localhost/i.png", "i.png");
		friends.postKakaoStory("story", "again", farm.getPath());
		// Runs anything queued on the main looper, so the responses reach the game before the
		// checks.
		ShadowLooper.idleMainLooper();

		assertEquals(Arrays.asList("postStory[20x10, my farm]",
				"sendLinkMessage[invite_tpl, {imageName=i.png, imageUrl=http://localhost/i.png, text=join me}]",
				"postStory[20x10, again]"), asked);
		assertEquals("[onKakaoPoststoryResult[true], onKakaoPoststoryResult[false]]", received.toString());
	}

	/** Legacy graphics cannot decode a file for insertImage; native graphics can. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagesGoToTheAlbum() throws Exception {
		// Filled solid red, so the centre-pixel check later proves the pixels were stored, not
		// just the size.
		BufferedImage red = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
		Graphics paint = red.getGraphics();
		paint.setColor(Color.RED);
		paint.fillRect(0, 0, 48, 32);
		File png = new File(game.getCacheDir(), "red.png");
		ImageIO.write(red, "png", png);
		File jpeg = new File(game.getCacheDir(), "tall.jpg");
		ImageIO.write(new BufferedImage(20, 60, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ShadowContentResolver album = shadowOf(game.getContentResolver());
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		// The resolver shadow numbers inserted rows from 1, so the first and second saved images
		// land in these two streams in call order.
		album.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), first);
		album.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), second);

		assertTrue(friends.addImageToAlbum(png.getPath()));
		assertTrue(friends.addImageToAlbum(jpeg.getPath()));
		// A missing file returns false and inserts nothing, which is why exactly two inserts
		// follow.
		assertFalse(friends.addImageToAlbum(new File(game.getCacheDir(), "none.png").getPath()));

		List<InsertStatement> inserts = album.getInsertStatements();
		assertEquals(2, inserts.size());
		for (InsertStatement insert : inserts) {
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
			// Every insert carries this same display name, whatever the source file is called.
			assertEquals("아이러브커피", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		}
		BufferedImage saved = ImageIO.read(new ByteArrayInputStream(first.toByteArray()));
		assertEquals(48, saved.getWidth());
		assertEquals(32, saved.getHeight());
		Color middle = new Color(saved.getRGB(24, 16));
		// The thresholds allow for colour shift from re-encoding instead of requiring exactly 255,
		// 0, 0.
		assertTrue(middle.getRed() > 200 && middle.getGreen() < 50 && middle.getBlue() < 50);
		saved = ImageIO.read(new ByteArrayInputStream(second.toByteArray()));
		assertEquals(20, saved.getWidth());
		assertEquals(60, saved.getHeight());
	}

	@Test
	public void googlePurchase() {
		friends.purchaseItem("gem10", "payload", "");
		// While the product is unknown to the store, purchaseItem starts no purchase screen.
		assertNull(shadowOf(game).getLastIntentSenderRequest());

		IInAppBillingService.Stub.skus.add("gem10");
		friends.purchaseItem("gem10", "payload", "");
		IntentSenderRequest buy = shadowOf(game).getLastIntentSenderRequest();
		// 1009 is the request code the purchase screen is started with; the results below are
		// delivered under it.
		assertEquals(1009, buy.requestCode);

		String paid = "{\"productId\":\"gem10\",\"purchaseToken\":\"t1\"}";
		// Four results in order: data and signature give true with both arrays, RESPONSE_CODE 7
		// gives false with "7", code 0 without data gives the null-data message, and
		// RESULT_CANCELED gives the cancel message.
		game.onActivityResult(1009, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", paid).putExtra("INAPP_DATA_SIGNATURE", "sig1"));
		game.onActivityResult(1009, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		game.onActivityResult(1009, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		game.onActivityResult(1009, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		// Marking the purchase as owned makes the first proceedDelayedPurchases send it again,
		// producing the last expected entry; after purchaseConfirm("t1"), the second call adds
		// nothing.
		IInAppBillingService.Stub.owned.put(paid, "sig1");
		friends.proceedDelayedPurchases();
		friends.purchaseConfirm("t1");
		friends.proceedDelayedPurchases();

		// A successful result carries an array of purchase-data strings, then an array of
		// signatures; the final bracket closes the callback's own argument list.
		String arrays = "[\"{\\\"productId\\\":\\\"gem10\\\",\\\"purchaseToken\\\":\\\"t1\\\"}\"], [\"sig1\"]]";
		assertEquals(Arrays.asList("onPurchaseItemResultGoogleApple[true, " + arrays,
				"onPurchaseItemResultGoogleApple[false, 7, null]",
				"onPurchaseItemResultGoogleApple[false, IAB returned null purchaseData or dataSignature, null]",
				"onPurchaseItemResultGoogleApple[false, IAB purchase canceled, null]",
				"onPurchaseItemResultGoogleApple[true, " + arrays), received);
	}

	/**
	 * Sets only provider, position and accuracy, which is all the location choice here depends on.
	 */
	private static Location location(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		return location;
	}

	/** The device's contacts: Kim with two numbers, Lee with a number and an address. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Each row supplies three values, so the caller's projection must have three columns
			// in id, name, value order, or addRow throws.
			MatrixCursor rows = new MatrixCursor(projection);
			// Any other uri yields an empty cursor with the requested columns.
			if (uri.equals(Phone.CONTENT_URI)) {
				rows.addRow(new Object[] {"1", "Kim", "010-1111"});
				rows.addRow(new Object[] {"2", "Lee", "010-2222"});
				// A second row for id "1" comes after another contact, so merging must go by id,
				// not by adjacent rows.
				rows.addRow(new Object[] {"1", "Kim", "010-3333"});
			} else if (uri.equals(Email.CONTENT_URI)) {
				rows.addRow(new Object[] {"2", "Lee", "lee@example.com"});
			}
			return rows;
		}

		@Override
		public boolean onCreate() {
			// Returning true lets the provider be registered for use by setupContentProvider.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The device's geocoding service, knowing one place. */
	@Implements(Geocoder.class)
	public static class OnePlace {
		/**
		 * Ignores the coordinates and maxResults; every lookup gets this one address.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.ENGLISH);
			address.setLocality("Seoul");
			address.setCountryName("South Korea");
			return Collections.singletonList(address);
		}
	}
}
