/*
 * Builds challenge URLs under the base URL, which is read again on every call, along with
 * per-challenge request keys. For id abc the detail key is drive-kit-challenge-detail-abc and the
 * join URL ends with /challenge/abc/register.
 */
package com.melnebex.drivekit.challenge

import com.melnebex.drivekit.core.DriveKit

object ChallengeRequestKeys {
    private fun base() = DriveKit.config.baseUrl + "/v2/drivekit/challenge"

    fun challengeSyncURL() = base()

    fun challengeDetailURL(challengeId: String) = base() + "/" + challengeId

    fun joinChallengeURL(challengeId: String) = base() + "/" + challengeId + "/register"

    fun challengeDetailRequestKey(challengeId: String) = "drive-kit-challenge-detail-$challengeId"

    fun joinChallengeRequestKey(challengeId: String) = "drive-kit-join-challenge-$challengeId"
}
