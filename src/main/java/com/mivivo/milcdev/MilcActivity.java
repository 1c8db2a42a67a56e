/*
 * Hosts the Cocos2d-x game: it loads the native libraries, starts the Pati SDK, Kakao and
 * AppsFlyer, builds the GL layout and passes launch-intent extras to PatiFriends. Lifecycle
 * callbacks are forwarded to Pati, the GL view and cookie syncing. Other threads request web and
 * video views through methods that post small holder objects to a Handler. MessageHandler picks
 * its action from the holder's type and changes the layout on the Handler's thread. createWebView
 * and createVideoView block their caller by polling a volatile field until the handler has filled
 * it, and the static msActivity and mUuid are set during startup for the static accessors.
 */
package com.mivivo.milcdev;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.ixberel.api.Pati;
import com.mivivo.platform.PatiFriends;
import com.mivivo.platform.PatiService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.ConnectivityReceiver;
import org.json.JSONException;
import org.json.JSONObject;

public class MilcActivity extends Cocos2dxActivity  {

	static { 

		// The shared C++ runtime is loaded first so the libraries loaded after it can resolve
		// against it.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("patisdk");
		System.loadLibrary("cocosdenshion");
		System.loadLibrary("game");
	} 

	protected static MilcActivity msActivity;
	protected ConnectivityReceiver mConnectionReceiver = new ConnectivityReceiver();

	private static String mUuid;

	private RelativeLayout mLayout;
	private Cocos2dxGLSurfaceView mGLView;

	private final int MY_PERMISSION_REQUEST_STORAGE = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate, so the window is set up as landscape
		// from the start.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		super.onCreate(savedInstanceState);

