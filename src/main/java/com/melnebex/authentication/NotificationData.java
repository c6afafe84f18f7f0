/*
 * Holds a notification id, an integer version code and an Android flag, each set by its own
 * setter; the int and boolean default to 0 and false when never set.
 */
package com.melnebex.authentication;

public class NotificationData {
    private String notificationId;
    private int versionCode;
    private boolean android;

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setAndroid(boolean android) {
        this.android = android;
    }
}
