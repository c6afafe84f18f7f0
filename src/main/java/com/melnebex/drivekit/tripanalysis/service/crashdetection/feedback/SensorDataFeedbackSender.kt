/*
 * Turns collected sensor data into a feedback report carrying the user's chosen feedback type and
 * severity. The report is stamped with the current time, and reduceAccuracy is applied to the
 * sensor values. It is posted through CrashFeedbackManager.sendFeedback with the caller's
 * listener.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashUserFeedbackListener
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo

import java.util.Date

class SensorDataFeedbackSender(
    private val crashInfo: DKCrashInfo,
    private val feedbackType: CrashFeedbackType,
    private val severity: CrashFeedbackSeverity,
    private val listener: CrashUserFeedbackListener
) : CrashFeedbackManager.SensorDataListener {

    override fun onSensorDataBuilt(sensorData: FeedbackSensorData) {
        val data = CrashDetectionFeedbackData(
            crashInfo.crashId,
            Date(),
            feedbackType,
            severity,
            sensorData.reduceAccuracy()
        )
        CrashFeedbackManager.sendFeedback(crashInfo, data, listener)
    }
}
