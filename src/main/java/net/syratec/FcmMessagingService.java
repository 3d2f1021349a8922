/*
 * Receives Firebase Cloud Messaging pushes and new device registration tokens. Each incoming
 * message becomes a system notification; tapping it opens SocsActivity with the action
 * "listmessage" and the message id and text as extras. A new token is saved to private shared
 * preferences, where getStoredToken reads it back, and is also passed to
 * SocsActivity.sendRegistrationToServer.
 */
package net.syratec;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FcmMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A data payload must carry a message_id that parses as a decimal int, or parseInt throws.
        // A message with both a data and a notification payload shows two notifications.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            int message_id = Integer.parseInt(data.get("message_id"));
            String message = data.get("message");
            sendNotification(message_id, message);
        }

        if (remoteMessage.getNotification() != null) {
            // Notification payloads carry no message id, so 0 is used.
            sendNotification(0, remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Stores the refreshed token and sends it to the server.
     */
    @Override
    public void onNewToken(String token) {
        // Same file and key that getStoredToken reads back.
        SharedPreferences pref = getSharedPreferences("_", MODE_PRIVATE);
        pref.edit().putString("fb", token).apply();
        SocsActivity.sendRegistrationToServer(token);
    }

    public static String getStoredToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("_", Context.MODE_PRIVATE);
        // Returns "empty" until onNewToken has stored a token.
        return pref.getString("fb","empty");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(Integer message_id, String message) {
        Intent intent = new Intent("listmessage")
                .setComponent(new ComponentName(getApplicationContext().getPackageName(), "net.syratec.SocsActivity"))
                .putExtra("message_id", message_id).putExtra("message" ,message);

        // The request code is message_id, so messages with different ids get separate
        // PendingIntents. With the same id an existing one can be reused, because extras are
        // ignored when intents are matched. FLAG_IMMUTABLE keeps the extras fixed once the
        // PendingIntent is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, message_id, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = "socs_channel";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_socs)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message)).setContentText(message);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.
                        NOTIFICATION_SERVICE);
        // Android 8 and later needs a channel before it will post. Creating a channel whose id
        // already exists keeps the existing one, so repeating this on every message adds no
        // duplicates.
        notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        // Ensures that each message is handled as a new one.
        notificationManager.notify((int) SystemClock.elapsedRealtime(), notificationBuilder.build());

    }

}
