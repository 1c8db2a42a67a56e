/*
 * Handles incoming Firebase Cloud Messaging messages by posting a system notification built from
 * the "title" and "content" entries of the data payload; tapping it relaunches the app's launch
 * activity. Each received message also calls Pati.getInstance().addPushToken() when that instance
 * exists. getPushToken returns the current Firebase instance token.
 */
package com.ixberel.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FireBaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FireBaseMessagingService";

    /**
     * Only the data payload is read; a missing key puts null text into the notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived");
        if (Pati.getInstance() != null) {
            Pati.getInstance().addPushToken();
        }

        Map<String, String> message = remoteMessage.getData();
        this.sendNotification(message.get("title"), message.get("content"));
    }

    public static String getPushToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    private void sendNotification(String title, String content) {
        // A random id per message makes it unlikely that a new notification replaces an earlier
        // one; the same id is the PendingIntent request code, so each notification gets its own
        // PendingIntent.
        int notificationID = (int) (Math.random() * Integer.MAX_VALUE);
        Context context = getApplicationContext();
        String packageName = context.getApplicationContext().getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // If the launch activity is already running in its task, FLAG_ACTIVITY_CLEAR_TOP finishes
        // the activities above it and brings it to the front instead of starting another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager notificationM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0 on, a notification is posted to a channel, here "pati_id002", and the
        // system shows it only if that channel has been created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "pati_id002";
            Notification.Builder builder = new Notification.Builder(context, channelId);
            builder.setTicker(content)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            try{
                // A notification without a small icon can't be posted, so it is always set; the
                // large icon only when the app icon is a bitmap. An icon lookup that throws is
                // ignored, and the notification is still posted.
                int icon = context.getResources().getIdentifier("small_icon", "drawable", context.getPackageName());
                builder.setSmallIcon(icon);
                Drawable draw = context.getPackageManager().getApplicationIcon(context.getPackageName());
                if (draw instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) draw;
                    Bitmap largeIcon = bd.getBitmap();
                    builder.setLargeIcon(largeIcon);
                }

            } catch(Exception e){}
            notificationM.notify(notificationID, builder.build());

        } else {
            // Before Android 8.0, sound, priority and vibration are set on the notification
            // itself: the default notification sound, high priority, and a vibration pattern of
            // alternating off/on durations in milliseconds that starts with no delay.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder =new NotificationCompat.Builder(this)
                    .setTicker(content)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[]{0, 150, 150, 150, 150, 400})
                    .setContentIntent(pendingIntent);

            try{
                int icon = context.getResources().getIdentifier("small_icon", "drawable",context.getPackageName());
                builder.setSmallIcon(icon);
                Drawable draw = context.getPackageManager().getApplicationIcon(context.getPackageName());
                if (draw instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) draw;
                    Bitmap largeIcon = bd.getBitmap();
                    builder.setLargeIcon(largeIcon);
                }
            } catch(Exception e){}
            notificationM.notify(notificationID, builder.build());
        }
    }
}
