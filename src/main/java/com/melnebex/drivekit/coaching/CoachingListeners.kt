/*
 * Callbacks of the coaching module, which receive messages with a sync status, a mark-as-read
 * result or a sync completion flag, plus the message sync status values.
 */
package com.melnebex.drivekit.coaching

import com.melnebex.drivekit.databaseutils.entity.CoachingMessage

interface CoachingMessagesQueryListener {
    fun onResponse(status: MessagesSynchronizationStatus, messages: List<CoachingMessage>)
}

interface CoachingMarkMessageAsReadQueryListener {
    fun onResponse(success: Boolean)
}

interface SyncResultCallback {
    fun onSyncComplete(success: Boolean)
}

enum class MessagesSynchronizationStatus { CACHE_DATA_ONLY, SUCCESS, FAILED_TO_SYNC_MESSAGES_CACHE_ONLY }
