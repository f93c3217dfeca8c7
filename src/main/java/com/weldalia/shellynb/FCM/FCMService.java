/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications, and
 * fetches the device's current messaging token. getToken stores the token under PREF_KEY_FCM_TOKEN
 * and then runs an optional follow-up, which FCMUtils uses to register the token with the
 * notification server. onMessageReceived reads the title, body, id and sound from the data map and
 * pings MainActivity if it is running. It then hands displayable messages to sendNotification,
 * which picks a sound and a channel and posts the notification under the message's id.
 */
package com.weldalia.shellynb.FCM;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    /**
     * The context must be an Activity, because it is cast to one so the success listener is tied
     * to that Activity's lifecycle; any other context throws ClassCastException. Nothing runs on
     * failure, so whatNext is skipped when no token arrives.
     */
    public static void getToken(Context context, Runnable whatNext) {
        FirebaseInstanceId
                .getInstance().getInstanceId()
                .addOnSuccessListener((Activity) context, instanceIdResult -> {
                    Preferences.put(context, Constants.PREF_KEY_FCM_TOKEN, instanceIdResult.getToken());
                    if (whatNext != null) {
                        whatNext.run();
                    }
                });
    }

    /**
     * This only defers to the superclass. A rotated token is not saved here and reaches the
     * preferences only on the next getToken call.
     */
    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.logData("Notification: " + remoteMessage.getData().toString());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e("onMessageReceived", "Message data payload: " + remoteMessage.getData());
            Map<String, String> parsedMsg = remoteMessage.getData();

            // The payload's body key supplies the title and its description key supplies the text.
            // A backslash in front of an apostrophe is removed, so it\'s becomes it's.
            String title = parsedMsg.get("body");
            if (title != null)
                title = title.replaceAll("\\\\'", "'");
            String body = parsedMsg.get("description");
            if (body != null)
                body = body.replaceAll("\\\\'", "'");
            String notificationIdStr = parsedMsg.get("notification_id");
            // A missing notification_id falls back to 0, so all such messages share one id and
            // each one replaces the last. A non-numeric id throws NumberFormatException and ends
            // the method before anything is shown.
            Integer notificationId = notificationIdStr != null ? Integer.parseInt(notificationIdStr) : 0;

            // Only the exact names smoke.wav and alarm.wav select a custom sound. Any other value,
            // or no sound key at all, keeps def and the default channel.
            String sound = "def";
            if (parsedMsg.containsKey("sound")) {
                String soundInfo = parsedMsg.get("sound");
                if (soundInfo != null) {
                    if (soundInfo.equals("smoke.wav"))
                        sound = "smoke";
                    else if (soundInfo.equals("alarm.wav"))
                        sound = "alarm";
                }
            }
            // MainActivity is told before the display checks, so it hears of every data message,
            // including ones that are never shown.
            if(MainActivity.isRunning){
                Utils.tellMainActivityTo(getApplicationContext(), Constants.CMD_NOTIFICATION_ARRIVED, "");
            }
            if (body != null) { // don't display if no message available
                // A body that contains this marker is still reported to MainActivity but is never
                // shown as a notification.
                if (!body.contains("*w*ud*")) {
                    sendNotification(notificationId, title, body, sound);
                }
            }
        }
    }

    /**
     * Builds and posts one notification. body must be non-null, because the big-text style
     * dereferences it; the only caller checks this first.
     */
    private void sendNotification(Integer notificationId, String title, String body, String sound) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is the request code, so each notification has its own one-shot
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Each sound gets its own channel because on Android 8 and later a channel's sound is
        // fixed once the channel is created. Reusing one id could not switch between the default,
        // smoke and alarm sounds.
        String channelId = "shelly_default_channel_0";
        String channelName = "General";
        if (sound.equals("smoke")) {
            defaultSoundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.smoke);
            channelId = "shelly_default_channel_smoke";
            channelName = "SMOKE";
        } else if (sound.equals("alarm")) {
            defaultSoundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alarm);
            channelId = "shelly_default_channel_alarm";
            channelName = "ALARM";
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (manager != null) {
            // On Android 8 and later the channel's sound and vibration control playback and the
            // builder's setSound and setVibrate are ignored; on older versions the builder values
            // apply. Creating a channel whose id already exists leaves its sound unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.setShowBadge(true);
                channel.setSound(defaultSoundUri, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build());
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                long[] vibrationPattern = new long[] { 100, 200, 100, 200, 100 };
                channel.setVibrationPattern(vibrationPattern);

                manager.createNotificationChannel(channel);
                channelId = channel.getId();
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.small_notification_icon)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(body.replace("\\\"", "\"")));

            // Posting with an id that is already shown replaces that notification rather than
            // adding another.
            manager.notify(notificationId, builder.build());
        }
    }
}
