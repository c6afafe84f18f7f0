/*
 * Turns trip broadcasts into a notification that opens HomeActivity when tapped. The extra the
 * intent carries decides which notification it is.
 */
package com.melnebex.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnebex.model.enums.NotificationType;
import com.melnebex.utils.NotificationUtils;
import com.melnebex.utils.PendingIntentUtils;
import com.melnebex.view.home.activity.HomeActivity;

/** Tells the driver a trip was analysed, or cancelled. */
public class TripReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // postRequestResponseExtra is checked first, so an intent with both extras gives
        // TRIP_FINISHED. An intent with neither shows nothing.
        NotificationType type = intent.hasExtra("postRequestResponseExtra") ? NotificationType.NOTIFICATION_TRIP_FINISHED
                : intent.hasExtra("tripStatusExtra") ? NotificationType.NOTIFICATION_TRIP_CANCELLED : null;
        if (type != null) {
            // Uses request code 0 and an immutable flag; the intent carries no extras.
            PendingIntent home = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), PendingIntentUtils.getImmutableFlag());
            NotificationUtils.sendNotification(context, type, home, null, null, null);
        }
    }
}
