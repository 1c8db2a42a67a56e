/*
 * Builds the impl first, then gives it a WebViewClient whose four overrides call back into it,
 * then starts it, so the impl owns all board behaviour.
 */
package jp.quatenex.common.android.notice.board;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hosts the notice board: hands its lifecycle, back key and WebView callbacks to
 * NoticeBoardActivityImpl.
 */
public class NoticeBoardActivity extends Activity {

	private NoticeBoardActivityImpl impl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		impl = new NoticeBoardActivityImpl(this);
		// The impl reads its WebViewClient only in onCreate.
		impl.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The client reads the impl field at call time; it is already set here because it
				// is assigned before the client is handed over.
				impl.webViewOnPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				impl.webViewOnPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// True from the impl stops the WebView from loading the URL itself.
				return impl.webViewShouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				impl.webViewOnReceivedError(view, errorCode, description, failingUrl);
			}
		});
		impl.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The impl resumes after the framework but pauses, stops and is destroyed before it, so it
		// always works inside a live activity.
		impl.onResume();
	}

	@Override
	protected void onPause() {
		impl.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		impl.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		impl.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// True means the impl used the key; false falls back to the default, which finishes the
		// activity.
		if(!impl.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
