/*
 * Posts the data map of every incoming Firebase message through NotificationCenter. If the message
 * also has a notification payload, it shows a system notification that opens the main activity
 * with that data as intent extras.
 */
package com.ralnotor.troposphere.pushnotifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.Map;

import org.jsonmap.JSONObject;

public class TropoMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    Map<String, String> data = remoteMessage.getData();
    // Posted before the notification check, so data-only messages still reach listeners.
    NotificationCenter.postNotification("app.received_push_notification", new JSONObject(data));

    // Check if message contains a notification payload.
    RemoteMessage.Notification notification = remoteMessage.getNotification();
    if (notification == null) {
      return;
    }



    // Create an explicit intent for an Activity in your app
    Intent intent = new Intent(this, Utils.getMainActivityClass(getApplicationContext()));
    // Every data pair becomes an extra, so the opened activity receives the same keys as the
    // notification listeners.
    for (String key : data.keySet()) {
      intent.putExtra(key, data.get(key));
    }

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are replaced
    // by the data of the latest message.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

    // Looks up a drawable named "notification" by name; getIdentifier returns 0 if no such
    // resource exists.
    int notificationIcon = getResources().getIdentifier("notification", "drawable", getPackageName());

    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(this, "main")
            .setSmallIcon(notificationIcon)
            .setContentTitle(getApplicationName(getApplicationContext()))
            .setContentText(notification.getBody())
            .setAutoCancel(true)
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setContentIntent(pendingIntent);

    NotificationManager notificationManager =
        (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE);

    // A fixed id of 0 means each new notification replaces the one shown before.
    notificationManager.notify(
        0,
        notificationBuilder.build());
  }


  /**
   * Returns the label of the application as loaded by the PackageManager.
   */
  public static CharSequence getApplicationName(Context context) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager());
  }
}
