/*
 * Tests the notice board activity: the URL its WebView loads, how it routes links by scheme, its
 * error view and back handling, and its JavaScript alerts. setUp initialises LineNoticeConfig with
 * two extra parameters, which reappear at the end of board and content URLs, and resets the board
 * orientation. Each test asks NoticeBoardActivityImpl to start a board or content page. open()
 * then takes the started intent, builds the activity and finds its WebView and error view by
 * walking the view tree. Expected URLs are the server base plus common() plus page-specific
 * parameters.
 */
package jp.quatenex.common.android.notice.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.notification.view.WebViewErrorView;

@RunWith(RobolectricTestRunner.class)
public class NoticeBoardTest {

	/**
	 * Every loaded URL is expected to begin with this base.
	 */
	private static final String SERVER = "http://localhost:8080/notice";

	private Application app;
	private ActivityController<NoticeBoardActivity> controller;
	private WebView webView;
	private WebViewErrorView errorView;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Map<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("game", "milc");
		extras.put("server", "2");
		// A LinkedHashMap keeps insertion order, so the extras appear as game then server in the
		// query.
		LineNoticeConfig.init(app, false, extras);
		BoardConfig.setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/** Starts the activity the impl asked for, as the system would. */
	private void open() {
		// Fails here if the impl started anything other than NoticeBoardActivity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NoticeBoardActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start, resume and visible, so the first page load has happened before
		// the URL is read.
		controller = Robolectric.buildActivity(NoticeBoardActivity.class, intent).setup();
		webView = find(controller.get().getWindow().getDecorView(), WebView.class);
		errorView = find(controller.get().getWindow().getDecorView(), WebViewErrorView.class);
	}

