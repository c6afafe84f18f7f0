/*
 * Turns the outcome of a network request into a single CrashFeedbackStatus callback. Errors are
 * logged and their HTTP codes mapped to a status, while a successful response reports SUCCESS.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashFeedbackStatus
import java.lang.reflect.Type

class CrashFeedbackRequestListener(
    type: Type,
    private val listener: CrashFeedbackListeners.CrashFeedbackStatusListener
) : RequestListener(type) {

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e("DriveKit Trip Analysis",
            "CrashDetectionFeedback request failed with status code $httpStatusCode and message : $message")
        // Only 403 and 404 get their own statuses, and any other code, such as 500, becomes
        // FAILED.
        when (httpStatusCode) {
            403 -> listener.onFeedbackStatus(CrashFeedbackStatus.CRASH_NOT_RELATED_TO_USER)
            404 -> listener.onFeedbackStatus(CrashFeedbackStatus.CRASH_NOT_FOUND)
            else -> listener.onFeedbackStatus(CrashFeedbackStatus.FAILED)
        }
    }

    override fun onResponse(response: Any) {
        // The cast throws if the parsed response has another type, and in that case the listener
        // is not told SUCCESS.
        response as CrashDetectionFeedbackResponse
        DriveKitLog.i("DriveKit Trip Analysis", "CrashDetectionFeedback request succeed")
        listener.onFeedbackStatus(CrashFeedbackStatus.SUCCESS)
    }

}
