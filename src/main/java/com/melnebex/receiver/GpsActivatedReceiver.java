/*
 * Keeps the GPS-disabled notification in step with the GPS provider on every broadcast received.
 */
package com.melnebex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.melnebex.model.enums.NotificationType;
import com.melnebex.utils.NotificationUtils;

/** Warns the driver while the GPS is off, since trips cannot be recorded without it. */
public class GpsActivatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Asks for the live provider state instead of reading the intent, so each broadcast,
        // whatever its extras, ends with the notification matching the current setting.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            NotificationUtils.cancelNotification(context, NotificationType.NOTIFICATION_GPS_DISABLED);
        } else {
            NotificationUtils.sendNotification(context, NotificationType.NOTIFICATION_GPS_DISABLED, null, null, null, null);
        }
    }
}
