/*
 * Tests the Kakao bridge under Robolectric, with Kakao's servers replaced by a static
 * Kakao.server. That server records each API name and its arguments, and answers from a queue the
 * test fills beforehand. Setup saves access and refresh tokens through NativeSharedPreferences
 * before initKakao, so login starts as an automatic login. The tests check the JSON or error text
 * each call sends to the native side and which callback ids get released.
 */
package com.ixberel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.ixberel.api.NativeSupport.NativeKakao;
import com.ixberel.api.NativeSupport.NativeSharedPreferences;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.mivivo.milcdev.MilcActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Kakao: NativeKakao through KakaoAPI, with Kakao's servers played by the test. */
@RunWith(RobolectricTestRunner.class)
public class SignInKakaoTest {
	/**
	 * API names, in the order they were called.
	 */
	private final List<String> asked = new ArrayList<String>();
	private final List<Object[]> args = new ArrayList<Object[]>();
	/**
	 * Queued answers as httpStatus, kakaoStatus and result JSON; each server call removes the
	 * first, so a call with nothing queued throws.
	 */
	private final List<Object[]> answers = new ArrayList<Object[]>();

	@Before
	public void startGameWithSavedTokens() {
		Robolectric.buildActivity(MilcActivity.class).setup();
		// Loading, setting and then saving puts both tokens in place before initKakao runs.
		NativeSharedPreferences.load();
		NativeSharedPreferences.set("KakaoAccessToken", "at");
		NativeSharedPreferences.set("KakaoRefreshToken", "rt");
		NativeSharedPreferences.save();
		Pati.getInstance().initKakao("client", "secret");
		ShadowNativeSupport.reset();
		Kakao.server = new Kakao.Server() {
			@Override
			public void call(String api, Object[] callArgs, KakaoResponseHandler handler) {
				asked.add(api);
				args.add(callArgs);
				Object[] answer = answers.remove(0);
				// The answer is delivered synchronously on the calling thread; the tests still
				// drain the main looper after each call in case the bridge posts its result.
				handler.deliver((Integer) answer[0], (Integer) answer[1], (JSONObject) answer[2]);
			}
		};
	}

	@After
	public void noServer() {
		Kakao.server = null;
	}

	private void answer(int httpStatus, int kakaoStatus, String json) throws Exception {
		// A null json stands for a status that has no result body.
		answers.add(new Object[]{httpStatus, kakaoStatus, json == null ? null : new JSONObject(json)});
	}

	@Test
	public void loginWithSavedTokensGoesThroughTheLocalUser() throws Exception {
		answer(200, 0, "{\"user_id\":1234,\"nickname\":\"mimi\"}");
		NativeKakao.login(1, 2);
		ShadowLooper.idleMainLooper();

		// With saved tokens only localUser is asked, and no login screen is involved.
		assertEquals(Arrays.asList("localUser"), asked);
		assertEquals(1, ShadowNativeSupport.calls.size());
		assertEquals(1, ShadowNativeSupport.calls.get(0).id);
		JSONObject result = new JSONObject(ShadowNativeSupport.calls.get(0).json);
		assertEquals("at", result.getString("accesstoken"));
		assertEquals("rt", result.getString("refreshtoken"));
		// user_id is a number in the answer but a string in the result handed to the game.
		assertEquals("1234", result.getJSONObject("userinfo").get("user_id"));
		// Success releases both ids of the pair.
		assertEquals(Arrays.asList(1, 2), ShadowNativeSupport.unregistered);
	}

	@Test
	public void failedAutoLoginFallsBackOnceToManualLogin() throws Exception {
		// localUser fails with -400, and the fallback login then gets -13.
		answer(401, -400, "{\"status\":-400}");
		answer(0, -13, null);
		NativeKakao.login(1, 2);
		ShadowLooper.idleMainLooper();

		// The fallback happens once: the failed manual login is reported and not retried.
		assertEquals(Arrays.asList("localUser", "login"), asked);
		assertEquals(1, ShadowNativeSupport.calls.size());
		// A known status is named in message; -13 becomes STATUS_UNREGISTERED_USER.
		assertEquals("2 {\"status\":-13,\"message\":\"STATUS_UNREGISTERED_USER\"}",
				ShadowNativeSupport.calls.get(0).toString());

		// an unlisted status without a result
		answer(0, -77, null);
		NativeKakao.getFriends(3, 4);
		ShadowLooper.idleMainLooper();
		// A status with no name becomes UNKNOWN_KAKAO_STATUS.
		assertEquals("4 {\"status\":-77,\"message\":\"UNKNOWN_KAKAO_STATUS\"}", ShadowNativeSupport.calls.get(1).toString());
		assertEquals(Arrays.asList(1, 2, 3, 4), ShadowNativeSupport.unregistered);
	}

	@Test
	public void postKakaoStoryHandsImageAndComment() throws Exception {
		File image = new File(Pati.getInstance().getContext().getCacheDir(), "story.png");
		FileOutputStream out = new FileOutputStream(image);
		// A small PNG is written to disk so the bridge has a real image to load from the path.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		answer(200, 0, "{}");

		NativeKakao.postKakaoStory("hello story", image.getPath(), 1, 2);
		ShadowLooper.idleMainLooper();

		assertEquals(Arrays.asList("postStory"), asked);
		Object[] story = args.get(0);
		// postStory receives the activity class, the loaded image and the comment at positions 1
		// to 3.
		assertEquals(MilcActivity.class, story[1]);
		assertNotNull(story[2]);
		assertEquals("hello story", story[3]);
		// The empty result goes to success id 1 unchanged.
		assertEquals("1 {}", ShadowNativeSupport.calls.get(0).toString());

		// without the story activity named in the manifest, nothing is posted
		android.content.Context context = Pati.getInstance().getContext();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.remove("com.ixberel.api.KakaoStoryActivity");
		NativeKakao.postKakaoStory("hello story", image.getPath(), 3, 4);
		// The failure is reported at once with code -999, in the same error format as an
		// uninitialized bridge; no answer was queued, so a server call would have thrown.
		assertEquals("4 { \"errorCode\":-999, \"errorMsg\":\"kakaostory activity not found\", \"otherInfos\":{} }",
				ShadowNativeSupport.calls.get(1).toString());
	}
}
