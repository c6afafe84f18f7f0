/*
 * Turns the server's coaching-message list into stored CoachingMessage rows and reports the sync
 * outcome to at most one waiting callback. DriveKitCoaching registers a single instance under the
 * sync request identifier, arms it through registerCallback before sending a request, and the
 * networking layer then calls onResponse or onErrorResponse. A successful response is converted,
 * saved, timestamped and only then reported, while an error only logs and reports failure.
 */
package com.melnebex.drivekit.coaching

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.databaseutils.entity.CoachingMessage
import com.melnebex.drivekit.databaseutils.entity.DKCoachingTheme
import com.melnebex.drivekit.databaseutils.entity.DKCoachingType
import com.melnebex.drivekit.databaseutils.entity.DKReportType
import com.melnebex.drivekit.dbcoachingaccess.DbCoachingAccess
import com.google.gson.reflect.TypeToken
import java.util.Date

class CoachingMessagesSyncListener : RequestListener(
    object : TypeToken<List<CoachingMessageResponse>>() {}.type
) {
    // Holds the callback for the request in flight; being non-null means a sync is already
    // pending.
    private var syncCallback: SyncResultCallback? = null

    // Returns true only when no callback was stored, which tells the caller to send a new request.
    // The stored callback is replaced either way, so only the most recent caller is notified when
    // the pending request finishes, and passing null clears the slot.
    fun registerCallback(callback: SyncResultCallback?): Boolean {
        val canLaunchRequest = syncCallback == null
        syncCallback = callback
        return canLaunchRequest
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e(
            "DriveKit Driver Coaching",
            "Failed to synchronize coaching messages with status code : $httpStatusCode, errorType : $errorType and message : $message"
        )
        // The last-update timestamp is not touched here, so the next sync asks again from the
        // older date.
        syncCallback?.onSyncComplete(false)
    }

    // Assumes the networking layer hands over the list parsed with the TypeToken given to the
    // superclass.
    override fun onResponse(response: Any?) {
        (response as List<CoachingMessageResponse>).let { coachingMessages ->
            val list = ArrayList<CoachingMessage>(coachingMessages.size)
            // Each server item maps field by field; a reportType of "EFFICIENCY" is renamed before
            // the enum lookup, so it resolves as "ECO_DRIVING", while any other value, such as
            // "SAFETY", passes through unchanged.
            coachingMessages.forEach {
                list.add(
                    CoachingMessage(
                        id = it.id,
                        title = it.title,
                        message = it.message,
                        emissionDate = it.emissionDate,
                        startDate = it.startDate,
                        endDate = it.endDate,
                        isRead = it.read,
                        senderFirstname = it.senderFirstname,
                        senderLastname = it.senderLastname,
                        type = DKCoachingType.getEnum(it.type),
                        theme = DKCoachingTheme.getEnum(it.theme),
                        reportType = DKReportType.getEnum(
                            if (it.reportType == "EFFICIENCY") "ECO_DRIVING"
                            else it.reportType
                        )
                    )
                )
            }

            DbCoachingAccess.saveCoachingMessages(list)
            // Stores the device's current time after saving; DriveKitCoaching sends this value as
            // "lastupdate" on the next sync.
            DriveKitSharedPreferencesUtils.setLong(
                "drivekit-messages-last-update-date",
                Date().time
            )
            // Notified last, so the callback reads the database after the new messages are in it.
            syncCallback?.onSyncComplete(true)
        }
    }
}
