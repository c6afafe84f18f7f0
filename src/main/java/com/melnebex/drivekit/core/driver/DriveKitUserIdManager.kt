/*
 * Changes the user id on the server and mirrors the accepted id locally. The object's first use
 * registers the response listener under the key drivekit-update-user-id and a local broadcast
 * receiver. That first use needs DriveKit.applicationContext to be set, or the !! throws.
 * updateUserId() checks its input in order, reports the first failure to DriveKit.listener and
 * stops. When all checks pass, it refreshes the token and queues a PUT.
 * UpdateUserIdRequestListener handles the response and calls updateLocalUserId().
 */
package com.melnebex.drivekit.core.driver

import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitCoreConstants
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.core.networking.UserRegistrationListener
import com.melnebex.drivekit.core.receiver.UpdateUserIdReceiver

internal object DriveKitUserIdManager {

    private val updateUserIdRequestListener: UpdateUserIdRequestListener

    init {
        updateUserIdRequestListener =
            UpdateUserIdRequestListener()
        NetworkingTaskManager.registerRequestListener("drivekit-update-user-id",
            updateUserIdRequestListener)

        LocalBroadcastManager.getInstance(DriveKit.applicationContext!!).registerReceiver(
            UpdateUserIdReceiver(),
            IntentFilter("com.melnebex.sdk.NEW_USER_ID_RECEIVED")
        )
    }

    fun updateUserId(userId: String) {
        // Checked first, so a blank id gives INVALID_USER_ID even when DriveKit is not configured.
        if (userId.isBlank()) {
            DriveKit.listener?.userIdUpdateStatus(UpdateUserIdStatus.INVALID_USER_ID, userId)
            DriveKitLog.e(
                "DriveKit Core",
                "Cannot update userId : it is blank"
            )
            return
        }

        if (!DriveKit.isConfigured()) {
            DriveKit.listener?.userIdUpdateStatus(UpdateUserIdStatus.FAILED_TO_UPDATE, userId)
            DriveKitLog.e(
                "DriveKit Core",
                "Ensure to have DriveKit configured before updating userId"
            )
            return
        }

        if (userId == DriveKit.config.userId) {
            DriveKit.listener?.userIdUpdateStatus(UpdateUserIdStatus.FAILED_TO_UPDATE, userId)
            DriveKitLog.e(
                "DriveKit Core",
                "Already logged in with the same userId"
            )
            return
        }

        UserRegistrationListener.refreshToken()

        UpdateUserIdRequestListener
        NetworkingTaskManager.addRequest(
            Method.PUT,
            DriveKitCoreConstants.updateUserIdUrl,
            "drivekit-update-user-id",
            null,
            null,
            UpdateUserIdDataRequest(userId),
            true
        )
    }

    fun updateLocalUserId(userId: String) {
        // Only a non-blank id that differs from the current one is written; repeating the current
        // id leaves storage and config untouched and logs nothing.
        if (userId.isNotBlank() && userId != DriveKit.config.userId) {
            DriveKitLog.i("DriveKit Core", "userId have been locally updated")
            DriveKitSharedPreferencesUtils.setString("drivekit-user-id", userId)
            DriveKit.config.userId = userId
        }
    }
}
