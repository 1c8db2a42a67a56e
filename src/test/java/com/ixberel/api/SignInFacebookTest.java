/*
 * Tests the Facebook sign-in path end to end under Robolectric. NativeFacebook and Pati's Facebook
 * methods open a session, and the test answers the login activity through the game's activity
 * result. A fake Graph API in Request.server answers by path and records each call with its token.
 * Login, friends and a custom request check the JSON that reaches the native side. The dialog
 * tests find the WebDialog shown, read the URL it loaded and feed a success URL to its
 * WebViewClient.
 */
package com.ixberel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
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
 * Facebook: NativeFacebook and Pati's Facebook methods, with the login screen
 * answered and the Graph API played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFacebookTest {
	private MilcActivity game;
	/**
	 * Each Graph request as "path token", in order, so a test can check both the paths asked and
	 * which session's token went with them.
	 */
	private final List<String> graphCalls = new ArrayList<String>();

	@Before
	public void startGameWithFacebook() {
		// Clearing the active session before the activity starts makes initFacebook begin with no
		// session.
		Session.setActiveSession(null);
		game = Robolectric.buildActivity(MilcActivity.class).setup().get();
		Pati.getInstance().initFacebook(null);
		// Reset after init so the calls list starts empty in each test.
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
				// Any other path gets a Graph error with code 100, which the custom request test
				// expects.
				return "{\"error\":{\"code\":100,\"message\":\"unknown path\"}}";
			}
		};
	}

	@After
	public void noGraph() {
		// Request.server is static, so it is cleared to keep the fake Graph out of other tests.
		Request.server = null;
	}

	/** Answers the login screen the session opened, through the game's activity result. */
	private void answerLogin(int resultCode, String token) {
		ShadowActivity screen = shadowOf(game);
		// The login screen must have been started for a result; if none was started this call
		// throws.
		Intent login = screen.getNextStartedActivityForResult().intent;
		assertEquals(Session.ACTION_LOGIN, login.getAction());
		// The access token travels in the result intent; for a cancel it is null.
		screen.receiveResult(login, resultCode, new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, token));
		// Session callbacks are posted to the main looper, so it is drained before anything is
		// asserted.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void loginThenFriendsReachTheGame() throws Exception {
		NativeFacebook.login(1, 2);
		answerLogin(Activity.RESULT_OK, "tok");
		// the session made at start is opened with the permissions the game needs
		assertTrue(NativeFacebook.isGrantedPermission("user_friends"));

		// The first recorded call goes to success id 1, with the "me" profile mapped to
		// fb-prefixed keys.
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
		// Friends from me/friends are listed by id in app_fids and described in app_finfos;
		// invitable friends go to nonapp_finfos, keyed by their id.
		assertEquals("[\"11\"]", friends.getJSONArray("app_fids").toString());
		assertEquals("Bo", friends.getJSONObject("app_finfos").getJSONObject("11").get("fbname"));
		assertEquals("p22", friends.getJSONObject("nonapp_finfos").getJSONObject("t22").get("fbpic"));

		final List<Response> mine = new ArrayList<Response>();
		// The request is built with no session yet goes out with the open session's token, as
		// graphCalls shows below; true means it was accepted.
		assertTrue(Pati.getInstance().executeAsyncFacebookRequest(Request.newGraphPathRequest(null, "me/scores",
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						mine.add(response);
					}
				})));
		ShadowLooper.idleMainLooper();
		// The fake server's unknown-path error reaches the callback as error code 100.
		assertEquals(100, mine.get(0).getError().getErrorCode());
		assertEquals("[me tok, me/friends tok, me/invitable_friends tok, me/scores tok]", graphCalls.toString());
		// Two native calls, each releasing both of its ids, give four unregistered ids.
		assertEquals(4, ShadowNativeSupport.unregistered.size());
	}

	/**
	 * Each dialog outcome as one entry, "done <id>" or "failed <cancelled> <message>", so a single
	 * assertion checks their order.
	 */
	private final List<String> outcome = new ArrayList<String>();
	private final Callback.FacebookDialogAction dialogAction = new Callback.FacebookDialogAction() {
		@Override
		public void onFacebookDialogActionSuccess(String actionResultId) {
			outcome.add("done " + actionResultId);
		}

		@Override
		public void onFacebookDialogActionFailure(boolean cancelled, String errorMsg) {
			outcome.add("failed " + cancelled + " " + errorMsg);
		}
	};

	/** The page of the web dialog last shown. */
	private WebView dialogPage() {
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		// The page is taken as the first child of the dialog's content view, so a change in
		// WebDialog's layout breaks this lookup.
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void requestDialogShowsItsParamsAfterLogin() {
		Bundle params = new Bundle();
		params.putString("message", "join me");
		params.putString("to", "11");
		// The dialog is asked for before any login, so it waits for the login answered next.
		assertTrue(Pati.getInstance().showFacebookRequestDialog(params, dialogAction));
		answerLogin(Activity.RESULT_OK, "tok");

		WebView page = dialogPage();
		String url = shadowOf(page).getLastLoadedUrl();
		// Params appear percent-encoded in the apprequests URL, with spaces as %20.
		assertTrue(url, url.contains("apprequests?") && url.contains("message=join%20me") && url.contains("to=11"));
		// A fbconnect success URL ends the dialog; its request parameter, 555, becomes the
		// reported id.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?request=555&to=11");
		assertEquals("[done 555]", outcome.toString());
	}

	@Test
	public void feedDialogFollowsAFreshLogin() {
		NativeFacebook.login(1, 2);
		answerLogin(Activity.RESULT_OK, "tok");

		Pati.getInstance().showFacebookFeedDialog("milc", null, "a game", "http://localhost/", null, dialogAction);
		// Although a session is already open, the feed dialog waits for another login, and its URL
		// then carries the newer token tok2.
		answerLogin(Activity.RESULT_OK, "tok2");
		ShadowLooper.idleMainLooper();
		WebView page = dialogPage();
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.contains("feed?") && url.contains("access_token=tok2") && url.contains("name=milc")
				&& url.contains("description=a%20game") && !url.contains("caption"));
		// post_id becomes the reported id, giving "done 9_1".
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?post_id=9_1");

		// a login canceled while the feed waits fails it as canceled
		Pati.getInstance().showFacebookFeedDialog(new Bundle(), dialogAction);
		answerLogin(Activity.RESULT_CANCELED, null);
		assertEquals("[done 9_1, failed true user canceled operation.]", outcome.toString());
	}
}
