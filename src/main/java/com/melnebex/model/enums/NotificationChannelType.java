/*
 * Lists the notification channels. Each has a fixed id string and a string resource id for its
 * visible name, and NotificationType picks one for each notification.
 */
package com.melnebex.model.enums;

import com.melnebex.R;

public enum NotificationChannelType {
    TRIP_STARTED("trip_started_channel", R.string.channel_trip_started),
    TRIP("trip_channel", R.string.channel_trip),
    SETTINGS("settings_channel", R.string.channel_settings),
    OTHER("other_channel", R.string.channel_other);

    public final String channelId;
    public final int channelName;

    NotificationChannelType(String channelId, int channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
    }
}
