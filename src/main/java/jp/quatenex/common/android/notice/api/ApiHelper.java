package jp.quatenex.common.android.notice.api;

import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.quatenex.common.android.notice.LineNoticeConfig;

/**
 * The notice server's web pages. The server's base URL is the system property "notice.server"
 * (no real host is known here, so it defaults to this machine).
 */
public class ApiHelper {

	private static String getServer() {
		return System.getProperty("notice.server", "http://localhost:8080/notice");
	}

	public static String getBoardWebUrl(String category) {
		return getServer() + "/board/" + category;
	}

	public static String getBoardWebHelpUrl(boolean pcView) {
		return getServer() + (pcView ? "/help/pc" : "/help");
	}

	public static String getBoardWebTermsUrl(String documentId) {
		return getServer() + (documentId == null ? "/terms" : "/terms/" + documentId);
	}

	/**
	 * Hex SHA-1 of the device's ANDROID_ID: names the user to the server without the id itself.
	 */
	public static String makeUserHash() {
		String androidId = Settings.Secure.getString(LineNoticeConfig.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1")
					.digest(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for(byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
