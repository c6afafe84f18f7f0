/*
 * Handles the response to the get-user-info request. On success it stores the server's names in
 * DriveKitUserInfo, in memory and in preferences, before calling the pending callback. On error it
 * logs and reports a failed sync with no info.
 */
package com.melnebex.drivekit.core.driver

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener

internal class GetUserInfoRequestListener :
    RequestListener(GetUserInfoResponse::class.java) {

    private var callback: GetUserInfoCallback? = null

    /**
     * Register callback that will be called when server responds to getUserInfoRequest.
     * @return true if the callback has been registered correctly, false if there is already a callback registered.
     */
    fun registerCallback(callback: GetUserInfoCallback?): Boolean {
        // The slot is overwritten even when it was taken, so passing null clears it and a later
        // caller's callback replaces the earlier one.
        val isCallbackSet = this.callback != null
        this.callback = callback
        return !isCallbackSet
    }

    private fun toUserInfo(getUserInfoResponse: GetUserInfoResponse): UserInfo {
        return UserInfo(getUserInfoResponse.firstname, getUserInfoResponse.lastname, getUserInfoResponse.pseudo)
    }

    override fun onResponse(value: Any) {
        val getUserInfoResponse = value as GetUserInfoResponse

        DriveKitUserInfo.userInfo = toUserInfo(getUserInfoResponse)
        DriveKitUserInfo.saveUserInfo()

        // Builds a second UserInfo for the callback, separate from the stored one.
        callback?.onResult(UserInfoGetStatus.SUCCESS, toUserInfo(getUserInfoResponse))
    }

    override fun onErrorResponse(
        httpStatusCode: Int,
        errorType: RequestError,
        message: String
    ) {
        DriveKitLog.e(
            "DriveKit Core",
            "Failed to retrieve user info : $httpStatusCode, errorType : $errorType " +
                    "and message : $message"
        )
        callback?.onResult(UserInfoGetStatus.FAILED_TO_SYNC_USER_INFO_CACHE_ONLY, null)
    }
}
