/*
 * Completes a user-info update: clears the pending slot so later updates can send again, saves the
 * sent fields locally only on success, then tells the caller.
 */
package com.melnebex.drivekit.core.driver

internal class LocalUserInfoUpdateCallback(
    private val firstname: String?,
    private val lastname: String?,
    private val pseudo: String?,
    private val listener: UpdateUserInfoQueryListener
) : UpdateUserInfoCallback {

    override fun onResult(success: Boolean) {
        DriveKitUserInfo.requestUpdateUserInfoListener.registerCallback(null)

        if (success) {
            DriveKitUserInfo.updateLocalUserInfo(firstname, lastname, pseudo)
        }
        listener.onResponse(success)
    }
}
