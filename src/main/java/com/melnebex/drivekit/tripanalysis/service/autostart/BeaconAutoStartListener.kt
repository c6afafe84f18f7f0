/*
 * Connects beacon scanning to trip recording. The scanner gets the configured beacons and
 * low-power mode. Each sighting reported while the recorder is INACTIVE notifies the trip
 * listener, then asks the state manager to check a potential start. If auto-start is on, it then
 * starts recording in BEACON mode.
 */
package com.melnebex.drivekit.tripanalysis.service.autostart

import com.melnebex.beaconutils.BeaconData
import com.melnebex.beaconutils.BeaconInfo
import com.melnebex.beaconutils.BeaconListener
import com.melnebex.beaconutils.BeaconScannerMode
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import com.melnebex.drivekit.tripanalysis.service.recorder.State

/** Registered with the scanner while beacons are configured: a configured beacon seen while no trip runs starts one. */
object BeaconAutoStartListener : BeaconListener {

    override fun beaconList(): List<BeaconData> = TripAnalysisConfig.allBeacons

    override fun scanMode(): BeaconScannerMode = BeaconScannerMode.LOW_POWER

    override fun beaconFound(beacon: BeaconInfo) {
        // Sightings in any other state, including STARTING and STOPPING, are ignored, so a trip
        // already under way is never restarted.
        if (RecorderStateManager.sdkState.state != State.INACTIVE) return
        DriveKitLog.i("DriveKit Trip Analysis", "Beacon detected: $beacon")
        TripAnalysisConfig.tripListener?.beaconDetected()
        RecorderStateManager.checkPotentialTripStart(StartMode.BEACON)
        // checkPotentialTripStart runs even with auto-start off; only the recording start depends
        // on this flag.
        if (TripAnalysisConfig.autoStartActivate) {
            RecorderStateManager.sdkState.startRecording(StartMode.BEACON)
        }
    }
}
