/*
 * Reply to a crash feedback submission, holding only the server message.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

internal data class CrashDetectionFeedbackResponse(
    val message: String
)
