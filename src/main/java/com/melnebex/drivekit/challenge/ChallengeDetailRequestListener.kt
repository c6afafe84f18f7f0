/*
 * Handles the reply to a challenge detail request. The request listener parses the body as
 * ChallengeDetailResponse, stores the detail in the local database and reports success; on error
 * it logs and maps the status to not found or to a cache-only failure. Both paths end in
 * ChallengeDetailCallback.onResult, which frees the request key, reloads the detail and its trips
 * from the database and passes them to the query listener, so callers get cached data even after a
 * failure.
 */
package com.melnebex.drivekit.challenge

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.databaseutils.entity.ChallengeDetail
import com.melnebex.drivekit.databaseutils.entity.toTrips
import com.melnebex.drivekit.dbchallengeaccess.DbChallengeAccess
import com.melnebex.drivekit.dbtripaccess.DbTripAccess

class ChallengeDetailRequestListener(
    private val callback: ChallengeDetailCallback,
    private val challengeId: String
) : RequestListener(ChallengeDetailResponse::class.java) {

    override fun onResponse(response: Any?) {
        val detail = response as ChallengeDetailResponse
        // A missing itinIds list is stored as empty, so that detail then has no trips.
        DbChallengeAccess.saveChallengeDetail(ChallengeDetail(challengeId, detail.itinIds.orEmpty()))
        callback.onResult(ChallengeDetailSyncStatus.SUCCESS)
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e(
            "DriveKit Challenge",
            "Failed to get Challenge detail :$challengeId with status code : $httpStatusCode, " +
                    "errorType : $errorType and message : $message"
        )
        // For example, 404 gives CHALLENGE_NOT_FOUND, while 500 or 401 gives the cache-only
        // failure.
        callback.onResult(
            if (httpStatusCode == 404) ChallengeDetailSyncStatus.CHALLENGE_NOT_FOUND
            else ChallengeDetailSyncStatus.FAILED_TO_SYNC_CHALLENGE_DETAIL_CACHE_ONLY
        )
    }
}

class ChallengeDetailCallback(
    private val challengeId: String,
    private val listener: ChallengeDetailQueryListener
) {
    // Unregistered first, so a later call for this id sends a new request instead of being told
    // that one is in progress.
    fun onResult(status: ChallengeDetailSyncStatus) {
        NetworkingTaskManager.unregisterRequestListener(ChallengeRequestKeys.challengeDetailRequestKey(challengeId))
        val detail = DbChallengeAccess.findChallengeDetailById(challengeId)
        // With no stored detail, trips is an empty list rather than null.
        val trips = detail?.let { DbTripAccess.findTrips(it.itinIds).executeTrips().toTrips() } ?: listOf()
        listener.onResponse(status, detail, trips)
    }
}
