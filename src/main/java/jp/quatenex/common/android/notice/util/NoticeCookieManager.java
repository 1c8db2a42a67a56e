package jp.quatenex.common.android.notice.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The board's cookie sync, and the cookies the board sets, remembered so that they alone can be
 * cleared.
 */
public class NoticeCookieManager {

	private static final List<String[]> noticeCookies = new ArrayList<String[]>();

	public static CookieSyncManager createCookieSyncManager(Context context) {
		return CookieSyncManager.createInstance(context);
	}

	public static CookieSyncManager getCookieSyncManager() {
		return CookieSyncManager.getInstance();
	}

	public static synchronized void setNoticeCookie(String url, String name, String value) {
		CookieManager.getInstance().setCookie(url, name + "=" + value);
		noticeCookies.add(new String[] { url, name });
	}

	/**
	 * Expires every cookie set by setNoticeCookie; other cookies stay.
	 */
	public static synchronized void clearNoticeCookie() {
		CookieManager cookieManager = CookieManager.getInstance();
		for(String[] cookie : noticeCookies) {
			cookieManager.setCookie(cookie[0], cookie[1] + "=; Max-Age=0");
		}
		noticeCookies.clear();
	}
}
