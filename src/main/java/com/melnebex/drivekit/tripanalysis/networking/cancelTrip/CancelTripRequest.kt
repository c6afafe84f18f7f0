/*
 * Holds a cancel reason as the request body, a two-value outcome, and a listener that turns the
 * server's answer into that outcome for a callback.
 */
package com.melnebex.drivekit.tripanalysis.networking.cancelTrip

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import java.io.Serializable

data class CancelTripRequest(val reason: String) : Serializable

enum class CancelTripStatus { SUCCESS, FAILED }

interface CancelTripStatusCallback {
    fun onCancelStatus(status: CancelTripStatus)
}

/** Answer to the cancel-trip PUT: the body is not read, only success or failure is handed on. */
class CancelTripRequestListener(private val callback: CancelTripStatusCallback) : RequestListener(Any::class.java) {
    /**
     * Any response counts as success, including a null body.
     */
    override fun onResponse(response: Any?) = callback.onCancelStatus(CancelTripStatus.SUCCESS)

    /**
     * Every error type maps to FAILED. The status code and message only reach the log.
     */
    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e("DriveKit Trip Analysis", "Cancel trip failed ($httpStatusCode): $message")
        callback.onCancelStatus(CancelTripStatus.FAILED)
    }
}
