package com.ixberel.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * A width x height PatiWebView in a dialog, opened by Pati.openWebViewDialog. The close button sits
 * on the web view's top-right corner, closeButtonMargin pixels outside it, so the dialog is that
 * much wider and taller than the page (Pati shifts it right by half the margin to center the page).
 */
public class WebViewDialog extends Dialog {
    public static int closeButtonMargin = 40;

    public PatiWebView webview;

    public WebViewDialog(Context context, int width, int height) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        webview = new PatiWebView((Activity) context);
        webview.setEventHandler(new PatiWebView.WebViewEventHandler() {
            @Override
            public void onFinish() {
                dismiss();
            }
        });
        // With this handler set, the page checks its body once loaded, and an empty one closes the dialog.
        webview.setOnPageFinishedHandler(new PatiWebView.OnPageFinishedHandler() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        FrameLayout layout = new FrameLayout(context);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.BOTTOM);
        webParams.rightMargin = closeButtonMargin;
        webParams.topMargin = closeButtonMargin;
        layout.addView(webview, webParams);

        Button close = new Button(context);
        close.setText("X");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(closeButtonMargin * 2, closeButtonMargin * 2, Gravity.RIGHT | Gravity.TOP));

        setContentView(layout, new ViewGroup.LayoutParams(width + closeButtonMargin, height + closeButtonMargin));
    }
}
