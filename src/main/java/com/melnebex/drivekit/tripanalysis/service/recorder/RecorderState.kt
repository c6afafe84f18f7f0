/*
 * Holds one trip's beacon validation flags and is replaced by a new instance at each trip start.
 * confirmBeacon stores the beacon here and on the current trip, then notifies the trip listener.
 */
package com.melnebex.drivekit.tripanalysis.service.recorder

import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.entity.Beacon

/** Beacon validation state of the trip being recorded. */
class RecorderState {
    var beacon: Beacon? = null
    var stoppingBeacon: Beacon? = null
    var beaconValidated = false
    var beaconScanRunning = false
    var beaconScanCount = 0
    val beaconDetected: Boolean get() = beacon != null

    fun confirmBeacon(beacon: Beacon) {
        this.beacon = beacon
        beaconValidated = true
        RecorderStateManager.currentTrip.beacon = beacon
        TripAnalysisConfig.tripListener?.beaconDetected()
    }
}
