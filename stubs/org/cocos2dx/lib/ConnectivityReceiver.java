package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the engine's ConnectivityReceiver (the engine is not rebuilt): it takes the
 * connectivity changes MilcActivity registers it for, with no engine to tell.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
