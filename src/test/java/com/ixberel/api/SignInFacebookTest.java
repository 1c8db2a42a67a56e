package com.ixberel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ixberel.api.NativeSupport.NativeFacebook;
import com.mivivo.milcdev.MilcActivity;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 11 and 14, Facebook: NativeFacebook and Pati's Facebook methods, with the login screen
 * answered and the Graph API played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFacebookTest {
	private MilcActivity game;
	private final List<String> graphCalls = new ArrayList<String>();

	@Before
	public void startGameWithFacebook() {
		Session.setActiveSession(null);
		game = Robolectric.buildActivity(MilcActivity.class).setup().get();
		Pati.getInstance().initFacebook(null);
		ShadowNativeSupport.reset();
		Request.server = new Request.Server() {
			@Override
			public String answer(Request request) {
				String path = request.getGraphPath();
				graphCalls.add(path + " " + request.getSession().getAccessToken());
				if (path.equals("me"))
					return "{\"id\":\"100\",\"name\":\"Mimi\",\"picture\":{\"data\":{\"url\":\"http://pic/100\"}}}";
				if (path.equals("me/friends"))
					return "{\"data\":[{\"id\":\"11\",\"name\":\"Bo\",\"picture\":{\"data\":{\"url\":\"p11\"}}}]}";
				if (path.equals("me/invitable_friends"))
					return "{\"data\":[{\"id\":\"t22\",\"name\":\"Cy\",\"picture\":{\"data\":{\"url\":\"p22\"}}}]}";
				return "{\"error\":{\"code\":100,\"message\":\"unknown path\"}}";
			}
		};
	}

	@After
	public void noGraph() {
		Request.server = null;
	}

	/** Answers the login screen the session opened, through the game's activity result. */
	private void answerLogin(int resultCode, String token) {
		ShadowActivity screen = shadowOf(game);
		Intent login = screen.getNextStartedActivityForResult().intent;
		assertEquals(Session.ACTION_LOGIN, login.getAction());
		screen.receiveResult(login, resultCode, new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, token));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void loginThenFriendsReachTheGame() throws Exception {
		NativeFacebook.login(1, 2);
		answerLogin(Activity.RESULT_OK, "tok");

		JSONObject me = new JSONObject(ShadowNativeSupport.calls.get(0).json);
		assertEquals(1, ShadowNativeSupport.calls.get(0).id);
		assertEquals("100", me.get("fbid"));
		assertEquals("Mimi", me.get("fbname"));
		assertEquals("http://pic/100", me.get("fbpic"));
		assertEquals("tok", me.get("fbaccess"));

		// the kept token opens the next session without the login screen
		NativeFacebook.getFriends(3, 4);
		ShadowLooper.idleMainLooper();
		assertEquals(3, ShadowNativeSupport.calls.get(1).id);
		JSONObject friends = new JSONObject(ShadowNativeSupport.calls.get(1).json);
		assertEquals("[\"11\"]", friends.getJSONArray("app_fids").toString());
		assertEquals("Bo", friends.getJSONObject("app_finfos").getJSONObject("11").get("fbname"));
		assertEquals("p22", friends.getJSONObject("nonapp_finfos").getJSONObject("t22").get("fbpic"));

		final List<Response> mine = new ArrayList<Response>();
		assertTrue(Pati.getInstance().executeAsyncFacebookRequest(Request.newGraphPathRequest(null, "me/scores",
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						mine.add(response);
					}
				})));
		ShadowLooper.idleMainLooper();
		assertEquals(100, mine.get(0).getError().getErrorCode());
		assertEquals("[me tok, me/friends tok, me/invitable_friends tok, me/scores tok]", graphCalls.toString());
		assertEquals(6, ShadowNativeSupport.unregistered.size());
	}

	@Test
	public void requestDialogShowsItsParamsAfterLogin() {
		final List<String> outcome = new ArrayList<String>();
		Bundle params = new Bundle();
		params.putString("message", "join me");
		params.putString("to", "11");
		Pati.getInstance().showFacebookRequestDialog(params, new Callback.FacebookDialogAction() {
			@Override
			public void onFacebookDialogActionSuccess(String requestId) {
				outcome.add("sent " + requestId);
			}

			@Override
			public void onFacebookDialogActionFailure(boolean cancelled, String errorMsg) {
				outcome.add("failed " + cancelled + " " + errorMsg);
			}
		});
		answerLogin(Activity.RESULT_OK, "tok");

		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		WebView page = (WebView) dialog.findViewById(android.R.id.content).getRootView().findViewById(android.R.id.content);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.contains("apprequests?") && url.contains("message=join%20me") && url.contains("to=11"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?request=555&to=11");
		assertEquals("[sent 555]", outcome.toString());
	}

	@Test
	public void feedDialogAfterCanceledLoginFailsAsCanceled() {
		NativeFacebook.login(1, 2);
		answerLogin(Activity.RESULT_OK, "tok");
		ShadowNativeSupport.reset();

		// the feed always starts from a fresh login
		NativeFacebook.feedWithFeedDialog("{\"name\":\"milc\",\"link\":\"http://localhost/\",\"n\":1}", 3, 4);
		answerLogin(Activity.RESULT_CANCELED, null);
		assertEquals("4 user canceled request", ShadowNativeSupport.calls.get(0).toString());
	}
}
