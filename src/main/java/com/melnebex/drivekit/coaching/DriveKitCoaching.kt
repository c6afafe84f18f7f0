/*
 * Exposes the coaching-message API: reading messages from the local database or after a server
 * sync, counting unread messages, marking one as read, and resetting stored data. A DEFAULT read
 * arms the shared sync listener with a SyncFallbackCallback and queues a GET only when no sync is
 * already pending. That callback later answers the caller from the database. Mark-as-read
 * registers a per-message listener and queues a PUT, and reset clears both the database and the
 * stored last-update time.
 */
package com.melnebex.drivekit.coaching

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.databaseutils.entity.CoachingMessage
import com.melnebex.drivekit.databaseutils.entity.DKCoachingType
import com.melnebex.drivekit.dbcoachingaccess.DbCoachingAccess

object DriveKitCoaching {

    /**
     * Created once with the object and shared by every DEFAULT getMessages call, so concurrent
     * callers go through its single callback slot.
     */
    internal val requestSyncCoachingMessageListener: CoachingMessagesSyncListener

    init {
        requestSyncCoachingMessageListener = CoachingMessagesSyncListener()
        // The identifier must match the one passed to addRequest below so that responses reach
        // this listener.
        NetworkingTaskManager.registerRequestListener(
            "drive-kit-coaching-message-sync-id",
            requestSyncCoachingMessageListener
        )
    }

    /**
     * Get messages.
     * @param listener CoachingMessagesQueryListener
     */
    fun getMessages(listener: CoachingMessagesQueryListener) {
        getMessages(type = SynchronizationType.DEFAULT, listener = listener)
    }

    /**
     * Get messages by type.
     * @param type DKCoachingType
     * @param listener CoachingMessagesQueryListener
     */
    fun getMessages(type: DKCoachingType?, listener: CoachingMessagesQueryListener) {
        getMessages(coachingType = type, type = SynchronizationType.DEFAULT, listener = listener)
    }

    /**
     * Get messages, if the parameter orderByEmissionDateAsc is true, the messages are ordered by ascending emission date.
     * @param type DKCoachingType
     * @param orderByEmissionDateAsc Boolean
     * @param listener CoachingMessagesQueryListener
     */
    fun getMessages(type: DKCoachingType?, orderByEmissionDateAsc: Boolean, listener: CoachingMessagesQueryListener) {
        getMessages(coachingType = type, orderByEmissionDateAsc = orderByEmissionDateAsc, type = SynchronizationType.DEFAULT, listener = listener)
    }

    /**
     * Get messages, synchronization type can be default or cached.
     * @param coachingType DKCoachingType
     * @param orderByEmissionDateAsc Boolean
     * @param type SynchronizationType
     * @param listener CoachingMessagesQueryListener
     */
    fun getMessages(coachingType: DKCoachingType? = null, orderByEmissionDateAsc: Boolean = false, type: SynchronizationType = SynchronizationType.DEFAULT, listener: CoachingMessagesQueryListener) {
        // CACHE answers at once from the database; DEFAULT answers only after the sync listener
        // reports back.
        when (type) {
            SynchronizationType.CACHE -> {
                // A null coachingType selects all messages; otherwise only that type, both in the
                // requested emission-date order.
                val coachingMessages = coachingType?.let {
                    DbCoachingAccess.findMessagesByType(it, orderByEmissionDateAsc)
                } ?: kotlin.run {
                    DbCoachingAccess.findAllMessages(orderByEmissionDateAsc)
                }
                listener.onResponse(MessagesSynchronizationStatus.CACHE_DATA_ONLY, coachingMessages)
            }
            SynchronizationType.DEFAULT -> {
                val syncCallback = SyncFallbackCallback(coachingType, listener, orderByEmissionDateAsc)
                // Registering first means a second DEFAULT call during a pending sync replaces the
                // waiting callback and returns without queuing another request.
                val canLaunchRequest = requestSyncCoachingMessageListener.registerCallback(syncCallback)

                if (!canLaunchRequest) { return }

                // Written by CoachingMessagesSyncListener after each successful sync and removed
                // by reset.
                val lastUpdate = DriveKitSharedPreferencesUtils.getLong("drivekit-messages-last-update-date")

                val queryParams = HashMap<String, String>()
                // The server is asked for changes since this value, sent as its decimal string.
                queryParams["lastupdate"] = lastUpdate.toString()
                queryParams["reportVersion"] = "2"

                NetworkingTaskManager.addRequest(
                    method = Method.GET,
                    url = CoachingEndpoints.getMessagesEndpoint(),
                    identifier = "drive-kit-coaching-message-sync-id",
                    headers = null,
                    parameters = queryParams,
                    data = null,
                    needAuth = true
                )
            }
        }
    }

    /**
     * Return the number of unread messages.
     * @param coachingType DKCoachingType
     */
    @JvmOverloads
    fun getUnreadMessagesCountByType(coachingType: DKCoachingType? = null): Int {
        // Counts stored messages whose read column equals 0, optionally narrowed to one type, by
        // running the query and taking the size of the result.
        val query = DbCoachingAccess.messagesQuery()
            .whereEqualTo("read", 0)

        coachingType?.let {
            query.and().whereEqualTo("type", coachingType.getType())
        }

        return query.query().execute<CoachingMessage>().size
    }

    /**
     * Mark a message as read, a request is sent to the server.
     * @param messageId String
     * @param coachingType DKCoachingType
     * @param listener CoachingMarkMessageAsReadQueryListener
     */
    fun markMessageAsRead(messageId: String, coachingType: DKCoachingType?, listener: CoachingMarkMessageAsReadQueryListener) {
        // A listener is registered under a message-specific identifier, so concurrent mark-as-read
        // calls for different messages each get their own callback.
        NetworkingTaskManager.registerRequestListener(
            CoachingEndpoints.getMarkAsReadRequestId(messageId),
            MarkAsReadRequestListener(MarkAsReadResponseCallback(messageId, listener))
        )

        // The "type" query parameter is sent only when a coaching type is given; otherwise
        // parameters stay null.
        var queryParams: HashMap<String, String>? = null

        coachingType?.let { type ->
            val params = HashMap<String, String>()
            params["type"] = type.getType()
            queryParams = params
        }

        // The PUT carries an empty body; the message id is part of both the URL and the request
        // identifier.
        NetworkingTaskManager.addRequest(
            method = Method.PUT,
            url = CoachingEndpoints.getMarkMessageAsReadEndpoint(messageId),
            identifier = CoachingEndpoints.getMarkAsReadRequestId(messageId),
            headers = null,
            parameters = queryParams,
            data = "",
            needAuth = true
        )
    }

    /**
     * Reset the coaching module.
     */
    fun reset() {
        // Removing the stored time makes the next sync start without a last-update value.
        DriveKitSharedPreferencesUtils.remove("drivekit-messages-last-update-date")
        DbCoachingAccess.reset()
        DriveKitLog.i("DriveKit Driver Coaching", "Module has been reset")
    }
}
