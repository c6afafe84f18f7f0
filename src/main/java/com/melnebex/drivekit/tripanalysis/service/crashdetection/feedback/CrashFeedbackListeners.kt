/*
 * Declares the callback that receives a CrashFeedbackStatus when a crash-feedback request
 * completes.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashFeedbackStatus

class CrashFeedbackListeners {
    interface CrashFeedbackStatusListener {
        fun onFeedbackStatus(status: CrashFeedbackStatus)
    }
}
