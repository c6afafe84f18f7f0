/*
 * Reports the result of an update-user-information request to a single stored callback: any
 * response gives true, and any error is logged with its status code and message and gives false.
 */
package com.melnebex.drivekit.core.driver

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.google.gson.reflect.TypeToken

class UpdateDriverInfosListener :
    RequestListener(object : TypeToken<UpdateDriverInfosResponse>() {}.type) {

    private var callback: UpdateUserInfoCallback? = null

    fun registerCallback(callback: UpdateUserInfoCallback?): Boolean {
        // This is true only if no callback was held before; the new callback, even null, replaces
        // the old one either way.
        val result = this.callback == null
        this.callback = callback
        return result
    }

    override fun onErrorResponse(
        httpStatusCode: Int,
        errorType: RequestError,
        message: String
    ) {
        DriveKitLog.e(
            "DriveKit Core",
            "Update user information request failed with status code $httpStatusCode and message : $message"
        )
        this.callback?.onResult(false)
    }

    override fun onResponse(response: Any?) {
        this.callback?.onResult(true)
    }

}
