package jp.quatenex.common.android.notice.util;

/**
 * Versions in a fixed number of numeric parts.
 */
public class VersionUtil {

	/**
	 * Cuts or pads version to count parts of digits: ("4.4.2", 2) gives "4.4", ("1.0", 3) gives
	 * "1.0.0", ("2.1-beta", 2) gives "2.1"; a missing or non-numeric part becomes 0.
	 */
	public static String getNormalizedVersion(String version, int count) {
		String[] parts = (version == null ? "" : version).split("\\.");
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++) {
			String digits = i < parts.length ? parts[i].replaceFirst("\\D.*", "") : "";
			if(i > 0) {
				sb.append(".");
			}
			sb.append(digits.length() == 0 ? "0" : digits);
		}
		return sb.toString();
	}
}
