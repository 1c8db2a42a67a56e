/*
 * Shows a notice board page in a WebView for an Activity that forwards its lifecycle calls here.
 * The static starters launch the configured board activity with extras naming a category and
 * either a timestamp (board list) or a document id (single content). onCreate reads those extras,
 * resolves the BoardInfo, builds a vertical layout of a header and a frame holding the WebView and
 * a hidden error view, then loads a URL whose base depends on the category and whose query joins
 * common device parameters, open-type parameters and configured extras. setWebViewClient must be
 * called before onCreate, because the client is installed when the WebView is built.
 */
package jp.quatenex.common.android.notice.board;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.model.LanSchmePair;
import jp.quatenex.common.android.notice.notification.view.WebViewErrorView;
import jp.quatenex.common.android.notice.res.NoticeImages;
import jp.quatenex.common.android.notice.util.DeviceUtil;
import jp.quatenex.common.android.notice.util.LanLinkUtil;
import jp.quatenex.common.android.notice.util.NoticeCookieManager;
import jp.quatenex.common.android.notice.util.UiUtils;
import jp.quatenex.common.android.notice.util.VersionUtil;

public class NoticeBoardActivityImpl {
	
	public static final String EXTRA_CATEGORY = "category";
	public static final String EXTRA_DOCUMENT_ID = "documentId";
	public static final String EXTRA_TIMESTAMP = "timestamp"; 
	public static final String EXTRA_OPEN_TYPE = "openType";
	
	public static final int OPEN_TYPE_BOARD = 0;
	public static final int OPEN_TYPE_CONTENT = 1; 

	private Activity activity;
	private LogObject log = new LogObject("LAN-Board");

	protected BoardInfo boardInfo;

	protected WebView webView;
	protected LinearLayout rootView;
	protected WebViewErrorView errorLayout;
	protected WebViewClient webViewClient;
	
	public NoticeBoardActivityImpl(Activity activity) {
		super();
		this.activity = activity;
	}
	
	public static void startActivityWithBoard(Context context, String category, long timestamp) {
		// The Intent targets the library's configured context and activity class;
		// FLAG_ACTIVITY_NEW_TASK lets the caller pass a context that is not an Activity.
		Intent intent = new Intent(LineNoticeConfig.getContext(), BoardConfig.getBoardActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_OPEN_TYPE, OPEN_TYPE_BOARD);
		intent.putExtra(EXTRA_CATEGORY, category);
		intent.putExtra(EXTRA_TIMESTAMP, timestamp);
		
		context.startActivity(intent);
	}
	
	public static void startActivityWithContent(Context context, String category, String documentId) {
		Intent intent = new Intent(LineNoticeConfig.getContext(), BoardConfig.getBoardActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_OPEN_TYPE, OPEN_TYPE_CONTENT);
		intent.putExtra(EXTRA_CATEGORY, category);
		intent.putExtra(EXTRA_DOCUMENT_ID, documentId);
		
		context.startActivity(intent);
	}

	public BoardInfo initBoardInfo() {
		// Lets the host get a BoardInfo before onCreate, which then keeps it instead of looking it
		// up again; it needs the launching Intent to carry extras, as both starters above do.
		boardInfo = BoardManager.getBoardInfo(activity.getIntent().getExtras().getString(EXTRA_CATEGORY));
		return boardInfo;
	}
	
