/*
 * Sends debug messages to the Android log, always under the tag fixed at construction.
 */
package jp.quatenex.common.android.notice.commons;

import android.util.Log;

/**
 * Logs under one tag.
 */
public class LogObject {

	private final String tag;

	public LogObject(String tag) {
		this.tag = tag;
	}

	public void debug(String message) {
		Log.d(tag, message);
	}
}
