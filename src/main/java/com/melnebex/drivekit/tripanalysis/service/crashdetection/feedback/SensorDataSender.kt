/*
 * Builds a report that always carries NO_FEEDBACK with severity NONE, stamped with the current
 * time and with reduced-accuracy sensor data. sendTimeoutFeedback uses it so that a crash that
 * went unanswered is still posted.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashUserFeedbackListener
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo

import java.util.Date

class SensorDataSender(
    private val info: DKCrashInfo,
    private val listener: CrashUserFeedbackListener
) : CrashFeedbackManager.SensorDataListener {

    override fun onSensorDataBuilt(sensorData: FeedbackSensorData) {
        val data = CrashDetectionFeedbackData(
            info.crashId,
            Date(),
            feedback = CrashFeedbackType.NO_FEEDBACK,
            severity = CrashFeedbackSeverity.NONE,
            sensorData.reduceAccuracy()
        )
        CrashFeedbackManager.sendFeedback(info, data, listener)
    }
}