		// The Pati instance must exist before checkPermission, because initAfterPermissionCheck
		// reads Pati.getInstance().
		Pati.createInstance(this);
		checkPermission();
	}

	protected void initAfterPermissionCheck(){
		// 파티 SDK 초기화
		Pati pati = Pati.getInstance();

		// Kakao setup and gameLaunched run only when SDK init reports success; AppsFlyer tracking
		// and the UI setup below run either way.
		if( pati.initSDK(GCMIntentService.SENDER_ID) ){

			// 카카오톡 SDK 초기화
			pati.initKakao(
					"YOUR_KAKAO_CLIENT_ID",
					"YOUR_KAKAO_SECRET"
			);

			Pati.getInstance().gameLaunched();
		}

		AppsFlyerLib.getInstance().startTracking(this.getApplication(),"YOUR_APPSFLYER_DEV_KEY");

		this.prepareToStartApp();
		// 단말 UUID획득
		mUuid = new DeviceUuidFactory(this).getDeviceUuid();
		initNotificationChannel();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets extractDataFromIntent read the new extras; without it
		// getIntent would still return the launch intent.
		this.setIntent(intent);
		this.extractDataFromIntent();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
	}


	@Override
	protected void onStart() {
		super.onStart();
		PatiService.setIsMainActivityForeground(true);
		CookieSyncManager.createInstance(this);
	}


	@Override
	protected void onResume() {
		Log.i("MilcActivity", "onResume");

		Pati pati = Pati.getInstance();
		pati.onResume();

		super.onResume();

		// mGLView is null until prepareToStartApp has run, so every GL call is guarded.
		if (this.mGLView != null) {
			this.mGLView.onResume();
		}

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		Log.i("MilcActivity", "onPause");
		// Pause mirrors onResume in reverse: cookie sync and the GL view stop first, then Pati,
		// then the framework.
		CookieSyncManager.getInstance().stopSync();
		if (this.mGLView != null) {
			this.mGLView.onPause();
		}

		Pati pati = Pati.getInstance();
		pati.onPause();

		super.onPause();
	}

	@Override
	protected void onStop() {
		PatiService.setIsMainActivityForeground(false);

		Pati pati = Pati.getInstance();
		pati.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		PatiService.setIsMainActivityForeground(false);

		Pati pati = Pati.getInstance();
		pati.onDestroy();
		if( PatiFriends.getInstance() != null ){
			PatiFriends.getInstance().destroy();
		}
		Cocos2dxActivity.stopAllEffects();

		super.onDestroy();
		// Ends the whole process after cleanup, so the static msActivity, mUuid and native state
		// never carry over to a later launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PatiFriends pf = PatiFriends.getInstance();
		// PatiFriends gets the first look at each result; Pati sees it only when PatiFriends
		// returns false.
		if( pf.filterActivityResult(requestCode, resultCode, data) ){
			return;
		}

		Pati pati = Pati.getInstance();
		pati.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public GLSurfaceView getGLSurfaceView() {
		// Looks the view up by id on every call, so it returns null before setContentView has run
		// in prepareToStartApp.
		return (GLSurfaceView) findViewById(R.id.test_demo_gl_surfaceview);
	}

	public void onFocusChanged(boolean hasFocus){
		if (mGLView != null) {
			mGLView.onWindowFocusChanged(hasFocus);
		}
	}

	private void prepareToStartApp() {

		Log.i("milc", "MilcActivity::prepareToStartApp");

		// Sets the static instance that playVideo and getInstance read; playVideo called before
		// this point would dereference null.
		MilcActivity.msActivity = this;

		super.setPackageName(getApplication().getPackageName());
		super.setCachesPath();

		// Must come before the findViewById calls below, which return null without a content view.
		setContentView(R.layout.game_demo);

		mGLView = (Cocos2dxGLSurfaceView) this.findViewById(R.id.test_demo_gl_surfaceview);
		mGLView.setTextField((EditText) this.findViewById(R.id.textField));
		// The GL view's parent is the container that every later web and video view is added to
		// and removed from.
		mLayout = (RelativeLayout) mGLView.getParent();

		// Built before extractDataFromIntent, which hands the launch data to
		// PatiFriends.getInstance().
		new PatiFriends(1, this, mGLView).setInterfaceObj(new PatiFriendsNative());

		this.extractDataFromIntent();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(mConnectionReceiver, filter);

	}

	private void extractDataFromIntent(){

 		JSONObject launchInfo = new JSONObject();
 		Bundle extra = this.getIntent().getExtras();
		if( extra == null ){
			return;
		}
 		// Only String extras are copied: Bundle.getString returns null for other types, so those
 		// keys are skipped.
 		for (String key : extra.keySet()) {
 		    final String value = extra.getString(key);
 		    if (value != null) {
 		      	try {
					launchInfo.put(key, value);
				} catch (JSONException e) {
				}
 		    }
 		}
 		PatiFriends friends = PatiFriends.getInstance();
 		friends.setLaunchInfo(launchInfo);

	}

	private ViewGroup viewGroup;

	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * activity, and every layout change runs there.
	 */
	private Handler mHandler = new MessageHandler();

	/**
	 * Volatile so a thread polling in getPendingObject sees the view written by the handler
	 * thread.
	 */
	private volatile WebView mWebView = null;

	private volatile VideoView mVideoView = null;

	private boolean changedVolume ;
	private int prevMusicVol ;
	private int myVol ;
	
	public WebView createWebView(){
		// Cleared first so the wait below cannot return a view left over from an earlier call.
		mWebView = null;
		Message msg = mHandler.obtainMessage();
		msg.obj = new CreateWebViewInfo();
		mHandler.sendMessage(msg);

		// Blocks the caller until the handler has built the view; called on the handler's own
		// thread it would never return, because the message could not be processed.
		return getPendingObject();
	}

	public void removeWebView(WebView webView){
		Message msg = mHandler.obtainMessage();
		msg.obj = new RemoveViewInfo(webView);
		mHandler.sendMessage(msg);
	}

	/**
	 * The view is moved by removing and re-adding it with new margins, so x=100, y=50, w=300,
	 * h=200 gives a 300x200 view offset 100 px left and 50 px top.
	 */
	public void setPositionView(View view, int x, int y, int w, int h){
		Message msg = mHandler.obtainMessage();
		msg.obj = new SetPositionViewInfo(view, x, y, w, h);
		mHandler.sendMessage(msg);
	}

	public void loadUrl(WebView webview, String url){
		System.out.println("loadUrl:" + url);
		Message msg = mHandler.obtainMessage();
		msg.obj = new WebViewLoadUrlInfo(webview, url);
		mHandler.sendMessage(msg);
	}

	private static class SetPositionViewInfo{
		public SetPositionViewInfo( View view, int x, int y, int w, int h ) {
			this.view = view;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
		public View view;
		public int x;
		public int y;
		public int w;
		public int h;
	}

	private static class RemoveViewInfo{
		public RemoveViewInfo( View view ) {
			this.view = view;
		}
		public View view;
	}

	private static class CreateWebViewInfo{
		public CreateWebViewInfo(  ) {
		}
	}

	private static class WebViewLoadUrlInfo{
		public WebViewLoadUrlInfo( WebView webView, String url ) {
			this.webView = webView;
			this.url = url;
		}
		public WebView webView;
		public String url;
	}

	private static class CreateVideoViewInfo{
		public CreateVideoViewInfo(  ) {
		}
	}

	private static class PlayVideoViewInfo{
		public PlayVideoViewInfo( VideoView videoView, String videoFile ) {
			this.videoView = videoView;
			this.videoFile = videoFile;
		}
		public VideoView videoView;
		public String videoFile;
	}

	private static class PlayVideoInfo{
		public PlayVideoInfo( String url ) {
			mUrl = url;
		}
		public String mUrl;
	}

	/**
	 * RemoveViewInfo and SetPositionViewInfo are checked in independent if blocks; the other
	 * holder types share one else-if chain, so at most one of those runs.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			if( msg.obj == null ){
				return;
			}

			if( msg.obj instanceof RemoveViewInfo ){
				Log.i("RemoveViewInfo","=== RemoveViewInfo ===\n");

				RemoveViewInfo info = (RemoveViewInfo)(msg.obj);

				mLayout.removeView(info.view);
				info.view = null;
				// Removing a web or video view always shows the GL surface again, undoing the
				// INVISIBLE set when a video starts.
				mGLView.setVisibility(View.VISIBLE);

				if (changedVolume) {
					AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// The previous music volume is restored only when the current level still
					// equals myVol and differs from prevMusicVol.
					if (prevMusicVol != currentVolume && myVol == currentVolume) {
						manager.setStreamVolume(AudioManager.STREAM_MUSIC, prevMusicVol, 0);
					}
				}
				mGLView.setTextField((EditText) findViewById(R.id.textField));
			}
			if( msg.obj instanceof SetPositionViewInfo ){
				SetPositionViewInfo info = (SetPositionViewInfo)(msg.obj);
				View view = info.view;
				// Removing first avoids adding a view that still has a parent, which addView
				// rejects; for a view not yet in the layout the removal does nothing.
				mLayout.removeView(view);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(info.w, info.h);
				lp.leftMargin = info.x;
				lp.topMargin = info.y;

				mLayout.addView(view, lp);
			}

			if( msg.obj instanceof WebViewLoadUrlInfo){
				WebViewLoadUrlInfo info = (WebViewLoadUrlInfo)(msg.obj);
				info.webView.loadUrl(info.url);
			}else if( msg.obj instanceof CreateWebViewInfo ){
				mWebView = new WebView(MilcActivity.this);

				RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				mLayout.addView(mWebView, lp);
			}else if( msg.obj instanceof PlayVideoViewInfo ){
				Log.i("PlayVideoViewInfo","=== PlayVideoViewInfo ===\n");
				PlayVideoViewInfo info = (PlayVideoViewInfo)(msg.obj);
				info.videoView.playVideo(info.videoFile);
				mGLView.setVisibility(View.INVISIBLE);
			}
			else if( msg.obj instanceof PlayVideoInfo ){
				// The game holds no handle to this view, so it goes once the video ends.
				VideoView videoView = new VideoView(MilcActivity.this) {
					@Override
					public void onCompletion(MediaPlayer mp) {
						super.onCompletion(mp);
						removeVideoView(this);
					}
				};
				mLayout.addView(videoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				videoView.playVideo(((PlayVideoInfo)msg.obj).mUrl);
				mGLView.setVisibility(View.INVISIBLE);
			}
			else if( msg.obj instanceof CreateVideoViewInfo ){
				Log.i("CreateVideoViewInfo","=== CreateVideoViewInfo ===\n");
				mVideoView = new VideoView(MilcActivity.this);

				int dw = getWindowManager().getDefaultDisplay().getWidth();
				int dh = getWindowManager().getDefaultDisplay().getHeight();
				Point point = new Point(dw, dh);
			
				// 비율 유지를 위해 720P 기준으로 width를 조정 한다
				if ((point.x / (float) point.y) != (16.0f / 9.0f)) {
					point.x = (int) (1280.0f * point.y / 720.0f);
				}
				

				RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(point.x, point.y);
				lp.addRule( RelativeLayout.CENTER_IN_PARENT);
				// A left margin of -2000 px, with the view centred in its parent, shifts the view
				// 2000 px to the left of that position.
				lp.setMargins(-2000,0,0,0);
				mLayout.addView(mVideoView, lp);
			}
		}
	}

	// Busy-waits until the handler thread has created the web view
	private WebView getPendingObject(){

		// After a first 20 ms pause, the poll checks every 10 ms; an interrupt leaves the first
		// loop, but the second loop keeps polling and ignores interrupts, so only a non-null view
		// is returned.
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
		while( true ){
			if( (mWebView != null) )
			{
				break;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		
		while(mWebView == null)
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				continue;
			}
		}
		
		return mWebView;
	}

	public VideoView createVideoView(){
		mVideoView = null;
		Message msg = mHandler.obtainMessage();
		msg.obj = new CreateVideoViewInfo();
		mHandler.sendMessage(msg);

		// Uses the same blocking wait as createWebView, so it has the same rule about the calling
		// thread.
		return getPendingVideoView();
	}

	public void removeVideoView(VideoView videoView){
		Message msg = mHandler.obtainMessage();
		msg.obj = new RemoveViewInfo(videoView);
		mHandler.sendMessage(msg);
	}
	

	public void playVideoView(VideoView videoView, String filename) {
		System.out.println("loadUrl:" + filename);
		Message msg = mHandler.obtainMessage();
		msg.obj = new PlayVideoViewInfo(videoView, filename);
		mHandler.sendMessage(msg);
	}

	// Busy-waits until the handler thread has created the video view
	private VideoView getPendingVideoView(){

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
		while( true ){
			if( (mVideoView != null) )
			{
				break;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		
		while(mVideoView == null)
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				continue;
			}
		}
		
		return mVideoView;
	}
	
	/**
	 * Static entry point: it posts through the instance stored in msActivity, and the resulting
	 * view removes itself when playback ends.
	 */
	public static void playVideo(final String url)
	{
		Message msg = msActivity.mHandler.obtainMessage();
		msg.obj = new PlayVideoInfo(url);
		msActivity.mHandler.sendMessage(msg);
	}

	public static MilcActivity getInstance(){
		return msActivity;
	}

	public static String getDeviceUuid(){
		return mUuid;
	}

	// 이하 퍼미션 요구해야되는 확인해야됨
	private void checkPermission(){
		// Both branches call initAfterPermissionCheck, so init runs right away on every SDK level.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			initAfterPermissionCheck();
		}else{
			initAfterPermissionCheck();
		}
	}

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSION_REQUEST_STORAGE :
				// Reads the first two grant results, and init continues only when both are
				// granted; otherwise a toast is shown and init does not run.
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
					initAfterPermissionCheck();
				}else{
					Log.d("milc-debug", "Permission always deny");
					Toast.makeText(getApplicationContext(), "리소스 다운로드 권한이 필요합니다.", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				// Request codes other than the storage one are passed on to Pati.
				Pati.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private void initNotificationChannel(){
		// Notification channels exist only from API 26, so older devices skip this.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			String packageName = getApplicationContext().getPackageName();
			AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
			NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("local_id001", "ilc_localpush",NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("local push channel");
			channel.enableVibration(true);
			// The pattern alternates off and on durations in ms: no delay, buzz 150, pause 150,
			// buzz 150, pause 150, buzz 400.
			channel.setVibrationPattern(new long[]{0,150,150,150,150,400});
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			// raw resource id of the notification sound
			channel.setSound(Uri.parse("android.resource://"+packageName+"/"+R.raw.notification), aa);
			manager.createNotificationChannel(channel);
		}
	}
}
