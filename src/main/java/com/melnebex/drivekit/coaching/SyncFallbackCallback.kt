/*
 * Answers one getMessages caller once the coaching sync ends, successful or not, by clearing the
 * shared listener's callback slot and then reading messages from the local database. The status
 * tells the caller whether the data includes the fresh sync or is only what was already cached.
 */
package com.melnebex.drivekit.coaching

import com.melnebex.drivekit.databaseutils.entity.CoachingMessage
import com.melnebex.drivekit.databaseutils.entity.DKCoachingType
import com.melnebex.drivekit.dbcoachingaccess.DbCoachingAccess

class SyncFallbackCallback(
    private val coachingType: DKCoachingType?,
    private val listener: CoachingMessagesQueryListener,
    private val orderByEmissionDateAsc: Boolean
) : SyncResultCallback {

    override fun onSyncComplete(success: Boolean) {
        // Clearing the slot first lets the next DEFAULT getMessages call send a new request.
        DriveKitCoaching.requestSyncCoachingMessageListener.registerCallback(null)

        val status = if (success) {
            MessagesSynchronizationStatus.SUCCESS
        } else {
            MessagesSynchronizationStatus.FAILED_TO_SYNC_MESSAGES_CACHE_ONLY
        }

        // The same query as the CACHE branch, so a failed sync still returns whatever is stored.
        val coachingMessages = coachingType?.let {
            DbCoachingAccess.findMessagesByType(it, orderByEmissionDateAsc)
        } ?: run {
            DbCoachingAccess.findAllMessages(orderByEmissionDateAsc)
        }

        listener.onResponse(status, coachingMessages)
    }
}
