package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's web dialog: a dialog whose WebView opens the Facebook dialog
 * page with the parameters in its query. The page ends by going to REDIRECT_SUCCESS (its query
 * holds the result, e.g. "request" or "post_id") or REDIRECT_CANCEL; closing the dialog is a
 * cancel. Each ends in one call of the OnCompleteListener.
 */
public class WebDialog extends Dialog {
	public static final String REDIRECT_SUCCESS = "fbconnect://success";
	public static final String REDIRECT_CANCEL = "fbconnect://cancel";
	private static final String DIALOG_PAGE = "https://m.facebook.com/dialog/";

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class BuilderBase<T extends BuilderBase<T>> {
		private final Context _context;
		private final Session _session;
		private final String _action;
		private final Bundle _parameters;
		private OnCompleteListener _listener;

		BuilderBase(Context context, Session session, String action, Bundle parameters) {
			_context = context;
			_session = session;
			_action = action;
			_parameters = parameters != null ? parameters : new Bundle();
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			_listener = listener;
			return (T) this;
		}

		public WebDialog build() {
			Uri.Builder page = Uri.parse(DIALOG_PAGE + _action).buildUpon()
					.appendQueryParameter("redirect_uri", REDIRECT_SUCCESS);
			// A missing or unopened session is accepted and its token then left out, where the
			// SDK's builder refuses a session that is not open; no app_id or display parameter is
			// added either.
			if (_session != null && _session.getAccessToken() != null) {
				page.appendQueryParameter("access_token", _session.getAccessToken());
			}
			for (String key : _parameters.keySet()) {
				page.appendQueryParameter(key, String.valueOf(_parameters.get(key)));
			}
			return new WebDialog(_context, page.build().toString(), _listener);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	private final OnCompleteListener _listener;
	private boolean _done = false;

	private WebDialog(Context context, String url, OnCompleteListener listener) {
		super(context);
		_listener = listener;
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(REDIRECT_SUCCESS)) {
					// Error fields in the success redirect are passed on as values, not turned
					// into an error or a cancel as the SDK does.
					Uri uri = Uri.parse(url);
					Bundle values = new Bundle();
					for (String name : uri.getQueryParameterNames()) {
						values.putString(name, uri.getQueryParameter(name));
					}
					complete(values, null);
					return true;
				}
				if (url.startsWith(REDIRECT_CANCEL)) {
					complete(null, new FacebookOperationCanceledException("user canceled the dialog"));
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("user canceled the dialog"));
			}
		});
		webView.loadUrl(url);
	}

	private void complete(Bundle values, FacebookException error) {
		if (_done) return;
		_done = true;
		dismiss();
		if (_listener != null) {
			_listener.onComplete(values, error);
		}
	}
}