	public void setWebViewClient(WebViewClient webViewClient) {
		this.webViewClient = webViewClient;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		setOrientation();
		
		// Missing extras give OPEN_TYPE_BOARD and timestamp 0; documentId is absent, and so null,
		// for board launches.
		int openType = activity.getIntent().getExtras().getInt(EXTRA_OPEN_TYPE, OPEN_TYPE_BOARD);
		String category = activity.getIntent().getExtras().getString(EXTRA_CATEGORY);
		String documentId = activity.getIntent().getExtras().getString(EXTRA_DOCUMENT_ID);
		long timestamp = activity.getIntent().getExtras().getLong(EXTRA_TIMESTAMP, 0);
		
		if(boardInfo == null) {
			boardInfo = BoardManager.getBoardInfo(category);
		}

		NoticeCookieManager.createCookieSyncManager(activity);

		// Must come before loadUrl, since initView creates the WebView the URL is loaded into.
		initView();
		
		String baseUrl = null;
		
		// "help" uses the board's pcView setting, "terms" is keyed by the document id, and any
		// other category uses its own board URL.
		if(category.equals("help")) {
			baseUrl = ApiHelper.getBoardWebHelpUrl(boardInfo.pcView);  
		} else if(category.equals("terms")) {
			baseUrl = ApiHelper.getBoardWebTermsUrl(documentId);
		} else {
			baseUrl = ApiHelper.getBoardWebUrl(category);
		}
			
		StringBuilder sb = getCommonQueryString();
		
		// A board launch adds list size, new-mark term and an optional timestamp; a content launch
		// adds the id, named contentId for help pages and documentId otherwise.
		if(openType == OPEN_TYPE_BOARD) {
			setBoardQueryString(sb, timestamp);		
		} else {
			if(category.equals("help")) {
				setHelpContentQueryString(sb, documentId);	
			} else {
				setBoardContentQueryString(sb, documentId);
			}
			
		}

		setExtraQueryString(sb);		
		
		// The URL is the base followed by "?lang=..." and the other parameters, with every value
		// concatenated as given.
		String url = baseUrl + sb.toString();
		
        webView.loadUrl(url);
	}

	public void onResume() {
		// WebView timers apply to all WebViews in the process, so they are resumed here each time
		// the activity comes back.
		NoticeCookieManager.getCookieSyncManager().startSync();
		webView.resumeTimers();
	}
	
	public void onPause() {
		NoticeCookieManager.getCookieSyncManager().stopSync();
	}
	
	public void onStop() {
		// Clears the notice cookies each time the activity stops, not only when it is destroyed.
		NoticeCookieManager.clearNoticeCookie();
	}
	
	public void onDestroy() {
		// Destroys the WebView and drops the view references, so this must be the last lifecycle
		// call that touches the view.
		webView.destroy();
		this.webView = null;
		this.rootView = null;
		log.debug("onDestroy");
	}

	public boolean onBackPressed() {
		// True means the WebView used the back press to go back in its history, also hiding any
		// error overlay from the failed page; false leaves the back press to the host.
		if(webView.canGoBack()) {
			errorLayout.setVisibility(View.GONE);
			webView.goBack();
			return true;
		}

		return false;
	}

	public LinearLayout makeRootView() {
		// initView calls this when no root exists; a host that calls it before onCreate must also
		// call makeContentView, because initView then only sets the existing root as content view.
		rootView = new LinearLayout(activity);
		rootView.setOrientation(LinearLayout.VERTICAL);
		return rootView;
	}

	public void makeContentView() {
		addContentview(rootView);
	}

	/**
	 * <PRE>
	 * 설명		: 헤더를 추가한다.
	 *			  구현을 변경하려면 상속받아 override한다. 
	 * </PRE>
	 * @param rootView
	 */
	public void addHeader(LinearLayout rootView) {
		
		String headerTitle = boardInfo.headerTitle;
		int headerResId = boardInfo.headerResId;

		Drawable headerBackground = null;

		// A headerResId of 0 means no resource, and a resource that cannot be found also falls
		// back to the bundled top bar image.
		if(headerResId != 0) {
			try {
				headerBackground = activity.getResources().getDrawable(headerResId);
			} catch (Resources.NotFoundException e) {
				headerBackground = null;
			}
		}
		
		if(headerBackground == null) {
			headerBackground = NoticeImages.getDrawable(activity, "images/img_topbar_bg.9.png"); 
		}
		
		// Full width and 42.67 dp tall, converted to pixels; the title text is centred inside it.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT,
        		UiUtils.dp2Px(activity, 42.67));
		
		RelativeLayout globalTopbar = new RelativeLayout(activity);
		globalTopbar.setBackgroundDrawable(headerBackground);
		
