/*
 * Relays the answer to a crash feedback POST. The sent crash, feedback and severity go to the trip
 * listener, and the status goes to the caller's listener. It then wakes one thread waiting on the
 * manager's notify lock.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashFeedbackStatus
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashUserFeedbackListener
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo

internal class FeedbackSendCallback(
    private val info: DKCrashInfo,
    private val data: CrashDetectionFeedbackData,
    private val listener: CrashUserFeedbackListener
) : CrashFeedbackListeners.CrashFeedbackStatusListener {

    override fun onFeedbackStatus(status: CrashFeedbackStatus) {
        TripAnalysisConfig.tripListener?.crashFeedbackSent(
            info,
            data.feedback,
            data.severity
        )
        listener.onFeedbackSent(status)
        // notify() must be called while holding the same monitor, or it throws
        // IllegalMonitorStateException.
        synchronized(CrashFeedbackManager.getNotifyLock()) {
            (CrashFeedbackManager.getNotifyLock() as java.lang.Object).notify()
        }
    }
}
