/*
 * Holds the request for cancelling a locally identified trip, built from the reason's string form,
 * plus a callback that unregisters the listener keyed by that trip id once any cancel status
 * arrives.
 */
package com.melnebex.drivekit.tripanalysis.networking.cancelTrip

import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.tripanalysis.TripAnalysisEndpoints
import com.melnebex.drivekit.tripanalysis.service.recorder.CancelTrip

internal class CancelTripPayload(
    val localTripId: String,
    private val reason: CancelTrip
) {

    val request = CancelTripRequest(reason.toString())


    class CancelTripCallback(private val payload: CancelTripPayload) : CancelTripStatusCallback {
        override fun onCancelStatus(status: CancelTripStatus) {
            // Runs for every status, so the listener is dropped whether or not cancellation
            // succeeded.
            NetworkingTaskManager.unregisterRequestListener(
                TripAnalysisEndpoints.cancelTripRequestId(payload.localTripId)
            )
        }
    }
}
