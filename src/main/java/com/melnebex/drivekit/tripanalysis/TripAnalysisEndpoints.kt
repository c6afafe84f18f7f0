package com.melnebex.drivekit.tripanalysis

import com.melnebex.drivekit.core.DriveKit

/** Trip analysis URLs on the DriveKit base URL, read at each call so the sandbox setting applies. */
object TripAnalysisEndpoints {
    private fun base() = DriveKit.config.baseUrl + "/v2/drivekit/tripanalysis"

    fun getPostTripUrl() = base() + "/trip"
    fun getSharePositionUrl() = base() + "/position"
    fun getCrashDetectionUrl() = base() + "/crash"
    fun getCrashFeedbackUrl() = base() + "/crash/feedback"
    fun getWorkingHoursEndpoint() = base() + "/working-hours"
    fun cancelTripUrl(localTripId: String) = base() + "/trip/$localTripId/cancel"
    fun cancelTripRequestId(localTripId: String) = "drivekit-cancel-trip-$localTripId"
}
