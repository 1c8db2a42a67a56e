/*
 * Tests, under Robolectric, how the sign-in bridges answer the native side through
 * ShadowNativeSupport's recorded calls and unregistered ids. A bridge called before its instance
 * exists reports error -700. A Naver login runs against a scripted OAuthLogin.server that returns
 * a token and then profile XML or failures. Two overlapping Google+ logins check what each caller
 * is told. Each test builds a fresh MilcActivity and resets the recorder, and the static Naver
 * server is cleared afterwards.
 */
package com.ixberel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixberel.api.NativeSupport.NativeFacebook;
import com.ixberel.api.NativeSupport.NativeGooglePlus;
import com.ixberel.api.NativeSupport.NativeKakao;
import com.ixberel.api.NativeSupport.NativeNaver;
import com.mivivo.milcdev.MilcActivity;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.Arrays;

import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The bridges before their init, Naver's login (Naver played by the test) and Google+. */
@RunWith(RobolectricTestRunner.class)
public class SignInBridgesTest {
	/**
	 * The activity built for each test; the Naver test writes to its shared preferences and passes
	 * it to getState.
	 */
	private MilcActivity game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(MilcActivity.class).setup().get();
		// Reset after setup so anything reported while the activity starts does not shift the
		// indices the tests read from calls.
		ShadowNativeSupport.reset();
	}

	@After
	public void noNaver() {
		// OAuthLogin.server is static, so leaving it set would hand later tests this test's
		// scripted Naver.
		OAuthLogin.server = null;
	}

	/**
	 * Naver answers arrive off the main thread, so this drains the main looper and sleeps 10 ms
	 * per round, for up to 500 rounds (about five seconds), until the given id is unregistered. On
	 * timeout it returns quietly and the assertions that follow fail instead.
	 */
	private void awaitUnregistered(int id) throws InterruptedException {
		for (int i = 0; i < 500 && !ShadowNativeSupport.unregistered.contains(id); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	@Test
	public void bridgesBeforeTheirInitAnswer700() {
		// Clearing the four static instances by reflection makes each bridge act as if its init
		// never ran.
		for (String instance : new String[]{"_sharedFacebookInstance", "_sharedKakaoInstance", "_sharedNaverInstance", "_sharedGooglePlusInstance"})
			ReflectionHelpers.setStaticField(Pati.class, instance, null);
		NativeFacebook.login(1, 2);
		NativeKakao.postKakaoStory("hi", "/x.png", 3, 4);
		NativeNaver.login(5, 6);
		NativeGooglePlus.login(7, 8);

		// Each bridge call releases both its success and failure ids, in call order, even when it
		// fails at once.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), ShadowNativeSupport.unregistered);
		String[] names = {"facebook", "kakao", "naver", "google+"};
		// The error goes to the second id of each pair: for i = 0 that is 2 with "facebook", and
		// for i = 3 it is 8 with "google+".
		for (int i = 0; i < 4; i++)
			assertEquals((i * 2 + 2) + " { \"errorCode\":-700, \"errorMsg\":\"" + names[i] + " instance is not initialized.\", \"otherInfos\":{} }",
					ShadowNativeSupport.calls.get(i).toString());
	}

	@Test
	public void naverLoginReadsTheProfileAndReportsEachFailure() throws Exception {
		// A one-element array lets the anonymous server read the current answer while the test
		// swaps it between logins.
		final String[] profile = {"<data><result><resultcode>00</resultcode><message>success</message></result><response>"
				+ "<id>31337</id><nickname>mimi</nickname><profile_image>http://img/31337</profile_image></response></data>"};
		OAuthLogin.server = new OAuthLogin.Server() {
			@Override
			public String login(android.app.Activity activity) {
				// Every login succeeds with access token "nat"; only the profile answer varies
				// between rounds.
				return "{\"access_token\":\"nat\",\"refresh_token\":\"nrt\",\"token_type\":\"bearer\",\"expires_in\":3600}";
			}

			@Override
			public String request(String accessToken, String url) {
				// Only a profile request carrying that token gets the XML; anything else gets an
				// empty JSON object.
				return url.contains("getUserProfile") && "nat".equals(accessToken) ? profile[0] : "{}";
			}
		};
		Pati.getInstance().initNaver("client", "secret", "milc", "milc://naver");
		NativeNaver.login(1, 2);
		// Waiting until failure id 2 is released means the pair is done, so the success call is
		// already recorded.
		awaitUnregistered(2);

		assertEquals(1, ShadowNativeSupport.calls.get(0).id);
		JSONObject user = new JSONObject(ShadowNativeSupport.calls.get(0).json);
		// The id element comes back as the number 31337, not as a string.
		assertEquals(31337, user.get("nuid"));
		assertEquals("http://img/31337", user.get("profile_url"));
		assertEquals("mimi", user.get("nickname"));
		assertEquals("nat", user.get("accessToken"));

		// no answer to the profile request
		profile[0] = null;
		NativeNaver.login(3, 4);
		awaitUnregistered(4);
		// A null profile body is reported to the failure id with the generic PATI-999 code.
		assertEquals("4 {\"code\":\"PATI-999\",\"msg\":\"unknown error occured\"}", ShadowNativeSupport.calls.get(1).toString());

		profile[0] = "<data><result><resultcode>024</resultcode><message>Authentication failed</message></result></data>";
		NativeNaver.login(5, 6);
		awaitUnregistered(6);
		// A resultcode other than the success one is reported as NAVR- plus that code, with the
		// message element as msg.
		assertEquals("6 {\"code\":\"NAVR-024\",\"msg\":\"Authentication failed\"}", ShadowNativeSupport.calls.get(2).toString());
		// After that failure the stored login is gone, so Naver's state asks for a new login.
		assertEquals(OAuthLoginState.NEED_LOGIN, OAuthLogin.getInstance().getState(game));

		// only a refresh token left, and Naver can't be reached to refresh it
		game.getSharedPreferences("naverlogin.client", 0).edit().putString("refresh_token", "nrt").commit();
		NativeNaver.login(7, 8);
		awaitUnregistered(8);
		// A refresh that cannot reach Naver is reported with the service_unavailable code rather
		// than PATI-999.
		assertEquals("8 {\"code\":\"service_unavailable\",\"msg\":\"Naver's login service can't be reached\"}",
				ShadowNativeSupport.calls.get(3).toString());
	}

	@Test
	public void googlePlusLoginWhilePendingFailsTheOlderCaller() {
		Pati.getInstance().initGooglePlus();
		NativeGooglePlus.login(1, 2);
		// This second login arrives while the first one is still connecting.
		NativeGooglePlus.login(3, 4);
		ShadowLooper.idleMainLooper();

		// The older caller's failure id is told that a login is already in progress.
		assertEquals("2 {\"code\":\"PATI-2\",\"msg\":\"Google plus login is in progress\"}", ShadowNativeSupport.calls.get(0).toString());
		// the newer caller waits for the connect under way, which ends without Play services
		assertEquals("4 {\"code\":\"PATI-1\",\"msg\":\"google play service missing\"}", ShadowNativeSupport.calls.get(1).toString());
		// All four ids are released: the older pair that failed and the newer pair that waited.
		assertTrue(ShadowNativeSupport.unregistered.containsAll(Arrays.asList(1, 2, 3, 4)));
	}
}
