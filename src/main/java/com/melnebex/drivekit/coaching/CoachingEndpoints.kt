/*
 * Builds coaching URLs from the base URL, read on every call; for message m1 the mark-as-read URL
 * ends with /coaching/messages/m1/read and the request id is drive-kit-coaching-mark-as-read-m1.
 */
package com.melnebex.drivekit.coaching

import com.melnebex.drivekit.core.DriveKit

object CoachingEndpoints {
    fun getMessagesEndpoint() = DriveKit.config.baseUrl + "/v2/drivekit/coaching/messages"

    fun getMarkMessageAsReadEndpoint(messageId: String) = getMessagesEndpoint() + "/" + messageId + "/read"

    fun getMarkAsReadRequestId(messageId: String) = "drive-kit-coaching-mark-as-read-$messageId"
}
