/*
 * Callback interfaces and status enums for challenges: one reports list changes, one reports a
 * sync's boolean result, and the query listeners receive a status with the cached challenges, a
 * detail with its trips, or a join result.
 */
package com.melnebex.drivekit.challenge

import com.melnebex.drivekit.databaseutils.entity.Challenge
import com.melnebex.drivekit.databaseutils.entity.ChallengeDetail
import com.melnebex.drivekit.databaseutils.entity.Trip

interface DriveKitChallengeListener {
    fun challengesUpdated()
}

interface ChallengesSyncResultListener {
    fun onSyncFinished(resultSynchronization: Boolean)
}

interface ChallengesQueryListener {
    fun onResponse(challengesSyncStatus: ChallengesSyncStatus, challenges: List<Challenge>)
}

interface ChallengeDetailQueryListener {
    /**
     * challengeDetail is null when nothing is stored for the id, and trips is then empty, as
     * ChallengeDetailCallback builds them.
     */
    fun onResponse(challengeDetailSyncStatus: ChallengeDetailSyncStatus, challengeDetail: ChallengeDetail?, trips: List<Trip>)
}

interface JoinChallengeQueryListener {
    fun onResponse(joinChallengeSyncStatus: JoinChallengeSyncStatus)
}

interface JoinChallengeResultListener {
    fun onJoinChallengeResult(joinChallengeSyncStatus: JoinChallengeSyncStatus)
}

enum class ChallengesSyncStatus { CACHE_DATA_ONLY, SUCCESS, FAILED_TO_SYNC_CHALLENGES_CACHE_ONLY }

enum class ChallengeDetailSyncStatus {
    CACHE_DATA_ONLY, SUCCESS, FAILED_TO_SYNC_CHALLENGE_DETAIL_CACHE_ONLY, SYNC_ALREADY_IN_PROGRESS, CHALLENGE_NOT_FOUND
}

/**
 * JoinChallengeCallback forwards one of these values after freeing the join request key.
 */
enum class JoinChallengeSyncStatus { JOIN_SUCCESS, CHALLENGE_NOT_FOUND, ALREADY_JOINED, FAILED_TO_JOIN }
