/*
 * Runs the SDK's page and native entry points against a MilcActivity brought up before each test.
 * PostingWebView shadows every WebView so that a posted body can be checked. Each test also clears
 * the activity starts recorded during startup, resets recorded native calls and loads preferences.
 * A page opening is read as the next started activity and built into a WebViewActivity, whose
 * first content child is the PatiWebView. script calls a bridge method as the page's JavaScript
 * would, then idles the looper so the handler it posts runs.
 */
package com.ixberel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivivo.milcdev.MilcActivity;

import java.lang.reflect.Method;

import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The SDK's web views, the don't-open cache, browser, toast and runAsync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkWebViewTest.PostingWebView.class)
public class SdkWebViewTest {
	/** Robolectric's WebView drops postUrl: this keeps the body and loads the URL. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The last posted body as text; null when the view only loaded a URL.
		 */
		String posted;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			posted = new String(postData);
			// Loading the URL here keeps getLastLoadedUrl and getUrl in step after a post.
			loadUrl(url);
		}
	}

	private static final String PAGE = "http://127.0.0.1/notice";
	private MilcActivity game;
	private ShadowActivity screen;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(MilcActivity.class).create().start().resume().get();
		ShadowLooper.idleMainLooper();
		screen = shadowOf(game);
		// Drops activities the game started while coming up, so the next started activity is one
		// the test caused.
		screen.clearNextStartedActivities();
		ShadowNativeSupport.reset();
		NativeSupport.NativeSharedPreferences.load();
	}

	/**
	 * Returns null when nothing was started, which opens uses to detect a skipped page. Any
	 * started intent must target WebViewActivity.
	 */
	private WebViewActivity nextWebViewActivity() {
		Intent intent = screen.getNextStartedActivity();
		if (intent == null)
			return null;
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static PatiWebView webViewOf(WebViewActivity activity) {
		return (PatiWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the page's script does: calls a method of a JS bridge, whose handler posts to the UI thread. */
	private static void script(WebView view, String bridge, String method, Object... args) throws Exception {
		Object target = shadowOf(view).getJavascriptInterface(bridge);
		// Every method of that name is invoked, whatever its parameters, with the given arguments.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(target, args);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private boolean opens(String url) {
		// -1 is passed as the orientation, which leaves it unspecified, as the first test checks.
		Pati.getInstance().openWebView(url, -1);
		return nextWebViewActivity() != null;
	}

	@Test
	public void openWebViewSkipsPagesMarkedDontOpen() {
		Pati pati = Pati.getInstance();
		pati.openWebView(PAGE, -1);
		WebViewActivity page = nextWebViewActivity();
		assertEquals(PAGE, shadowOf(webViewOf(page)).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.getRequestedOrientation());

		// Marking the page for 60 stops openWebView from starting anything, and removing just that
		// entry lets it open again.
		pati.setDontOpenForTime(PAGE, 60);
		assertFalse(opens(PAGE));
		pati.removeDontOpenCache(PAGE);
		assertTrue(opens(PAGE));

		String other = PAGE + "/2";
		pati.setDontOpenForTime(PAGE, 60);
		pati.setDontOpenForTime(other, 60);
		// A null argument clears every entry, so both marked pages open again.
		pati.removeDontOpenCache(null);
		assertTrue(opens(PAGE));
		assertTrue(opens(other));

		// A time of 0 does not block the page.
		pati.setDontOpenForTime(PAGE, 0);
		assertTrue(opens(PAGE));
	}

	@Test
	public void webViewActivityPostsAndClosesForADay() throws Exception {
		// The body id=7 and portrait orientation must both reach the activity, and the URL is
		// still loaded.
		NativeSupport.openWebViewPostData(PAGE, "id=7", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		WebViewActivity page = nextWebViewActivity();
		PatiWebView view = webViewOf(page);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
		assertEquals("id=7", ((PostingWebView) shadowOf(view)).posted);
		assertEquals(PAGE, view.getUrl());

		// closeDontOpenForDay finishes the activity and also marks the page, so opening it again
		// starts nothing.
		script(view, "patijs", "closeDontOpenForDay", 1);
		assertTrue(page.isFinishing());
		assertFalse(opens(PAGE));
	}

	@Test
	public void openWebViewDialogShowsThePage() throws Exception {
		// The width of 300 becomes the web view's layout width.
		NativeSupport.openWebViewDialog(PAGE, 300, 200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView view = ((WebViewDialog) dialog).webview;
		assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
		// A plain open posts no body.
		assertNull(((PostingWebView) shadowOf(view)).posted);
		assertEquals(300, view.getLayoutParams().width);
		script(view, "patijs", "close");
		assertFalse(dialog.isShowing());

		NativeSupport.openWebViewDialogPostData(PAGE, "id=8", 300, 200);
		view = ((WebViewDialog) ShadowDialog.getLatestDialog()).webview;
		assertEquals("id=8", ((PostingWebView) shadowOf(view)).posted);
		assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
		// once loaded, the page checks its body, so an empty one closes the dialog
		shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.patijsAndroid.checkEmptyBody("));
		// the page answers on its own thread; the close runs on the UI thread
		final Thread[] closedOn = new Thread[1];
		((PatiWebView) view).setEventHandler(new PatiWebView.WebViewEventHandler() {
			@Override
			public void onFinish() {
				closedOn[0] = Thread.currentThread();
			}
		});
		final Object bridge = shadowOf(view).getJavascriptInterface("patijsAndroid");
		Thread page = new Thread() {
			@Override
			public void run() {
				try {
					Method check = bridge.getClass().getMethod("checkEmptyBody", String.class);
					check.setAccessible(true);
					check.invoke(bridge, "");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		page.start();
		page.join();
		ShadowLooper.idleMainLooper();
		// onFinish must run on the test thread, which acts as the UI thread here, not on the
		// thread that answered for the page.
		assertEquals(Thread.currentThread(), closedOn[0]);
	}

	@Test
	public void nativeCallsReachTheScreenAndTheGame() throws Exception {
		// The browser is opened with a VIEW intent carrying the URL as its data.
		NativeSupport.openWebBrowser(PAGE);
		Intent browser = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(PAGE, browser.getDataString());

		NativeSupport.showToastMessage("saved");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());

		// runAsync answers id 31 with an empty object from another thread and frees the id, hence
		// the polling.
		NativeSupport.runAsync(31);
		for (int i = 0; i < 500 && !ShadowNativeSupport.unregistered.contains(31); i++)
			Thread.sleep(10);
		assertEquals("[31 {}]", ShadowNativeSupport.calls.toString());
		assertEquals("[31]", ShadowNativeSupport.unregistered.toString());

		// The CS page opens in a WebViewActivity, with gameid, market and ver as query parameters.
		Pati.getInstance().openCSWebPage();
		WebViewActivity cs = nextWebViewActivity();
		assertEquals("http://cs.example/cs_page/?gameid=0&market=GOOG&ver=1.0", shadowOf(webViewOf(cs)).getLastLoadedUrl());
	}
}