	/**
	 * Depth-first in child order; returns the first match, or null if none exists.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if(type.isInstance(view)) {
			return type.cast(view);
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if(found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String common() {
		// userHash is recomputed on each call, so the expected URL follows ApiHelper rather than a
		// fixed value.
		return "lang=en&country=US&platformVer=15.0&appVer=1.0.0&device=robolectric&userHash="
				+ ApiHelper.makeUserHash();
	}

	private String loaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void boardOpensWithItsQueryString() {
		NoticeBoardActivityImpl.startActivityWithBoard(app, "notice", 0);
		open();
		// With the flag false and timestamp 0, neither isNewly nor timestamp is added, while size
		// and newTerm always are.
		assertEquals(SERVER + "/board/notice?" + common() + "&size=20&newTerm=7&game=milc&server=2", loaded());
		// The header bar shows the category over the bundled image.
		LinearLayout root = (LinearLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		RelativeLayout header = (RelativeLayout) root.getChildAt(0);
		assertNotNull(header.getBackground());
		assertEquals("notice", ((TextView) header.getChildAt(0)).getText().toString());

		// Reinitialised with the flag true and no extras, so the next URL gains isNewly=true and
		// the timestamp but loses game and server.
		LineNoticeConfig.init(app, true, null);
		BoardConfig.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		NoticeBoardActivityImpl.startActivityWithBoard(app, "event", 1500000000000L);
		open();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
		assertEquals(SERVER + "/board/event?" + common() + "&isNewly=true&size=20&newTerm=7&timestamp=1500000000000",
				loaded());
	}

	@Test
	public void contentIsAddressedByContentIdForHelpAndDocumentIdOtherwise() {
		NoticeBoardActivityImpl.startActivityWithContent(app, "help", "12");
		open();
		// help pages go under /help and are addressed by contentId.
		assertEquals(SERVER + "/help?" + common() + "&contentId=12&game=milc&server=2", loaded());

		NoticeBoardActivityImpl.startActivityWithContent(app, "notice", "34");
		open();
		assertEquals(SERVER + "/board/notice?" + common() + "&documentId=34&game=milc&server=2", loaded());

		NoticeBoardActivityImpl.startActivityWithContent(app, "terms", "56");
		open();
		// Any other category puts the id in the path as well as in documentId.
		assertEquals(SERVER + "/terms/56?" + common() + "&documentId=56&game=milc&server=2", loaded());
	}

	private Intent follow(String url, boolean expected) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The client's return value shows whether it took over the URL; the next started activity,
		// or null, shows what it did with it.
		assertEquals(expected, client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertView(String url, boolean newTask, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
		assertEquals(newTask, (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void linksAreRoutedByScheme() {
		NoticeBoardActivityImpl.startActivityWithBoard(app, "notice", 0);
		open();
		String page = loaded();

		// https stays in the WebView and starts nothing, while http is handed to an external view
		// in a new task.
		assertNull(follow("https://localhost/doc", false));
		assertView("http://localhost/doc", true, follow("http://localhost/doc", true));
		// market links open without FLAG_ACTIVITY_NEW_TASK.
		assertView("market://details?id=x", false, follow("market://details?id=x", true));
		assertView("https://localhost/a?b=c", true, follow("lan://browser?https://localhost/a?b=c", true));
		assertNull(follow("lan://", true));

		Intent toApp = follow("lan://ranking?id=3", true);
		assertView("lan://ranking?id=3", true, toApp);
		// Other lan hosts are sent back to this app's own package.
		assertEquals(app.getPackageName(), toApp.getPackage());
		assertView("milc://event/1", true, follow("milc://event/1", true));
		// None of the routed links changed the page the WebView shows.
		assertEquals(page, loaded());

		// lanUserInfo: the user cookie is set and the page loaded; the board's cookies go on stop.
		assertNull(follow("lan://lanUserInfo?https://localhost/me", true));
		assertEquals("https://localhost/me", loaded());
		// lanUserInfo sets a userHash cookie for the target before loading it.
		assertEquals("userHash=" + ApiHelper.makeUserHash(), CookieManager.getInstance().getCookie("https://localhost/me"));
		CookieManager.getInstance().setCookie("https://localhost/me", "other=1");
		assertFalse(controller.get().isFinishing());
		// Stopping removes the userHash cookie but leaves other cookies for that URL in place.
		controller.pause().stop();
		String cookies = CookieManager.getInstance().getCookie("https://localhost/me");
		assertTrue(cookies.contains("other=1"));
		assertFalse(cookies.contains(ApiHelper.makeUserHash()));

		assertNull(follow("lan://close", true));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void loadErrorShowsErrorViewUntilReloadOrBack() {
		NoticeBoardActivityImpl.startActivityWithBoard(app, "notice", 0);
		open();
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(View.GONE, errorView.getVisibility());

		shadow.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", loaded());
		assertEquals(View.VISIBLE, errorView.getVisibility());
		// Child 1 of the error view is the retry control; clicking it hides the view and reloads
		// exactly once.
		errorView.getChildAt(1).performClick();
		assertEquals(View.GONE, errorView.getVisibility());
		assertEquals(1, shadow.getReloadInvocations());

		// Back goes back in the WebView while it can, then closes the board.
		shadow.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", loaded());
		shadow.setCanGoBack(true);
		// While the WebView can go back, back goes back once, hides the error view and keeps the
		// board open.
		controller.get().onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(View.GONE, errorView.getVisibility());
		assertFalse(controller.get().isFinishing());
		shadow.setCanGoBack(false);
		controller.get().onBackPressed();
		// Once the WebView cannot go back, back finishes the board.
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void alertShownOnTheParentIsCancelledWhenDismissed() {
		NoticeBoardActivityImpl.startActivityWithBoard(app, "notice", 0);
		open();
		// A parent is set so the alert is shown in the parent's context.
		shadowOf(controller.get()).setParent(Robolectric.buildActivity(Activity.class).setup().get());
		// A JsResult with no receiver, whose cancellation the shadow records.
		JsResult result = new JsResult(null);
		// true means the client shows the alert itself rather than leaving it to the WebView.
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, loaded(), "hello", result));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		// Cancelling the dialog must cancel the JsResult, otherwise the page's alert would never
		// be answered.
		assertTrue(shadowOf(result).wasCancelled());
	}
}
