/*
 * Outcomes of sending crash feedback, the listener that receives one, and the alert modes for a
 * crash.
 */
package com.melnebex.drivekit.tripanalysis.model.crashdetection

enum class CrashFeedbackStatus {
    SUCCESS,
    FAILED,
    CRASH_NOT_RELATED_TO_USER,
    CRASH_NOT_FOUND
}

interface CrashUserFeedbackListener {
    fun onFeedbackSent(status: CrashFeedbackStatus)
}

enum class DKCrashAlert {
    SILENCE,
    VIBRATION,
    SOUND_AND_VIBRATION
}
