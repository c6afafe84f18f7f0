/*
 * Public entry point for challenges: it fetches the list, fetches one challenge's detail with its
 * trips, joins a challenge, and notifies registered listeners when the list changes. Requests go
 * through NetworkingTaskManager, which routes each reply by request key to the listener registered
 * under that key. The list sync uses one shared listener, registered under a fixed key when this
 * object is first used. Both query paths offer CACHE, which answers at once from the database, and
 * DEFAULT, which asks the server.
 */
package com.melnebex.drivekit.challenge

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.databaseutils.entity.toTrips
import com.melnebex.drivekit.dbchallengeaccess.DbChallengeAccess
import com.melnebex.drivekit.dbtripaccess.DbTripAccess
import java.lang.ref.WeakReference

object DriveKitChallenge {

    /**
     * Held weakly so that a listener that is never removed can still be garbage collected; entries
     * that have been cleared stay in the list.
     */
    private val listeners = mutableListOf<WeakReference<DriveKitChallengeListener>>()
    private val requestChallengeSynchronization = ChallengesSyncListener()

    init {
        // This key must match the one passed to addRequest in getChallenges, or sync replies will
        // not reach this listener.
        NetworkingTaskManager.registerRequestListener(
            "drive-kit-challenges-sync-id",
            requestChallengeSynchronization
        )
    }

    fun addListener(listener: DriveKitChallengeListener) {
        listeners.add(WeakReference(listener))
    }

    @JvmOverloads
    fun getChallengeDetail(
        challengeId: String,
        listener: ChallengeDetailQueryListener,
        synchronizationType: SynchronizationType = SynchronizationType.DEFAULT
    ) {
        when (synchronizationType) {
            SynchronizationType.DEFAULT -> {
                // A listener still registered under this challenge's key is treated as a detail
                // request in progress.
                if (!NetworkingTaskManager.isRequestListenerRegistered(
                        ChallengeRequestKeys.challengeDetailRequestKey(
                            challengeId
                        )
                    )
                ) {
                    NetworkingTaskManager.registerRequestListener(
                        ChallengeRequestKeys.challengeDetailRequestKey(challengeId),
                        ChallengeDetailRequestListener(
                            ChallengeDetailCallback(challengeId, listener),
                            challengeId
                        )
                    )
                    NetworkingTaskManager.addRequest(
                        Method.GET,
                        ChallengeRequestKeys.challengeDetailURL(challengeId),
                        ChallengeRequestKeys.challengeDetailRequestKey(challengeId),
                        null,
                        null,
                        null,
                        true
                    )
                } else {
                    // While a request is in progress, the caller gets the stored detail at once
                    // with SYNC_ALREADY_IN_PROGRESS, and no second request is sent.
                    val challengeDetail = DbChallengeAccess.findChallengeDetailById(challengeId)
                    val trips = if (challengeDetail != null) {
                        // Only trips whose ids are in the detail's itinIds are loaded; when there
                        // is no detail, the trip list is empty.
                        DbTripAccess.findTrips(challengeDetail.itinIds).executeTrips().toTrips()
                    } else {
                        listOf()
                    }
                    listener.onResponse(
                        ChallengeDetailSyncStatus.SYNC_ALREADY_IN_PROGRESS,
                        challengeDetail,
                        trips
                    )
                }
            }
            SynchronizationType.CACHE -> {
                val challengeDetail = DbChallengeAccess.findChallengeDetailById(challengeId)
                val trips = if (challengeDetail != null) {
                    DbTripAccess.findTrips(challengeDetail.itinIds).executeTrips().toTrips()
                } else {
                    listOf()
                }
                // CHALLENGE_NOT_FOUND here only means the detail is not stored locally; no server
                // call is made.
                listener.onResponse(
                    if (challengeDetail != null) ChallengeDetailSyncStatus.CACHE_DATA_ONLY else ChallengeDetailSyncStatus.CHALLENGE_NOT_FOUND,
                    challengeDetail,
                    trips
                )
            }
        }
    }

    @JvmOverloads
    fun getChallenges(listener: ChallengesQueryListener, synchronizationType: SynchronizationType = SynchronizationType.DEFAULT){
        when (synchronizationType) {
            SynchronizationType.DEFAULT -> {
                val callback = ChallengesSyncCallback(listener)

                // Only the call that finds no pending sync sends a request; later calls just swap
                // in their own callback.
                if (requestChallengeSynchronization.registerCallback(callback)) {
                    NetworkingTaskManager.addRequest(
                        Method.GET,
                        ChallengeRequestKeys.challengeSyncURL(),
                        "drive-kit-challenges-sync-id",
                        null,
                        hashMapOf("version" to "1"),
                        null,
                        true,
                        timeoutMs = 30000
                    )
                }
            }
            SynchronizationType.CACHE -> {
                listener.onResponse(
                    ChallengesSyncStatus.CACHE_DATA_ONLY,
                    DbChallengeAccess.findAllChallenges()
                )
            }
        }
    }


    /**
     * Registers a new listener under the challenge's join key and sends a PUT on every call; it
     * does not check whether a join is already pending.
     */
    fun joinChallenge(challengeId: String, listener: JoinChallengeQueryListener) {
        NetworkingTaskManager.registerRequestListener(
            ChallengeRequestKeys.joinChallengeRequestKey(challengeId),
            JoinChallengeRequestListener(
                JoinChallengeCallback(challengeId, listener), challengeId
            )
        )
        NetworkingTaskManager.addRequest(
            Method.PUT,
            ChallengeRequestKeys.joinChallengeURL(challengeId),
            ChallengeRequestKeys.joinChallengeRequestKey(challengeId),
            null,
            null,
            "",
            true
        )
    }

    /**
     * Removes every reference to this listener, so a listener added twice goes away in a single
     * call. References already cleared by the garbage collector are kept.
     */
    fun removeListener(listener: DriveKitChallengeListener) {
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            val listenerItem = iterator.next().get()
            if (listenerItem != null && listenerItem == listener) {
                iterator.remove()
            }
        }
    }

    /**
     * Clears only stored challenge data; listeners and any pending sync callback are kept.
     */
    fun reset() {
        DbChallengeAccess.delete()
        DriveKitLog.i("DriveKit Challenge", "Module has been reset")
    }

    class ChallengesSyncCallback(private val listener: ChallengesQueryListener) :
        ChallengesSyncResultListener {

        /**
         * Clearing the callback first lets the next getChallenges call start a new request.
         */
        override fun onSyncFinished(resultSynchronization: Boolean) {
            requestChallengeSynchronization.registerCallback(null)
            // Iterates over a copy, so a listener that adds or removes listeners while being
            // notified does not change the list being walked.
            for (listenerReference in listeners.toList()) {
                listenerReference.get()?.challengesUpdated()
            }

            // Even after a failed sync, the caller gets whatever challenges are stored.
            listener.onResponse(
                if (resultSynchronization) ChallengesSyncStatus.SUCCESS else ChallengesSyncStatus.FAILED_TO_SYNC_CHALLENGES_CACHE_ONLY,
                DbChallengeAccess.findAllChallenges()
            )
        }
    }
}
