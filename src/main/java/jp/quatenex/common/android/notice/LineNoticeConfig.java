package jp.quatenex.common.android.notice;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

/**
 * What the app tells the notice board: its context, the user's language and country, whether the
 * user is new, and extra query parameters added to every board URL.
 */
public class LineNoticeConfig {

	private static Context context;
	private static String language;
	private static String country;
	private static boolean newly;
	private static Map<String, String> extras;

	/**
	 * Must run before the board opens. Language and country come from the default locale;
	 * extras may be null.
	 */
	public static void init(Context context, boolean newly, Map<String, String> extras) {
		LineNoticeConfig.context = context.getApplicationContext();
		LineNoticeConfig.language = Locale.getDefault().getLanguage();
		LineNoticeConfig.country = Locale.getDefault().getCountry();
		LineNoticeConfig.newly = newly;
		LineNoticeConfig.extras = extras;
	}

	public static Context getContext() {
		return context;
	}

	public static String getLanguage() {
		return language;
	}

	public static String getCountry() {
		return country;
	}

	public static boolean isNewly() {
		return newly;
	}

	public static Map<String, String> getExtras() {
		return extras;
	}
}
