/*
 * Worker that posts the odometer-reminder notification only when the local vehicle store holds at
 * least one vehicle. A tap on it opens HomeActivity through an immutable PendingIntent. With no
 * vehicles it posts nothing.
 */
package com.melnebex.worker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess;
import com.melnebex.model.enums.NotificationType;
import com.melnebex.utils.NotificationUtils;
import com.melnebex.utils.PendingIntentUtils;
import com.melnebex.view.home.activity.HomeActivity;

/** Each week, asks a driver who has vehicles to enter their odometer readings. */
public class OdometerHistoryCheckerWorker extends Worker {

    public OdometerHistoryCheckerWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!DbVehicleAccess.INSTANCE.findVehicles().isEmpty()) {
            // Request code 0 with the same target intent means repeated runs reuse one matching
            // PendingIntent instead of creating new ones.
            PendingIntent home = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), PendingIntentUtils.getImmutableFlag());
            NotificationUtils.sendNotification(context, NotificationType.NOTIFICATION_ODOMETER_REMINDER, home, null, null, null);
        }
        // Success in both branches, because an empty vehicle list is a normal outcome rather than
        // a failure to retry.
        return Result.success();
    }
}
