/*
 * Ends a join request: it unregisters the join key for this challenge, so a later join can be
 * sent, then forwards the status to the caller's listener.
 */
package com.melnebex.drivekit.challenge

import com.melnebex.drivekit.core.networking.NetworkingTaskManager

class JoinChallengeCallback(
    private val challengeId: String,
    private val listener: JoinChallengeQueryListener
) : JoinChallengeResultListener {

    override fun onJoinChallengeResult(joinChallengeSyncStatus: JoinChallengeSyncStatus) {
        NetworkingTaskManager.unregisterRequestListener(ChallengeRequestKeys.joinChallengeRequestKey(challengeId))
        listener.onResponse(joinChallengeSyncStatus)
    }
}
