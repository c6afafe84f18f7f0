/*
 * Turns the reply to a join-challenge request into a JoinChallengeSyncStatus for the caller's
 * listener. Errors are logged with the challenge id and the status code.
 */
package com.melnebex.drivekit.challenge

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.google.gson.reflect.TypeToken

class JoinChallengeRequestListener(
    private val listener: JoinChallengeResultListener, private val challengeId: String
) : RequestListener(object : TypeToken<JoinChallengeResponse>() {}.type) {

    override fun onErrorResponse(
        httpStatusCode: Int,
        errorType: RequestError,
        message: String
    ) {
        DriveKitLog.e(
            "DriveKit Challenge",
            "Failed to join Challenge :$challengeId with status code : $httpStatusCode, " +
                    "errorType : $errorType and message : $message"
        )
        // Only 404 and 409 get their own status; any other code, such as 500, gives
        // FAILED_TO_JOIN.
        val resultStatus = when (httpStatusCode) {
            404 -> JoinChallengeSyncStatus.CHALLENGE_NOT_FOUND
            409 -> JoinChallengeSyncStatus.ALREADY_JOINED
            else -> JoinChallengeSyncStatus.FAILED_TO_JOIN
        }
        listener.onJoinChallengeResult(resultStatus)
    }

    override fun onResponse(response: Any) {
        val joinChallengeResponse = response as JoinChallengeResponse
        // The server's message is only logged; the caller always gets JOIN_SUCCESS.
        DriveKitLog.i("DriveKit Challenge", "${joinChallengeResponse.message} : $challengeId")
        listener.onJoinChallengeResult(JoinChallengeSyncStatus.JOIN_SUCCESS)
    }

}
