package com.mivivo.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A KakaoTalk link: the message and the app it opens, handed to KakaoTalk as a "kakaolink://" address.
 */
public class KakaoLink {
	private static final String KAKAO_LINK_URL = "kakaolink://sendurl";
	private static final String API_VERSION = "2.0";

	private String mAppName;

	private KakaoLink(String appName) {
		mAppName = appName;
	}

	public static KakaoLink getLink(Activity activity) {
		return new KakaoLink(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
	}

	/**
	 * Starts KakaoTalk with the link; values are URL-encoded in the given encoding, null ones left out.
	 * Throws when the encoding is unknown or nothing can show the link.
	 */
	public void openKakaoLink(Activity activity, String type, String text, String packageName, String packageVersion, String imageUrl, String encoding) throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder(KAKAO_LINK_URL).append("?apiver=").append(API_VERSION);
		append(url, "type", type, encoding);
		append(url, "msg", text, encoding);
		append(url, "appid", packageName, encoding);
		append(url, "appver", packageVersion, encoding);
		append(url, "appname", mAppName, encoding);
		append(url, "imageurl", imageUrl, encoding);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
		activity.startActivity(intent);
	}

	private static void append(StringBuilder url, String key, String value, String encoding) throws UnsupportedEncodingException {
		if (value != null) {
			url.append('&').append(key).append('=').append(URLEncoder.encode(value, encoding));
		}
	}
}
