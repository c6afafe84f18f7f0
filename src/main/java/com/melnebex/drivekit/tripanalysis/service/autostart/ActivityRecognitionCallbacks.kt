/*
 * Glue between Google Play services activity recognition and trip recording. On each client
 * connection it asks AutoStartManager to request or remove activity updates. Each update broadcast
 * goes through Receiver into onActivityResult. An in-vehicle reading can trigger a potential start
 * check, a GPS recording start, or both, each gated by its own flag, and AutoStartManager.connect
 * reads the same flags.
 */
package com.melnebex.drivekit.tripanalysis.service.autostart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

object ActivityRecognitionCallbacks : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Read by AutoStartManager.connect to decide whether updates are wanted, so connect must run
     * again after a change.
     */
    var autoStartEnabled = false
    var potentialTripStartEnabled = false

    override fun onConnected(connectionHint: Bundle?) {
        // Applies the update request on each connection, using the flags in force at that moment.
        AutoStartManager.connect()
    }

    override fun onConnectionSuspended(cause: Int) {}

    override fun onConnectionFailed(result: ConnectionResult) {
        // Only logged, with no retry here.
        DriveKitLog.e("DriveKit Trip Analysis", "Activity recognition connection failed: ${result.errorCode}")
    }

    /** Being in a vehicle is a potential trip start, and with auto start on, starts a GPS trip. */
    fun onActivityResult(result: ActivityRecognitionResult) {
        // Only the single most probable activity counts. IN_VEHICLE ranked lower is ignored.
        if (result.mostProbableActivity.type != DetectedActivity.IN_VEHICLE) return
        DriveKitLog.i("DriveKit Trip Analysis", "In vehicle activity detected")
        // The two flags are independent, so one result can trigger both actions.
        if (potentialTripStartEnabled) {
            RecorderStateManager.checkPotentialTripStart(StartMode.GPS)
        }
        if (autoStartEnabled) {
            RecorderStateManager.sdkState.startRecording(StartMode.GPS)
        }
    }

    /** The target of the activity updates' PendingIntent. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // extractResult returns null for an intent that carries no result, and such intents
            // are dropped.
            ActivityRecognitionResult.extractResult(intent)?.let { onActivityResult(it) }
        }
    }
}
