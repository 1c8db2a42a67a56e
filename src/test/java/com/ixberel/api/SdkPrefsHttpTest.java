/*
 * Checks the game-facing preference and HTTP calls, and the conditions initSDK requires. Before
 * each test, MilcActivity is taken through resume, the main looper is run so startup work
 * finishes, and recorded native calls are reset so only this test's calls count. HTTP answers are
 * read through awaitAnswer. It waits for the failure id to be freed, expects both ids of the
 * request to be gone, and resets the record for the next request.
 */
package com.ixberel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.ixberel.api.NativeSupport.NativeHttpRequest;
import com.ixberel.api.NativeSupport.NativeSharedPreferences;
import com.mivivo.milcdev.MilcActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** NativeSharedPreferences and NativeHttpRequest, and the device checks of SDK init. */
@RunWith(RobolectricTestRunner.class)
public class SdkPrefsHttpTest {
	private MilcActivity game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(MilcActivity.class).create().start().resume().get();
		ShadowLooper.idleMainLooper();
		ShadowNativeSupport.reset();
	}

	@Test
	public void sharedPreferencesKeepEditsUntilSave() {
		NativeSharedPreferences.save(); // flushes what an earlier test may have left in the shared editor
		// A save with nothing set since the last one returns false.
		assertFalse(NativeSharedPreferences.save());

		// set only stages the edit: contain stays false until save writes it.
		NativeSharedPreferences.set("nick", "mimi");
		assertFalse(NativeSharedPreferences.contain("nick"));
		assertTrue(NativeSharedPreferences.save());
		assertTrue(NativeSharedPreferences.contain("nick"));
		assertEquals("mimi", NativeSharedPreferences.get("nick", "none"));

		// A newly created Pati does not see the saved value until load reads it back.
		Pati.createInstance(game);
		assertFalse(NativeSharedPreferences.contain("nick"));
		NativeSharedPreferences.load();
		assertTrue(NativeSharedPreferences.contain("nick"));

		// remove is staged as well: get still returns mimi until save, after which the default
		// none comes back.
		NativeSharedPreferences.remove("nick");
		assertEquals("mimi", NativeSharedPreferences.get("nick", "none"));
		assertTrue(NativeSharedPreferences.save());
		assertEquals("none", NativeSharedPreferences.get("nick", "none"));
		assertFalse(NativeSharedPreferences.contain("nick"));

		// With no shared Pati instance, set and save do nothing: save returns false, and get
		// returns the empty string rather than the default.
		ReflectionHelpers.setStaticField(Pati.class, "_sharedInstance", null);
		NativeSharedPreferences.set("nick", "late");
		assertFalse(NativeSharedPreferences.save());
		assertFalse(NativeSharedPreferences.contain("nick"));
		assertEquals("", NativeSharedPreferences.get("nick", "none"));
	}

	/**
	 * Polls up to five seconds for the failure id to be freed. It then requires the unregistered
	 * list to hold exactly the success id and then the failure id, which shows one answer released
	 * both. It returns each recorded call as text and resets the record.
	 */
	private List<String> awaitAnswer(int success, int failure) throws InterruptedException {
		for (int i = 0; i < 500 && !ShadowNativeSupport.unregistered.contains(failure); i++)
			Thread.sleep(10);
		assertEquals(Arrays.asList(success, failure), ShadowNativeSupport.unregistered);
		List<String> answers = new ArrayList<String>();
		for (ShadowNativeSupport.Call call : ShadowNativeSupport.calls)
			answers.add(call.toString());
		ShadowNativeSupport.reset();
		return answers;
	}

	@Test
	public void postRequestJSONAnswersFailures() throws Exception {
		NativeHttpRequest.setTestMode("http://127.0.0.1:9");
		NativeHttpRequest.setClientKey("client-key");

		// A body that is not JSON fails on id 12 with -800.
		NativeHttpRequest.postRequestJSON("/user/info", "{oops", true, 11, 12);
		assertEquals(Arrays.asList("12 { \"errorCode\":-800, \"errorMsg\":\"invalid json in native interface\", \"otherInfos\":{} }"),
				awaitAnswer(11, 12));

		// The HTTPS client needs the hidden certificate, which is not decoded: every request fails.
		NativeHttpRequest.postRequestJSON("/user/info", "{\"uid\":3}", true, 13, 14);
		List<String> answers = awaitAnswer(13, 14);
		assertEquals(1, answers.size());
		assertTrue(answers.get(0), answers.get(0).startsWith("14 { \"errorCode\":-999, "));
	}

	@Test
	public void plainHttpServerFailuresAnswerOnce() throws Exception {
		// The server listens on a free local port. /busy answers 503, and any other path answers
		// 200 with a JSON body whose code is -3 and whose message holds escaped quotes and a
		// newline.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean busy = exchange.getRequestURI().getPath().equals("/busy");
			byte[] body = (busy ? "busy" : "{\"code\":-3,\"msg\":\"no \\\"nick\\\"\\n\"}").getBytes("UTF-8");
			exchange.sendResponseHeaders(busy ? 503 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// A plain-HTTP client in place of the HTTPS one, with the same pool (two connections a host).
		Object given = ReflectionHelpers.getStaticField(HttpRequest.class, "_httpclient");
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager());
		// Bounds the wait for a free pooled connection to one second. With two connections a host,
		// the third of three /busy requests only gets one if the earlier requests released theirs.
		ConnManagerParams.setTimeout(client.getParams(), 1000);
		ReflectionHelpers.setStaticField(HttpRequest.class, "_httpclient", client);
		try {
			NativeHttpRequest.setTestMode("http://127.0.0.1:" + server.getAddress().getPort());
			NativeHttpRequest.setClientKey("client-key");
			// Each 503 answers the failure id once, with -804 and the status code in errorMsg.
			for (int i = 0; i < 3; i++) {
				NativeHttpRequest.postRequestJSON("/busy", "{}", true, 11, 12);
				assertEquals(Arrays.asList("12 { \"errorCode\":-804, \"errorMsg\":\"http status code error : 503\", \"otherInfos\":{} }"),
						awaitAnswer(11, 12));
			}

			// A 200 reply carrying a code is still a failure, and its msg reaches errorMsg
			// unescaped. substring(3) drops the leading "14 " before the JSON is parsed.
			NativeHttpRequest.postRequestJSON("/nick", "{}", true, 13, 14);
			String failure = awaitAnswer(13, 14).get(0);
			assertEquals("no \"nick\"\n", new JSONObject(failure.substring(3)).getString("errorMsg"));

			// The connection drops with an IOException that has no message.
			client.addRequestInterceptor((request, context) -> { throw new IOException(); });
			NativeHttpRequest.postRequestJSON("/nick", "{}", true, 15, 16);
			// An IOException with no message gives -801.
			assertTrue(awaitAnswer(15, 16).get(0).startsWith("16 { \"errorCode\":-801, "));
		} finally {
			// The field is static and shared with later tests, so it is restored even when an
			// assertion fails.
			ReflectionHelpers.setStaticField(HttpRequest.class, "_httpclient", given);
			server.stop(0);
		}
	}

	@Test
	public void initSDKNeedsManifestPermissionsAndNetwork() {
		Pati pati = Pati.getInstance();
		// initSDK succeeds with the test app as set up.
		assertTrue(pati.initSDK());

		PackageInfo app = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
		String[] declared = app.requestedPermissions;
		List<String> fewer = new ArrayList<String>(Arrays.asList(declared));
		fewer.remove(Manifest.permission.GET_ACCOUNTS);
		app.requestedPermissions = fewer.toArray(new String[0]);
		// Dropping GET_ACCOUNTS from the declared permissions alone is enough to make initSDK
		// fail.
		assertFalse(pati.initSDK());

		// The permissions are restored, so the failure that follows comes only from having no
		// active network.
		app.requestedPermissions = declared;
		ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		assertFalse(pati.initSDK());
	}
}
