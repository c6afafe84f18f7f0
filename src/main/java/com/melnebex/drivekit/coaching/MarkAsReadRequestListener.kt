/*
 * Handles marking one coaching message as read. The request listener ignores the body and reports
 * success, or logs and then reports failure, to the callback. The callback frees the request key
 * and, on success, rewrites every stored message with that id as read before telling the caller.
 */
package com.melnebex.drivekit.coaching

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.databaseutils.entity.CoachingMessage
import com.melnebex.drivekit.dbcoachingaccess.DbCoachingAccess

/**
 * Any JSON body counts as success; only text that fails to parse reaches onErrorResponse, through
 * convertToType.
 */
class MarkAsReadRequestListener(private val callback: MarkAsReadResponseCallback) : RequestListener(Any::class.java) {

    override fun onResponse(response: Any?) {
        callback.onResult(true)
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e(
            "DriveKit Driver Coaching",
            "Failed to mark message as read with status code : $httpStatusCode, errorType : $errorType and message : $message"
        )
        callback.onResult(false)
    }
}

class MarkAsReadResponseCallback(
    private val messageId: String,
    private val listener: CoachingMarkMessageAsReadQueryListener
) {
    fun onResult(success: Boolean) {
        NetworkingTaskManager.unregisterRequestListener(CoachingEndpoints.getMarkAsReadRequestId(messageId))
        if (success) {
            // The local copy changes only after the server accepts the request; on failure the
            // cached message stays unread.
            DbCoachingAccess.messagesQuery().whereEqualTo("id", messageId).query().execute<CoachingMessage>()
                .forEach { DbCoachingAccess.saveCoachingMessages(listOf(it.copy(isRead = true))) }
        }
        listener.onResponse(success)
    }
}
