/*
 * Describes the crash feedback notification: icon, channel, id, title, message, a target class and
 * the alert mode, which defaults to SILENCE.
 */
package com.melnebex.drivekit.tripanalysis.model.crashdetection

import androidx.annotation.DrawableRes
import java.io.Serializable

/**
 * channelId has a default but channelName after it does not, so leaving channelId out requires
 * naming the later arguments.
 */
data class DKCrashFeedbackNotification(@DrawableRes val icon: Int,
                                 val channelId: String = "dq_sdk_crash_channel",
                                 val channelName: String,
                                 val notificationId: Int,
                                 val title: String,
                                 val message: String,
                                 val activity: Class<*>,
                                 val crashAlert: DKCrashAlert = DKCrashAlert.SILENCE) : Serializable
