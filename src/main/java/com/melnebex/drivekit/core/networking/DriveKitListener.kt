package com.melnebex.drivekit.core.networking

import com.melnebex.drivekit.core.driver.UpdateUserIdStatus

/**
 * Interface to listen specific DriveKit events.
 */
interface DriveKitListener {

    /**
     * Called when an authentication error occurs
     * @param errorType [RequestError]
     */
    fun onAuthenticationError(errorType: RequestError)

    /**
     * Called when DriveKit is connected
     */
    fun onConnected()

    /**
     * Called when DriveKit is disconnected
     */
    fun onDisconnected()

    /**
     * Called when DriveKit user id update succeeded or failed
     * @param status : update status
     * @param userId : user id
     */
    fun userIdUpdateStatus(status: UpdateUserIdStatus, userId: String?)

}
