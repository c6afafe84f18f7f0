/*
 * Reacts to geofence broadcasts from Google Play services, but only when both SDK modules are
 * configured and either auto start or potential-trip monitoring is on. Event errors are logged. An
 * exit transition reports a potential trip start in GEOZONE mode and, only when auto start is
 * enabled, also starts recording. Any other transition is logged as invalid.
 */
package com.melnebex.drivekit.tripanalysis.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

class GeofenceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (DriveKit.isConfigured() && DriveKitTripAnalysis.isConfigured() &&
            (TripAnalysisConfig.autoStartActivate || TripAnalysisConfig.monitorPotentialTripStart)
        ) {
            // Returns early on a null intent or when fromIntent yields no event.
            val geofenceEvent = GeofencingEvent.fromIntent(intent ?: return) ?: return

            if (geofenceEvent.hasError()) {
                val errorMessage = GeofenceStatusCodes.getStatusCodeString(geofenceEvent.errorCode)
                DriveKitLog.e("DriveKit Trip Analysis", "Geofencing event has error : $errorMessage")
            } else {
                // Test that the reported transition was of interest.
                if (geofenceEvent.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    DriveKitLog.i("DriveKit Trip Analysis", "Geofence transition exit received")
                    // This check runs even with auto start off, which is how
                    // monitorPotentialTripStart alone still has an effect.
                    RecorderStateManager.checkPotentialTripStart(StartMode.GEOZONE)
                    if (TripAnalysisConfig.autoStartActivate) {
                        RecorderStateManager.sdkState.startRecording(StartMode.GEOZONE)
                    }
                } else {
                    DriveKitLog.e("DriveKit Trip Analysis", "Invalid transition type")
                }
            }
        }
    }
}
