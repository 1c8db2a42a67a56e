package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

/**
 * Stand-in for the GCM client library's broadcast receiver (GCM is not rebuilt): hands each
 * RECEIVE or REGISTRATION broadcast on to the app's GCMIntentService, the service that the
 * app's manifest declares under that class name.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			for (ServiceInfo service : context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
				if (service.name.endsWith(".GCMIntentService")) {
					context.startService(new Intent(intent).setClassName(context, service.name));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
