package com.ixberel.api;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.apache.http.util.EncodingUtils;

/**
 * Full-screen PatiWebView opened by Pati.openWebView. The page is handed over through the static
 * setters before the activity starts; the activity finishes when the page's bridge closes it.
 */
public class WebViewActivity extends Activity {
    private static int _orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private static String _url;
    private static String _postData;

    public static void setOrientation(int orientation) {
        _orientation = orientation;
    }

    public static void setUrl(String url) {
        _url = url;
    }

    public static void setPostData(String postData) {
        _postData = postData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No orientation given means the current one stays.
        if (_orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            setRequestedOrientation(_orientation);

        PatiWebView webview = new PatiWebView(this);
        webview.setEventHandler(new PatiWebView.WebViewEventHandler() {
            @Override
            public void onFinish() {
                finish();
            }
        });
        setContentView(webview);
        // Posted the same way as Pati.openWebViewDialog does.
        if (_postData == null)
            webview.loadUrl(_url);
        else
            webview.postUrl(_url, EncodingUtils.getBytes(_postData, "BASE64"));
    }
}
