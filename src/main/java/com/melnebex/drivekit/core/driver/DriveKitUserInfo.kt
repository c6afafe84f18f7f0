/*
 * Holds the user's first name, last name and pseudo in memory, backed by a JSON copy in
 * preferences under drivekit-user-info, and exchanges them with the server. Updates and syncs each
 * go through one pending-callback slot on their request listener. A request is queued only when
 * that slot was empty, and the callbacks clear the slot when the result arrives. A successful
 * update merges the sent fields into the local copy; a successful sync replaces it with the
 * server's values.
 */
package com.melnebex.drivekit.core.driver

import com.melnebex.drivekit.core.DriveKitCoreConstants
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.google.gson.Gson

object DriveKitUserInfo {

    internal val requestUpdateUserInfoListener: UpdateDriverInfosListener
    internal val requestGetUserInfoListener: GetUserInfoRequestListener
    /**
     * In-memory cache; while null, getLocalUserInfo() reloads it from preferences.
     */
    var userInfo: UserInfo? = null

    init {
        requestUpdateUserInfoListener =
            UpdateDriverInfosListener()
        NetworkingTaskManager.registerRequestListener(
            "drivekit-update-user-info",
            requestUpdateUserInfoListener
        )

        requestGetUserInfoListener =
            GetUserInfoRequestListener()
        NetworkingTaskManager.registerRequestListener(
            "drivekit-get-user-info",
            requestGetUserInfoListener
        )
    }

    fun reset() {
        // Clears only the memory copy; the stored JSON is kept, so the next getLocalUserInfo()
        // reads it back.
        userInfo = null
    }

    fun getLocalUserInfo(): UserInfo? {
        if (userInfo == null) {
            // Gson returns null for a null string, so when nothing is stored the cache stays null
            // and the next call tries again.
            userInfo = Gson().fromJson(
                DriveKitSharedPreferencesUtils.getString("drivekit-user-info"),
                UserInfo::class.java
            )
        }
        return userInfo
    }

    fun updateUserInfo(
        firstname: String? = null,
        lastname: String? = null,
        pseudo: String? = null,
        listener: UpdateUserInfoQueryListener
    ) {
        // Nothing to send, so success is reported at once without a request.
        if (firstname == null && lastname == null && pseudo == null) {
            listener.onResponse(true)
            return
        }

        // Avoid multiple call for userInfo update at the same time.
        if (requestUpdateUserInfoListener.registerCallback(
                LocalUserInfoUpdateCallback(firstname, lastname, pseudo, listener))) {
            NetworkingTaskManager.addRequest(
                Method.PUT,
                DriveKitCoreConstants.updateUserInfoUrl,
                "drivekit-update-user-info",
                null,
                null,
                UpdateUserInfoDataRequest(firstname, lastname, pseudo),
                true
            )
        }
    }

    internal fun updateLocalUserInfo(firstname: String?, lastname: String?, pseudo: String?) {
        val currentUserInfo = getLocalUserInfo()

        userInfo = if (currentUserInfo == null) {
            UserInfo(firstname, lastname, pseudo)
        } else {
            UserInfo(
                firstname ?: currentUserInfo.firstname,
                lastname ?: currentUserInfo.lastname,
                pseudo ?: currentUserInfo.pseudo
            )
        }
        saveUserInfo()
    }

    fun getUserInfo(
        listener: GetUserInfoQueryListener,
        synchronizationType: SynchronizationType = SynchronizationType.DEFAULT
    ) {
        when (synchronizationType) {
            // Answered from the local copy with no request.
            SynchronizationType.CACHE -> listener.onResponse(
                UserInfoGetStatus.CACHE_DATA_ONLY,
                getLocalUserInfo()
            )
            SynchronizationType.DEFAULT -> synchronizeUserInfo(listener)
        }
    }

    private fun synchronizeUserInfo(listener: GetUserInfoQueryListener) {
        if (requestGetUserInfoListener.registerCallback(SyncUserInfoCallback(listener))) {
            NetworkingTaskManager.addRequest(
                Method.GET,
                DriveKitCoreConstants.getUserInfoUrl,
                "drivekit-get-user-info",
                null,
                null,
                null,
                true
            )
        }
    }

    internal fun saveUserInfo() {
        val currentUserInfo =
            Gson().toJson(userInfo)
        DriveKitSharedPreferencesUtils.setString(
            "drivekit-user-info",
            currentUserInfo
        )
    }
}
