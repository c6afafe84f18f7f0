/*
 * Completion listener for timeout reports. Whatever status comes back, it tells the app's crash
 * feedback listener the timeout was reached and wakes one thread waiting on the manager's notify
 * lock.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashFeedbackStatus
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashUserFeedbackListener

class TimeoutFeedbackListener : CrashUserFeedbackListener {
    override fun onFeedbackSent(status: CrashFeedbackStatus) {
        DriveKitTripAnalysis.crashFeedbackListener?.timeoutReached()
        synchronized(CrashFeedbackManager.getNotifyLock()) {
            (CrashFeedbackManager.getNotifyLock() as java.lang.Object).notify()
        }
    }
}
