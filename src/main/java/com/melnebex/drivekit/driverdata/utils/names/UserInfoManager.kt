/*
 * Reads the first and last name from the locally stored user info and sends name changes through
 * DriveKitUserInfo. @JvmStatic lets Java call these as static methods.
 */
package com.melnebex.drivekit.driverdata.utils.names

import com.melnebex.drivekit.core.driver.DriveKitUserInfo
import com.melnebex.drivekit.core.driver.UpdateUserInfoQueryListener

object UserInfoManager {
    @JvmStatic
    fun getFirstname(): String? = DriveKitUserInfo.getLocalUserInfo()?.firstname

    @JvmStatic
    fun getLastname(): String? = DriveKitUserInfo.getLocalUserInfo()?.lastname

    @JvmStatic
    fun synchronize(firstname: String?, lastname: String?, pseudo: String?) {
        DriveKitUserInfo.updateUserInfo(firstname, lastname, pseudo, object : UpdateUserInfoQueryListener {
            // The update status is dropped, so synchronize cannot tell its caller whether the
            // update succeeded.
            override fun onResponse(status: Boolean) {}
        })
    }
}
