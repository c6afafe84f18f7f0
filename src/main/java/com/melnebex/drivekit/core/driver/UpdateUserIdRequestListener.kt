/*
 * Turns the server's answer to a user-id update into local state and a status for
 * DriveKit.listener. Success stores the returned id. An error maps the HTTP code to a status and
 * drops the queued task unless that status is SAVED_FOR_REPOST.
 */
package com.melnebex.drivekit.core.driver

import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.DriveKitListener
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener

internal class UpdateUserIdRequestListener :
    RequestListener(UpdateUserIdResponse::class.java) {

    private val listener: DriveKitListener?
        get() = DriveKit.listener

    override fun onResponse(value: Any) {
        val updateUserIdResponse = value as UpdateUserIdResponse
        DriveKitLog.i("DriveKit Core", "userId successfully updated")
        DriveKitUserIdManager.updateLocalUserId(updateUserIdResponse.userId)
        // Reports the id from the response body.
        listener?.userIdUpdateStatus(UpdateUserIdStatus.UPDATED, updateUserIdResponse.userId)
    }

    override fun onErrorResponse(
        httpStatusCode: Int,
        errorType: RequestError,
        message: String
    ) {
        DriveKitLog.e(
            "DriveKit Core",
            "Update userId request failed with status code $httpStatusCode and message : $message"
        )

        // 401 and any unlisted code, such as 503, give SAVED_FOR_REPOST; 400 and 500 give
        // FAILED_TO_UPDATE; 409 gives ALREADY_USED.
        val userIdUpdateStatus = when (httpStatusCode) {
            401 -> {
                UpdateUserIdStatus.SAVED_FOR_REPOST
            }
            500 -> {
                UpdateUserIdStatus.FAILED_TO_UPDATE
            }
            409 -> {
                UpdateUserIdStatus.ALREADY_USED
            }
            400 -> {
                UpdateUserIdStatus.FAILED_TO_UPDATE
            }
            else -> {
                UpdateUserIdStatus.SAVED_FOR_REPOST
            }
        }

        if (userIdUpdateStatus != UpdateUserIdStatus.SAVED_FOR_REPOST) {
            NetworkingTaskManager.removeNetworkTask("drivekit-update-user-id")
        }

        listener?.userIdUpdateStatus(userIdUpdateStatus, null)
    }

    companion object
}