		RelativeLayout.LayoutParams topbarParams = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		RelativeLayout.LayoutParams.WRAP_CONTENT);
		topbarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		TextView topbarText = new TextView(activity);
		topbarText.setText(headerTitle);
		topbarText.setTextSize((float) 18.67);
		topbarText.setTextColor(Color.parseColor("#ffffff"));
		topbarText.setTypeface(null, Typeface.BOLD);
		topbarText.setShadowLayer((float) 1.0, (float) 0.0, (float) 1.0, Color.parseColor("#181E2A"));		
		globalTopbar.addView(topbarText, topbarParams);		
		
		rootView.addView(globalTopbar, layoutParams);
 	}
	
	/**
	 * WebViewClient
	 * WebChromeClient
	 */
	
	public void webViewOnPageStarted(WebView view, String url, Bitmap favicon) {			
		log.debug("onPageStarted : " + url);
	}
	
	public void webViewOnPageFinished(WebView view, String url) {
		log.debug("onPageFinished : " + url);
	}

	public boolean webViewShouldOverrideUrlLoading(WebView view, String url) {
		log.debug("shouldOverrideUrlLoading : " + url);

		// Only https pages stay in this WebView, by returning false; every other URL returns true,
		// so the WebView does not load it. Plain http goes to the external browser, market links
		// go to a browser in the current task, and anything no check accepts goes to
		// sendLinkToApp.
		if(LanLinkUtil.isHttpsWebLink(Uri.parse(url))) {
			return false;
		} else if(LanLinkUtil.isHttpWebLink(Uri.parse(url))) {
			LanLinkUtil.sendToBrowser(view.getContext(), url);
			return true;
		} else if(LanLinkUtil.isMarketLink(Uri.parse(url))) {
			LanLinkUtil.sendToBrowserInCurrentTask(view.getContext(), url);
			return true;
		} else if(LanLinkUtil.isLanLink(Uri.parse(url))) {

			// For links isLanLink accepts, the parsed host picks the action: open the query in the
			// browser, set a cookie and load the query here, finish the activity, or send the full
			// scheme to sendLinkToApp. A link that cannot be parsed is logged and dropped.
			LanSchmePair schmePair = LanLinkUtil.getLanSchemePair(url);

			if(schmePair== null) {
				log.debug("LanSchmePair null url:" + url);
				return true;
			}

			if(LanLinkUtil.isLanHostBrowser(schmePair.host)) {
				LanLinkUtil.sendToBrowser(view.getContext(), schmePair.query);
			} else if(LanLinkUtil.isLanHostLanUserInfo(schmePair.host)) {
				LanLinkUtil.setCookieNLoadUrl(view, schmePair.query);
			} else if(LanLinkUtil.isLanHostClose(schmePair.host)) {
				activity.finish();
			} else {
				String fullScheme = schmePair.getFullScheme();
				LanLinkUtil.sendLinkToApp(fullScheme);
			}

			return true;
		}  else {
			LanLinkUtil.sendLinkToApp(url);
			return true;
		}		
	}

	public void webViewOnReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		log.debug("onReceivedError : " + errorCode + " " + description + " url:" + failingUrl);
		// The overlay stays up until the reload button or a back navigation hides it again.
		errorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * private methods
	 */
	private StringBuilder getCommonQueryString() {
		// Starts with "?" and never ends with "&", so each later setter puts "&" before its own
		// parameter; isNewly is added only when true.
		StringBuilder sb = new StringBuilder("?");
		sb.append(getParamString("lang", LineNoticeConfig.getLanguage()));
		sb.append("&");
		sb.append(getParamString("country", LineNoticeConfig.getCountry()));
		sb.append("&");
		sb.append(getParamString("platformVer", VersionUtil.getNormalizedVersion(DeviceUtil.getPlatformVer(), 2)));
		sb.append("&");
		sb.append(getParamString("appVer", VersionUtil.getNormalizedVersion(DeviceUtil.getAppVer(), 3)));
		sb.append("&");
		sb.append(getParamString("device", DeviceUtil.getDevice()));
		sb.append("&");
		sb.append(getParamString("userHash", ApiHelper.makeUserHash()));
		
		if(LineNoticeConfig.isNewly()) {
			sb.append("&");
			sb.append(getParamString("isNewly", "true"));	
		}	
		
		return sb;
	}
	
	private void setBoardQueryString(StringBuilder sb, long timestamp) {
		sb.append("&");
		sb.append(getParamString("size", boardInfo.listSize + ""));
		sb.append("&");
		sb.append(getParamString("newTerm", boardInfo.newMarkTerm + ""));

		// A timestamp of 0 means none was passed and is left out; for example listSize 20,
		// newMarkTerm 7 and timestamp 0 append "&size=20&newTerm=7".
		if(timestamp != 0) {
			sb.append("&");
			sb.append(getParamString(EXTRA_TIMESTAMP, timestamp + ""));
		}			
	}
	
	private void setBoardContentQueryString(StringBuilder sb, String documentId) {
		sb.append("&");
		sb.append(getParamString(EXTRA_DOCUMENT_ID, documentId + ""));
	}

	private void setHelpContentQueryString(StringBuilder sb, String contentId) {
		sb.append("&");
		sb.append(getParamString("contentId", contentId + ""));
	}

	private void setExtraQueryString(StringBuilder sb) {

		// Each configured extra is appended as key=value in the map's iteration order; a null map
		// adds nothing.
		Map<String,String> extras = LineNoticeConfig.getExtras();			
		if(extras != null) {
			Iterator<String> it = extras.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				sb.append("&");
				sb.append(getParamString(key, extras.get(key)));
			}
		}			
	}
	
	private String getParamString(String key, String val) {
		return key + "=" + val;
	}

	private void initView() {
		// The view tree is built only once; a rootView the host already made is reused as it is.
		if(rootView == null) {
			makeRootView();
			addHeader(rootView);
			addContentview(rootView);
		}
		
		activity.setContentView(rootView);
	}
	
	private void addContentview(LinearLayout rootView) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.FILL_PARENT,
        		FrameLayout.LayoutParams.FILL_PARENT);
		FrameLayout layout = new FrameLayout(activity);
		addWebView(layout);
		// FrameLayout stacks children in the order they are added, so the error view added second
		// covers the WebView when visible.
		addErrorView(layout);
		rootView.addView(layout, layoutParams);
	}
	
	private void addWebView(FrameLayout rootView) {

		webView = new WebView(activity);
		setWebview();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(		        		
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.FILL_PARENT);
		
		rootView.addView(webView, layoutParams);
	}
	
	private void addErrorView(FrameLayout rootView) {
		errorLayout = new WebViewErrorView(activity);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(		        		
        		FrameLayout.LayoutParams.FILL_PARENT,
        		FrameLayout.LayoutParams.FILL_PARENT);
		
		rootView.addView(errorLayout, layoutParams);
		errorLayout.setReloadOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onReload();
			}
		});
		
		// Starts hidden; webViewOnReceivedError shows it, and its reload button reloads the page
		// and hides it again.
		errorLayout.setVisibility(View.GONE);
	}	
	
	private void onReload() {
		webView.reload();
		errorLayout.setVisibility(View.GONE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebview() {
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new AlertWebChromeClient());  // Set Chrome Client
		// Installs whatever client setWebViewClient stored before this point; a later
		// setWebViewClient call does not reach this WebView.
		webView.setWebViewClient(webViewClient); // Set View Client
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}	
	
	private void setOrientation() {
		
		int orientation = BoardConfig.getOrientation();
		
		// Only the two fixed orientations are applied; any other configured value leaves the
		// activity's own orientation setting in place.
		if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(orientation);
		}
	}
	
	/**
	 * WebChromeClient
	 */
	public class AlertWebChromeClient extends WebChromeClient {
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	        {               
	                // The dialog is attached to the parent activity, so with no parent, or one
	                // that is finishing or restricted, false lets the WebView handle the alert
	                // itself.
	                Activity activity = NoticeBoardActivityImpl.this.activity.getParent();
	                if(activity == null || activity.isFinishing() || activity.isRestricted()) {
	                        return false;
	                }
	                
	                try {
	                        new AlertDialog.Builder(activity)
	                        .setMessage(message)
	                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                                  @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                        result.confirm();
	                                }
	                          })
	                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                                @Override
	                                public void onCancel(DialogInterface dialog) {
	                                        result.cancel();
	                                }
	                          })
	                        .setCancelable(true)
	                        .create()
	                        .show();
	                } catch(Exception e) {
	                        result.cancel();
	                }
	                 // True tells the WebView the alert was handled; if showing the dialog threw,
	                 // the alert is cancelled so the page goes on.
	                 return true;
	        }
	}	

	
}
