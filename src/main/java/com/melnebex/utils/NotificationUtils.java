/*
 * Creates, deletes and posts the app's notifications. Channels come from NotificationChannelType.
 * createChannels registers each one and deleteChannels removes each one, and both act only on
 * Android O and later, where channels exist. sendNotification re-creates the channel of its type
 * before posting. It builds an auto-cancelling notification with expanded text and posts it under
 * the type's id. A later post of the same type therefore replaces the earlier one, and
 * cancelNotification removes it by that id.
 */
package com.melnebex.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melnebex.R;
import com.melnebex.model.enums.NotificationChannelType;
import com.melnebex.model.enums.NotificationType;

public class NotificationUtils {

    public static void createChannels(Context context) {
        for (NotificationChannelType channel : NotificationChannelType.values()) {
            createChannel(context, channel);
        }
    }

    public static void deleteChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (NotificationChannelType channel : NotificationChannelType.values()) {
                context.getSystemService(NotificationManager.class).deleteNotificationChannel(channel.channelId);
            }
        }
    }

    private static void createChannel(Context context, NotificationChannelType channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Trip-started notifications get low importance, so they appear without sound, while
            // every other channel type uses the default importance.
            int importance = channel == NotificationChannelType.TRIP_STARTED ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT;
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channel.channelId, context.getString(channel.channelName), importance));
        }
    }

    /**
     * Shows the notification of this type; a null title or message takes the type's own text. Its
     * channel is made first, since logout deletes the channels before telling the driver.
     */
    public static void sendNotification(Context context, NotificationType type, PendingIntent contentIntent,
                                        NotificationCompat.Action action, String title, String message) {
        createChannel(context, type.channel);
        // The same text feeds both the collapsed line and BigTextStyle, so a long message shows in
        // full when the notification is expanded.
        String text = message != null ? message : context.getString(type.message);
        // A tap opens the caller's contentIntent, and auto-cancel then dismisses the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, type.channel.channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title != null ? title : context.getString(type.title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (action != null) {
            builder.addAction(action);
        }
        context.getSystemService(NotificationManager.class).notify(type.id(), builder.build());
    }

    public static void cancelNotification(Context context, NotificationType type) {
        context.getSystemService(NotificationManager.class).cancel(type.id());
    }
}
