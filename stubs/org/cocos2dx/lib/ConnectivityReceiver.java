package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stand-in for the engine's ConnectivityReceiver (the engine is not rebuilt): on each connectivity
 * change it notes whether the device still has a network, for the engine to read.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private static volatile boolean sConnected = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		sConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	}
}
