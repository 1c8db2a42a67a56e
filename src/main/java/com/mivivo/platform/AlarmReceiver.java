package com.mivivo.platform;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.mivivo.milcdev.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives local notifications scheduled by PatiFriends.pubLocalNoti and server pushes passed on by
 * GCMIntentService. AlarmContents is a JSON string (local ones carry title and msg). A server push
 * that arrives while the game is in the foreground goes to the game; anything else becomes a
 * notification on the channel MilcActivity creates, whose tap opens the game with the contents as
 * its extras.
 */
public class AlarmReceiver extends BroadcastReceiver {

	public static final String CHANNEL_ID = "local_id001";

	@Override
	public void onReceive(Context context, Intent intent) {
		String contents = intent.getStringExtra("com.mivivo.platform.AlarmContents");
		boolean fromServer = intent.getBooleanExtra("com.mivivo.platform.AlarmFromServer", false);
		if (contents == null) {
			return;
		}

		PatiFriends friends = PatiFriends.getInstance();
		if (fromServer && PatiService.getIsMainActivityForeground() && friends != null) {
			friends.onRemoteNotificationReceived(contents);
			return;
		}

		JSONObject obj;
		try {
			obj = new JSONObject(contents);
		} catch (JSONException e) {
			return;
		}

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			launch.putExtra(key, obj.optString(key));
		}

		// A random id keeps notifications from replacing each other; it is also the request code,
		// so each tap carries its own extras.
		int notificationId = (int) (Math.random() * Integer.MAX_VALUE);
		PendingIntent tap = PendingIntent.getActivity(context, notificationId, launch, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = obj.optString("title", context.getString(R.string.app_name));
		String msg = obj.optString("msg");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.small_icon)
				.setContentTitle(title)
				.setContentText(msg)
				.setTicker(msg)
				.setAutoCancel(true)
				.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification))
				.setVibrate(new long[]{0, 150, 150, 150, 150, 400})
				.setContentIntent(tap);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, builder.build());
	}
}
