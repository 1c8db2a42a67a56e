package jp.quatenex.common.android.notice.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.model.LanSchmePair;

/**
 * Sorts the links a board page follows, and the "lan://host?query" links by which the page asks
 * the app for something: "browser" opens the query's URL in the browser, "lanUserInfo" loads it
 * with the user cookie set, "close" closes the board; other hosts go to the app.
 */
public class LanLinkUtil {

	private static final String LAN_SCHEME = "lan";
	private static final String HOST_BROWSER = "browser";
	private static final String HOST_LAN_USER_INFO = "lanUserInfo";
	private static final String HOST_CLOSE = "close";

	private static LogObject log = new LogObject("LAN-Link");

	public static boolean isHttpsWebLink(Uri uri) {
		return "https".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isHttpWebLink(Uri uri) {
		return "http".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isMarketLink(Uri uri) {
		return "market".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isLanLink(Uri uri) {
		return LAN_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Null when the link has no host.
	 */
	public static LanSchmePair getLanSchemePair(String url) {
		String host = Uri.parse(url).getHost();
		if(host == null || host.length() == 0) {
			return null;
		}
		int q = url.indexOf('?');
		return new LanSchmePair(url, host, q < 0 ? null : url.substring(q + 1));
	}

	public static boolean isLanHostBrowser(String host) {
		return HOST_BROWSER.equalsIgnoreCase(host);
	}

	public static boolean isLanHostLanUserInfo(String host) {
		return HOST_LAN_USER_INFO.equalsIgnoreCase(host);
	}

	public static boolean isLanHostClose(String host) {
		return HOST_CLOSE.equalsIgnoreCase(host);
	}

	/**
	 * Opens url in the browser as a new task.
	 */
	public static void sendToBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens url in the task of context (an activity).
	 */
	public static void sendToBrowserInCurrentTask(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Sets the user's hash as a notice cookie for url, then loads url in view.
	 */
	public static void setCookieNLoadUrl(WebView view, String url) {
		NoticeCookieManager.setNoticeCookie(url, "userHash", ApiHelper.makeUserHash());
		view.loadUrl(url);
	}

	/**
	 * Hands url to the app's own activities; with none that takes it, it is logged and dropped.
	 */
	public static void sendLinkToApp(String url) {
		Context context = LineNoticeConfig.getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			log.debug("no activity for " + url);
		}
	}
}
