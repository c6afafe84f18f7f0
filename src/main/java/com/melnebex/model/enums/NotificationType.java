/*
 * Links each notification to a channel and to string resource ids for its title and message. Its
 * numeric id comes from the position of its constant.
 */
package com.melnebex.model.enums;

import com.melnebex.R;

/** Each notification the app shows: its channel, its id and its default texts. */
public enum NotificationType {
    /**
     * Declaration order sets the ids: this first constant gets id 1.
     */
    NOTIFICATION_OTHER(NotificationChannelType.OTHER, R.string.app_name, R.string.app_name),
    NOTIFICATION_TRIP_RE_POST(NotificationChannelType.TRIP, R.string.notif_trip_repost_title, R.string.notif_trip_repost_message),
    NOTIFICATION_TRIP_FINISHED(NotificationChannelType.TRIP, R.string.notif_trip_finished_title, R.string.notif_trip_finished_message),
    NOTIFICATION_TRIP_CANCELLED(NotificationChannelType.TRIP, R.string.notif_trip_cancelled_title, R.string.notif_trip_cancelled_message),
    NOTIFICATION_BLUETOOTH_DISABLED(NotificationChannelType.SETTINGS, R.string.notif_bluetooth_title, R.string.notif_bluetooth_message),
    NOTIFICATION_GPS_DISABLED(NotificationChannelType.SETTINGS, R.string.notif_gps_title, R.string.notif_gps_message),
    /**
     * The two update notifications share a title and differ only in their message.
     */
    NOTIFICATION_GENERIC_APP_UPDATE_CRITICAL(NotificationChannelType.OTHER, R.string.notif_update_title, R.string.notif_update_critical_message),
    NOTIFICATION_GENERIC_APP_UPDATE_NEW_VERSION(NotificationChannelType.OTHER, R.string.notif_update_title, R.string.notif_update_new_message),
    NOTIFICATION_USER_LOGOUT(NotificationChannelType.OTHER, R.string.notif_logout_title, R.string.notif_logout_message),
    /**
     * This reuses the logout title with its own message.
     */
    NOTIFICATION_LOGIN_REMINDER(NotificationChannelType.OTHER, R.string.notif_logout_title, R.string.notif_login_reminder_message),
    NOTIFICATION_ODOMETER_REMINDER(NotificationChannelType.OTHER, R.string.notif_odometer_title, R.string.notif_odometer_message);

    public final NotificationChannelType channel;
    public final int title;
    public final int message;

    NotificationType(NotificationChannelType channel, int title, int message) {
        this.channel = channel;
        this.title = title;
        this.message = message;
    }

    /**
     * Ids start at 1 and follow declaration order, so NOTIFICATION_ODOMETER_REMINDER, the
     * eleventh, gets 11. Inserting or moving a constant changes the ids of every constant after
     * it.
     */
    public int id() {
        return ordinal() + 1;
    }
}
