package jp.quatenex.common.android.notice.notification.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Covers a WebView whose page failed to load: a message and a reload button.
 */
public class WebViewErrorView extends LinearLayout {

	private Button reloadButton;

	public WebViewErrorView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.WHITE);
		// Keeps touches from reaching the WebView underneath.
		setClickable(true);

		TextView message = new TextView(context);
		message.setText("The page could not be loaded.\nPlease check the network and try again.");
		message.setGravity(Gravity.CENTER);
		addView(message);

		reloadButton = new Button(context);
		reloadButton.setText("Reload");
		addView(reloadButton);
	}

	public void setReloadOnClickListener(View.OnClickListener listener) {
		reloadButton.setOnClickListener(listener);
	}
}
