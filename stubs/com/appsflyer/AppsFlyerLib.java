package com.appsflyer;

import android.app.Application;

/**
 * Stand-in for the AppsFlyer tracking SDK (a tracking service, not rebuilt): it only keeps the app
 * and the developer key that tracking was started with; nothing is sent anywhere.
 */
public class AppsFlyerLib {

	private static final AppsFlyerLib sInstance = new AppsFlyerLib();

	private Application mApplication;
	private String mDevKey;

	public static AppsFlyerLib getInstance() {
		return sInstance;
	}

	public void startTracking(Application application, String devKey) {
		mApplication = application;
		mDevKey = devKey;
	}
}
