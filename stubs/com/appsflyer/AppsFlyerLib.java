package com.appsflyer;

import android.app.Application;

/**
 * Stand-in for the AppsFlyer tracking SDK (a tracking service, not rebuilt): starting tracking
 * sends nothing anywhere.
 */
public class AppsFlyerLib {

	private static final AppsFlyerLib sInstance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return sInstance;
	}

	public void startTracking(Application application, String devKey) {
	}
}
