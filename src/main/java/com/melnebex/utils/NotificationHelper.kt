package com.melnebex.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.melnebex.model.enums.NotificationType
import com.melnebex.view.splashscreen.activity.SplashScreenActivity

/** Tells a driver the app logged out by itself; a tap opens the app to log in again. */
fun notifyUserLogout(context: Context) = notifyToLogIn(context, NotificationType.NOTIFICATION_USER_LOGOUT)

fun notifyToLogIn(context: Context, type: NotificationType) {
    val intent = PendingIntent.getActivity(context, 0, Intent(context, SplashScreenActivity::class.java), PendingIntentUtils.getImmutableFlag())
    NotificationUtils.sendNotification(context, type, intent, null, null, null)
}
