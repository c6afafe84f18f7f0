package com.melnebex.service.messaging;

import android.content.Context;
import android.util.Log;

import com.melnebex.authentication.NotificationService;

public class MessagingUtils {

    /** Registers the push token of this device for the driver. */
    public static void sendRegistrationToServer(String token, Context context) {
        new NotificationService((status, errorCode) -> Log.i("MessagingUtils", "Push id registered: " + status + " (" + errorCode + ")"))
                .saveNotificationId(context, token);
    }
}
