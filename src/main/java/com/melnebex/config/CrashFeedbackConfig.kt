/*
 * Turns on the trip-analysis crash feedback flow with a fixed notification setup built from the
 * app's resources. configure reads the channel name, title and message from the given Application,
 * then passes them to DriveKitTripAnalysisUI.enableCrashFeedback along with the icon, channel id,
 * notification id and the first feedback activity.
 */
package com.melnebex.config

import android.app.Application
import com.melnebex.R
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysisUI
import com.melnebex.drivekit.tripanalysis.crashfeedback.activity.CrashFeedbackStep1Activity
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashAlert
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashFeedbackConfig
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashFeedbackNotification

object CrashFeedbackConfig {

    /** The same at every launch, and apart from the ids of the trip and NotificationType notifications. */
    private const val NOTIFICATION_ID = 100

    /**
     * The strings are read once, when this runs, so a language change made later only appears if
     * configure is called again.
     */
    fun configure(application: Application) {
        DriveKitTripAnalysisUI.enableCrashFeedback(
            "0000000000",
            config = DKCrashFeedbackConfig(
                notification = DKCrashFeedbackNotification(
                    icon = R.drawable.ic_notification,
                    channelId = "2131886210 - Crash Detection Feedback",
                    channelName = application.getString(
                        R.string.dk_crash_detection_feedback_channel_name
                    ),
                    notificationId = NOTIFICATION_ID,
                    title = application.getString(
                        R.string.dk_crash_detection_feedback_notif_title
                    ),
                    message = application.getString(
                        R.string.dk_crash_detection_feedback_notif_message
                    ),
                    activity = CrashFeedbackStep1Activity::class.java,
                    crashAlert = DKCrashAlert.SILENCE
                ),
                0.0
            )
        )
    }


}
