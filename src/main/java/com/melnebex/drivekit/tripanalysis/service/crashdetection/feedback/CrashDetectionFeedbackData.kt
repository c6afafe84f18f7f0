/*
 * Serializable feedback payload for one crash: its id, date, user feedback, severity and a GPS
 * sensor sample.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import java.io.Serializable
import java.util.Date

internal data class CrashDetectionFeedbackData(
    val crashId: String,
    val date: Date,
    val feedback: CrashFeedbackType,
    val severity: CrashFeedbackSeverity,
    val gps: FeedbackSensorData,
) : Serializable {
}
