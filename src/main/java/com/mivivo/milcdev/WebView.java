/*
 * Web view with JavaScript enabled; its client keeps every navigated link inside this same view.
 */
package com.mivivo.milcdev;

import android.content.Context;
import android.webkit.WebViewClient;

public class WebView extends android.webkit.WebView {

	public WebView(Context context) {
		super(context);
		
        this.setWebViewClient(new InsideWebViewClient());
        this.getSettings().setJavaScriptEnabled(true);
    }

	private class InsideWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            view.loadUrl(url);
            // Returning true tells WebView the load is already handled here.
            return true;
        }
    }
}
