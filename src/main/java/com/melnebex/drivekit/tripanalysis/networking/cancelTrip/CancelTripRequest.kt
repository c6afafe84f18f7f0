package com.melnebex.drivekit.tripanalysis.networking.cancelTrip

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import java.io.Serializable

data class CancelTripRequest(val reason: String) : Serializable

enum class CancelTripStatus { SUCCESS, FAILED }

interface CancelTripRequestSource {
    fun onCancelStatus(status: CancelTripStatus)
}

/** Answer to the cancel-trip PUT: the body is not read, only success or failure is handed on. */
class CancelTripRequestListener(private val source: CancelTripRequestSource) : RequestListener(Any::class.java) {
    override fun onResponse(response: Any?) = source.onCancelStatus(CancelTripStatus.SUCCESS)

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e("DriveKit Trip Analysis", "Cancel trip failed ($httpStatusCode): $message")
        source.onCancelStatus(CancelTripStatus.FAILED)
    }
}
