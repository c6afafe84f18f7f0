/*
 * Handles the reply to the challenge list request. On success it replaces the stored challenge
 * list with the server's list; on failure it only logs. In both cases it then tells the registered
 * ChallengesSyncResultListener the outcome. The stored callback also works as an in-flight flag:
 * registerCallback reports whether the slot was empty, and the callback clears the slot when the
 * sync ends.
 */
package com.melnebex.drivekit.challenge

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.databaseutils.entity.Challenge
import com.melnebex.drivekit.databaseutils.entity.ChallengeStatus
import com.melnebex.drivekit.databaseutils.entity.Group
import com.melnebex.drivekit.dbchallengeaccess.DbChallengeAccess
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ChallengesSyncListener : RequestListener(object : TypeToken<List<ChallengeResponse>>() {}.type) {

    private var callback: ChallengesSyncResultListener? = null

    // Returns true only when the slot was empty. A later call made while a sync is pending
    // replaces the stored callback, so only the latest callback hears the result. Passing null
    // empties the slot.
    fun registerCallback(callback: ChallengesSyncResultListener?): Boolean {
        val isFirstRegister = this.callback == null
        this.callback = callback
        return isFirstRegister
    }

    override fun onErrorResponse(
        httpStatusCode: Int,
        errorType: RequestError,
        message: String
    ) {
        DriveKitLog.e(
            "DriveKit Challenge",
            "Failed to synchronize Challenges with status code : $httpStatusCode, " +
                    "errorType : $errorType and message : $message"
        )
        // On failure the cached challenges are left as they were.
        callback?.onSyncFinished(false)

    }

    override fun onResponse(response: Any) {

        (response as List<ChallengeResponse>).apply {
            // The whole list is cleared before the loop. Afterwards, challenges the server no
            // longer sends, archived ones and ones with an unknown status are all absent. For
            // example, a reply with statuses ARCHIVED, an unrecognized string and a recognized
            // non-archived one leaves only the last challenge stored.
            DbChallengeAccess.deleteChallengesList()
            val dbChallengesList = mutableListOf<Challenge>()
            forEach {
                // A status this version does not know would make valueOf throw, so that challenge
                // is left out.
                if (ChallengeStatus.values().none { status -> status.name == it.status }) return@forEach
                if (ChallengeStatus.valueOf(it.status) == ChallengeStatus.ARCHIVED) {
                    // Archived challenges also lose their stored detail record, if one exists.
                    DbChallengeAccess.findChallengeDetailById(it.id)?.let {
                        DbChallengeAccess.delete(it)
                    }
                } else {
                    dbChallengesList.add(
                        Challenge(
                            id = it.id,
                            title = it.title,
                            description = it.description,
                            conditionsDescription = it.conditionsDescription,
                            startDate = it.startDate,
                            endDate = it.endDate,
                            conditions = it.conditions.mapValues { entry -> Gson().toJson(entry.value) },
                            rankKey = it.rankKey,
                            themeCode = it.themeCode,
                            iconCode = it.iconCode,
                            type = it.type,
                            registered = it.registered,
                            conditionsFilled = it.conditionsFilled,
                            driverConditions = it.driverConditions.mapValues { entry -> Gson().toJson(entry.value) },
                            groups = it.groups.map { group -> Group(group.id, group.label) },
                            rules = it.rules,
                            optinText = it.optinText,
                            status = ChallengeStatus.valueOf(it.status)
                        )
                    )
                }
            }
            DbChallengeAccess.saveChallenges(dbChallengesList)
            // Reported only after saving, so the callback reads the new list.
            callback?.onSyncFinished(true)
        }

    }
}
