package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

enum class CrashFeedbackType {
    NO_FEEDBACK,
    NO_CRASH,
    CRASH_CONFIRMED
}

enum class CrashFeedbackSeverity {
    NONE,
    MINOR,
    CRITICAL
}

/** Follows the countdown of an open crash feedback. */
interface DKCrashFeedbackListener {
    fun onProgress(progress: Int, timeout: Int)
    fun timeoutReached()
}
