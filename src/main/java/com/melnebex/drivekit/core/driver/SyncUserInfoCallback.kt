/*
 * Completes a user-info sync: clears the pending slot, then reports SUCCESS whenever info is
 * present, whatever status arrived.
 */
package com.melnebex.drivekit.core.driver

internal class SyncUserInfoCallback(private val listener: GetUserInfoQueryListener) :
    GetUserInfoCallback {

    override fun onResult(status: UserInfoGetStatus, info: UserInfo?) {
        DriveKitUserInfo.requestGetUserInfoListener.registerCallback(null)
        listener.onResponse(
            if (info != null) {
                UserInfoGetStatus.SUCCESS
            } else {
                UserInfoGetStatus.FAILED_TO_SYNC_USER_INFO_CACHE_ONLY
            },
            DriveKitUserInfo.getLocalUserInfo())
    }

}
