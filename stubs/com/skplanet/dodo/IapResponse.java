package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the T-store (ONE store) IAP plugin's response: the JSON body the store answered with.
 */
public class IapResponse {
	private final byte[] mContent;

	IapResponse(String content) {
		mContent = content.getBytes(StandardCharsets.UTF_8);
	}

	public int getContentLength() {
		return mContent.length;
	}

	public String getContentToString() {
		return new String(mContent, StandardCharsets.UTF_8);
	}
}
