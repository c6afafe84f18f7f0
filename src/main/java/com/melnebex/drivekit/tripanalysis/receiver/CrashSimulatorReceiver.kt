/*
 * Lets a broadcast inject simulated crash movements into crash detection. onReceive reads a
 * Movements extra and a Long date extra, then waits 20 seconds before calling simulateCrash.
 * simulateCrash snapshots the live CrashDetectionManager session, builds parameters and GPS from
 * it, tags the payload as simulated and sends it. Nothing is sent if either SDK module is
 * unconfigured, if an extra is missing or of the wrong type, or if no session exists when the
 * delay ends.
 */
package com.melnebex.drivekit.tripanalysis.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.Serializable

import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.entity.CrashDetectionData
import com.melnebex.drivekit.tripanalysis.entity.Movements
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashDetectionInputs
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashDetectionManager

class CrashSimulatorReceiver : BroadcastReceiver() {

    companion object {
        /**
         * On API 33 and above this uses the typed getter; below, it returns null unless the raw
         * extra is an instance of type, so a wrong type acts like a missing extra.
         */
        private fun <T : Serializable> readSerializableExtra(intent: Intent, name: String, type: Class<T>): T? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(name, type)
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra(name)?.takeIf { type.isInstance(it) }?.let { type.cast(it) }
            }

        private fun simulateCrash(crashDate: Long, crashData: Movements) {
            val session = CrashDetectionManager.session
            if (session != null) {
                // toList copies each session list, so the inputs hold a snapshot taken when the
                // delay ends.
                val inputs = CrashDetectionInputs(
                    lowRateTimestamps = session.lowRateTimestamps.toList(),
                    tripPoints = session.tripPoints.toList(),
                    elevationSamples = session.elevationSamples.toList(),
                    callStates = session.callStates.toList(),
                    altitudeSamples = session.altitudeSamples.toList(),
                )
                val simulatorTags = hashMapOf("crashSimulator" to "true")
                // Trip metadata is merged after the flag, so a metadata key named crashSimulator
                // would overwrite it.
                DriveKitTripAnalysis.getTripMetaData()?.let {
                    simulatorTags.putAll(it)
                }
                val data = CrashDetectionData(
                    parameters = CrashDetectionManager.buildParameters(crashDate),
                    gps = CrashDetectionManager.buildGps(crashDate, inputs),
                    movements = crashData,
                    tripMetaData = simulatorTags,
                )
                CrashDetectionManager.sendCrashData(data)
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (DriveKit.isConfigured() && DriveKitTripAnalysis.isConfigured()) {
            intent?.apply {
                val crashData = readSerializableExtra(this, "crash_data", Movements::class.java) ?: return
                // javaObjectType gives the boxed Long class; the serialized extra is boxed, so the
                // primitive class would never match.
                val crashDate = readSerializableExtra(this, "crash_date", Long::class.javaObjectType) ?: return
                // With no looper on the calling thread, nothing is scheduled.
                Looper.myLooper()?.let { looper ->
                    Handler(looper).postDelayed({
                        simulateCrash(crashDate, crashData)
                    }, 20000L)
                }
            }
        }
    }
}
