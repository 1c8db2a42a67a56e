/*
 * Hosts web pages in a WebView that page scripts can drive through two injected objects, "patijs"
 * and "patijsAndroid", and reports the page's wish to close through a single WebViewEventHandler.
 * Script calls arrive on a WebView worker thread, so each call that touches the view or closes it
 * is posted to _handler and runs on the thread that built the view. After each page load, if a
 * page-finished handler is set, the client sends the page body back through checkEmptyBody so that
 * an empty page closes itself. Links with the market scheme and window.open style navigation go
 * out to other apps, and script alerts and confirms are shown as native dialogs.
 */
package com.ixberel.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PatiWebView extends WebView {
    private Activity _activity = null;
    private OnPageFinishedHandler _onPageFinishedHanlder = null;
    /**
     * Built with no Looper argument, so it is bound to the thread that runs the constructor; every
     * posted Runnable below runs there, which is where WebView calls must be made.
     */
    private final Handler _handler = new Handler();
    private WebViewEventHandler _eventHandler = null;

    public void setOnPageFinishedHandler(OnPageFinishedHandler onPageFinishedHanlder){
        this._onPageFinishedHanlder = onPageFinishedHanlder;
    }

    public void setEventHandler(WebViewEventHandler eventHandler){
        _eventHandler = eventHandler;
    }

    /**
     * Does nothing while no event handler is set, so a close request made before setEventHandler
     * is silently dropped.
     */
    private void onFinish(){
        if(_eventHandler != null){
            _eventHandler.onFinish();
        }
    }
    /**
     * The SDK check inside keeps older devices from reaching the Lollipop-only calls, while the
     * annotation only quiets the lint warning.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyLollipopOption(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all of them.
            this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            // Must be called before the WebView is laid out, which is why it runs from the
            // constructor.
            this.enableSlowWholeDocumentDraw();
        }
    }

    public PatiWebView(Activity activity) {
        super(activity);
        _activity = activity;
        this.getSettings().setJavaScriptEnabled(true);
        this.applyLollipopOption();
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.setWebViewClient(new CustomWebViewClient());
        this.setWebChromeClient(new CustomWebChromeClient());
        // Both bridge objects are exposed to every page this view loads, including pages reached
        // through link or ordinary navigation.
        this.addJavascriptInterface(new Bridge(), "patijs");
        this.addJavascriptInterface(new AndroidBridge(), "patijsAndroid");
    }

    private class Bridge{
        /**
         * Runs on a WebView worker thread, so the close is posted rather than made directly; the
         * log line may therefore print before onFinish runs.
         */
        @JavascriptInterface
        public void close() {
            _handler.post(new Runnable(){
                @Override
                public void run(){
                    onFinish();
                }
            });
            Log.d("libpatisdk", "[PATI:Bridge] close");
        }

        @JavascriptInterface
        public void back(){
            _handler.post(new Runnable(){
                @Override
                public void run(){
                    // Walks back through this view's own history first and closes only when there
                    // is nothing left to go back to.
                    if(PatiWebView.this.canGoBack()) {
                        PatiWebView.this.goBack();
                    } else {
                        onFinish();
                    }
                }});
            Log.d("libpatisdk", "[PATI:Bridge] back");
        }

        @JavascriptInterface
        public  void closeDontOpenForDay(final int day){
            _handler.post(new Runnable(){
                @Override
                public void run(){
                    // getUrl is read here on the view's thread, so the stored URL is the page
                    // showing when the post runs; day times 86400 is that many days in seconds,
                    // e.g. 3 gives 259200.
                    Pati.getInstance().setDontOpenForTime(getUrl(), day * 60 * 60 * 24);
                    onFinish();
                }});
            Log.d("libpatisdk", "[PATI:Bridge] closeDontOpenForDay");
        }

        @JavascriptInterface
        public void link(final String url){
            _handler.post(new Runnable(){
                @Override
                public void run(){
                    // Loads inside this same view, so both bridges stay available to the new page.
                    PatiWebView.this.loadUrl(url);
                }});
            Log.d("libpatisdk", "[PATI:Bridge] link");
        }

        @JavascriptInterface
        public void openWebBrowser(final String url){
            _handler.post(new Runnable(){
                @Override
                public void run(){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        // Leaves the app through an ACTION_VIEW intent; when no app can handle the
                        // URI the error is only logged and the view stays open.
                        _activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Utility.printStackTrace(e);
                    }
                }
            });
            Log.d("libpatisdk", "[PATI:Bridge] openWebBrowser: " + url);
        }

        @JavascriptInterface
        public final long getUid() {
            return Pati.getInstance().getLoggedInUserId();
        }

        @JavascriptInterface
        public final String getAdId() {
            return Pati.getInstance().getLoggedInAdid();
        }
    }

    private class AndroidBridge{

        @JavascriptInterface
        public final String getDeviceId() {
            return Utility.getDeviceId();
        }

        @JavascriptInterface
        public final String getWifiMac() {
            return Utility.getWiFiMAC();
        }

        /**
         * Called by the script injected in onPageFinished; only a zero-length body closes the
         * view, and even whitespace keeps it open.
         */
        @JavascriptInterface
        public void checkEmptyBody(String bodyContents){
            if(bodyContents.length() == 0){
                _handler.post(new Runnable(){
                    @Override
                    public void run(){
                        onFinish();
                    }
                });
                Log.d("libpatisdk", "[PATI] empty notice content. close dialog");
            }
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            // Flushes cookies to storage after each load so they outlive the process on older
            // platforms.
            CookieSyncManager.getInstance().sync();
            Log.i("libpatisdk", "onPageFinished: " + url);
            // The empty-body check is injected only when a page-finished handler is set; without
            // one, empty pages stay open.
            if(_onPageFinishedHanlder != null) {
                // Runs asynchronously in the page, so checkEmptyBody may fire after the handler
                // call on the next line has returned.
                view.loadUrl("javascript:window.patijsAndroid.checkEmptyBody(" +
                        "document.getElementsByTagName('body')[0].innerHTML);");
                _onPageFinishedHanlder.onPageFinished(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri parsed = Uri.parse(url);
            if(parsed.getScheme().equals("market")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    _activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Utility.printStackTrace(e);
                }
                return true;
            }

            return false;
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
            new AlertDialog.Builder(view.getContext()).setTitle("알림").setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    result.confirm();
                }
            }).setCancelable(false).create().show();
            return true;
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
            new AlertDialog.Builder(view.getContext()).setTitle("알림").setMessage(message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    result.confirm();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    result.cancel();
                }
            }).setCancelable(false).create().show();
            return true;
        }
    }

    /**
     * Abstract classes rather than interfaces, so callers supply an anonymous subclass.
     */
    public static abstract class OnPageFinishedHandler{
        public abstract void onPageFinished(WebView view, String url);
    }

    public static abstract class WebViewEventHandler {
        public abstract void onFinish();
    }
}
