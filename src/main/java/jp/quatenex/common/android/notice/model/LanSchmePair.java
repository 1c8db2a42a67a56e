package jp.quatenex.common.android.notice.model;

/**
 * A "lan://host?query" link taken apart: the host says what to do, the query (everything after
 * the first '?', left as written) is what to do it with, such as a URL.
 */
public class LanSchmePair {

	public final String host;
	public final String query;
	private final String fullScheme;

	public LanSchmePair(String fullScheme, String host, String query) {
		this.fullScheme = fullScheme;
		this.host = host;
		this.query = query;
	}

	public String getFullScheme() {
		return fullScheme;
	}
}
