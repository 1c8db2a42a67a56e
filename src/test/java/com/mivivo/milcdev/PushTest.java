/*
 * Tests the game's push and notification paths under Robolectric. These cover GCM registration and
 * messages through GCMIntentService, FCM tokens and messages through FireBaseMessagingService, the
 * promo push broadcast reaching Pati, local notifications scheduled with AlarmManager, and the
 * download-complete notice after a background task. Each fromGcm call runs a whole GCM delivery:
 * it broadcasts the intent, builds the service that was started and drains that service's own
 * looper. Whether a message becomes a notification or goes to the game depends on the activity's
 * lifecycle, which the tests drive through the controller.
 */
package com.mivivo.milcdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.ixberel.api.FireBaseMessagingService;
import com.ixberel.api.NativeSupport;
import com.ixberel.api.Pati;
import com.mivivo.platform.PatiFriends;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.cocos2dx.lib.shadow.ShadowPati;
import org.cocos2dx.lib.shadow.ShadowPatiFriendsNative;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/** Server pushes (GCM, FCM, promo) and local notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** Records what Pati.onPushArrived hands to the game. */
	@Implements(Pati.class)
	public static class PromoShadow extends ShadowPati {
		/**
		 * A thread-safe static list, so tests can read what the shadow recorded; the promo test
		 * clears it first.
		 */
		static final List<String> arrived = new CopyOnWriteArrayList<String>();

		@Implementation
		protected void onPushArrived(String key) {
			// Records the key instead of running Pati's own handling.
			arrived.add(key);
		}
	}

	private ActivityController<MilcActivity> controller;
	private MilcActivity game;
	private NotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void startGame() {
		ShadowNativeSupport.reset();
		controller = Robolectric.buildActivity(MilcActivity.class).create().start().resume();
		game = controller.get();
		notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		// Startup may already have started services; clearing them lets getNextStartedService
		// return the one each test triggers.
		shadowOf(game).clearStartedServices();
	}

	/** The GCM service broadcasts an intent, which reaches GCMIntentService; it works on its own thread. */
	private void fromGcm(Intent intent) {
		// The package name is added as a category so this app's receiver takes the broadcast.
		game.sendBroadcast(intent.addCategory(game.getPackageName()));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(game).getNextStartedService();
		// The receiver must have passed the intent on to GCMIntentService, or this fails.
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		// The intent service works on mServiceLooper, a private field read by reflection; idling
		// it runs the handling before the main looper is drained for posted results.
		shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
		ShadowLooper.idleMainLooper();
	}

	private static Intent gcmMessage() {
		return new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("title", "Milk").putExtra("msg", "Cows ready").putExtra("event", "7");
	}

	private Notification lastNotification() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		// The last posted notification, or null when none has been posted.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	@Test
	public void gcmRegistrationAndMessagesReachTheGame() throws Exception {
		PatiFriends.getInstance().registerGCM();
		// registerGCM starts the c2dm REGISTER service with the sender id.
		Intent request = shadowOf(game).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(GCMIntentService.SENDER_ID, request.getStringExtra("sender"));

		fromGcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-1"));
		// once registered, the id held goes straight to the game
		PatiFriends.getInstance().registerGCM();
		// Both the registration and the second registerGCM report reg-1.
		assertEquals("[onGCMRegistered[reg-1], onGCMRegistered[reg-1]]", ShadowPatiFriendsNative.received.toString());

		// in the background a message becomes a notification that opens the game with its extras
		controller.pause().stop();
		fromGcm(gcmMessage());
		Notification n = lastNotification();
		assertEquals("local_id001", n.getChannelId());
		assertEquals("Milk", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Cows ready", n.extras.getString(Notification.EXTRA_TEXT));
		// A tap is simulated by handing the notification's saved intent to the activity as a new
		// intent.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		controller.newIntent(tap);
		assertEquals("7", new org.json.JSONObject(PatiFriends.getInstance().getLaunchInfo()).optString("event"));

		// in the foreground it goes to the game instead
		controller.start();
		fromGcm(gcmMessage());
		// Only the earlier notification remains; a message in the foreground posts none.
		assertEquals(1, shadowOf(notifications).size());
		// Index 2 comes after the two onGCMRegistered entries.
		String body = ShadowPatiFriendsNative.received.get(2);
		assertTrue(body, body.startsWith("onRemoteNotificationReceived[{") && body.contains("\"event\":\"7\""));
	}

	@Test
	public void gcmMessagesAreDroppedWhileUnregistered() {
		fromGcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-1"));
		PatiFriends.getInstance().unregisterGCM();
		Intent request = shadowOf(game).getNextStartedService();
		// Unregistering starts the c2dm UNREGISTER service; the answer carrying "unregistered" is
		// fed back next.
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", request.getAction());
		fromGcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", game.getPackageName()));

		controller.pause().stop();
		fromGcm(gcmMessage());
		// After unregistering, a message in the background posts nothing.
		assertNull(lastNotification());
	}

	@Test
	public void fcmTokenAndMessage() {
		// With the token cleared, getPushToken returns an empty string rather than null.
		FirebaseInstanceId.getInstance().setToken(null);
		assertEquals("", NativeSupport.getPushToken());
		Robolectric.buildService(FireBaseMessagingService.class,
				new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-1")).create().startCommand(0, 1);
		assertEquals("tok-1", NativeSupport.getPushToken());

		Robolectric.buildService(FireBaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
				.putExtra("title", "Sale").putExtra("content", "Half price")).create().startCommand(0, 1);
		Notification n = lastNotification();
		assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half price", n.extras.getString(Notification.EXTRA_TEXT));

		// an app icon that is no bitmap (an adaptive one) still leaves the small icon
		shadowOf(game.getPackageManager()).setApplicationIcon(game.getPackageName(), new ColorDrawable(Color.RED));
		Robolectric.buildService(FireBaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
				.putExtra("title", "Sale").putExtra("content", "Half price")).create().startCommand(0, 1);
		// With an app icon that is not a bitmap, the notification still uses
		// R.drawable.small_icon.
		assertEquals(R.drawable.small_icon, lastNotification().getSmallIcon().getResId());
		// The token is held by the FirebaseInstanceId singleton, so it is cleared to keep it out
		// of other tests.
		FirebaseInstanceId.getInstance().setToken(null);
	}

	@Test
	@Config(shadows = PromoShadow.class)
	public void promoPushReachesPati() {
		PromoShadow.arrived.clear();
		// The broadcast is limited to this package and carries the key under PatiPromoPush.
		game.sendBroadcast(new Intent("PatiPromoPushArrived").setPackage(game.getPackageName()).putExtra("PatiPromoPush", "promo-9"));
		ShadowLooper.idleMainLooper();
		assertEquals("[promo-9]", PromoShadow.arrived.toString());
	}

	@Test
	public void localNotificationIsScheduledDeliveredAndCancelled() throws Exception {
		PatiFriends friends = PatiFriends.getInstance();
		long now = ShadowSystem.currentTimeMillis();
		friends.pubLocalNoti("{\"title\":\"Milk\",\"msg\":\"Cows ready\"}", 60.0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The delay is in seconds: 60.0 gives a trigger at least 60000 ms after now.
		assertTrue(alarm.triggerAtTime >= now + 60000);

		// Sending the PendingIntent stands in for the alarm going off.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		Notification n = lastNotification();
		assertEquals("local_id001", n.getChannelId());
		assertEquals("Cows ready", n.extras.getString(Notification.EXTRA_TEXT));

		friends.pubLocalNoti("{\"title\":\"a\",\"msg\":\"b\"}", 30.0);
		friends.pubLocalNoti("{\"title\":\"c\",\"msg\":\"d\"}", 40.0);
		// removeAllLocalNoti cancels every pending alarm, including the two just set.
		friends.removeAllLocalNoti();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void downloadCompleteOnlyInBackgroundAndOnSuccess() throws Exception {
		PatiFriends friends = PatiFriends.getInstance();
		friends.beginBackgroundTask();
		// A task that ends "ok" while in the foreground schedules nothing, and neither does the
		// failure that follows in the background.
		friends.endBackgroundTask("ok");
		friends.beginBackgroundTask();
		controller.pause().stop();
		friends.endBackgroundTask("fail");
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		friends.beginBackgroundTask();
		// Only success in the background schedules the alarm; when it fires, the notice shows the
		// app name and the download_complete text.
		friends.endBackgroundTask("ok");
		alarms.getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		Notification n = lastNotification();
		assertEquals(game.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(game.getString(R.string.download_complete), n.extras.getString(Notification.EXTRA_TEXT));
	}
}
