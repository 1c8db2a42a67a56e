package com.mivivo.platform;

import android.app.Activity;

import com.google.android.gcm.GCMRegistrar;
import com.mivivo.milcdev.GCMIntentService;

/**
 * GCM registration for PatiFriends. A new registration id reaches PatiFriends later, through
 * GCMIntentService.onRegistered.
 */
public class GCM {

	public static void register(Activity activity, PatiFriends friends) {
		String regId = GCMRegistrar.getRegistrationId(activity);
		if (regId.equals("")) {
			GCMRegistrar.register(activity, GCMIntentService.SENDER_ID);
		} else {
			friends.onGCMRegistered(regId);
		}
	}

	public static void unregister(Activity activity) {
		GCMRegistrar.unregister(activity);
	}
}
