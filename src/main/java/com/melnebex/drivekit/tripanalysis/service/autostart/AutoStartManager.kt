/*
 * Manages the two Play services hooks behind auto start. One is the activity recognition updates,
 * requested or removed according to the ActivityRecognitionCallbacks flags. The other is a single
 * exit geofence around a given point, whose coordinates are also kept in shared preferences. Both
 * hooks use broadcast PendingIntents built the same way, so a later removal with a freshly built
 * intent matches the earlier registration. Every entry point returns quietly when DriveKit has no
 * application context.
 */
package com.melnebex.drivekit.tripanalysis.service.autostart

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.tripanalysis.receiver.GeofenceReceiver
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

/** Activity updates reach [ActivityRecognitionCallbacks.Receiver]; an exit from the geozone left at a trip's end reaches [GeofenceReceiver]. */
object AutoStartManager {

    private const val TAG = "DriveKit Trip Analysis"
    /**
     * Requested interval between activity updates: 30,000 ms, which is 30 s.
     */
    private const val ACTIVITY_INTERVAL_MS = 30_000L
    /**
     * The geozone is a circle of 200 m radius around the given point.
     */
    private const val GEOZONE_RADIUS_M = 200f

    private fun broadcast(context: Context, receiver: Class<*>): PendingIntent {
        // From API 31 a PendingIntent must declare its mutability. FLAG_MUTABLE lets Play services
        // add its result extras to the intent, and before API 31 this adds no flag.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Request code 0 and an explicit component intent mean equal calls return the same
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and this matching is what lets
        // the remove calls find the earlier registration.
        return PendingIntent.getBroadcast(context, 0, Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT or mutable)
    }

    /** Requests activity updates while auto start or potential trip start is on, removes them otherwise. */
    fun connect() {
        val context = DriveKit.applicationContext ?: return
        val client = ActivityRecognition.getClient(context)
        val intent = broadcast(context, ActivityRecognitionCallbacks.Receiver::class.java)
        // Updates are wanted when either flag is on. With both off, earlier updates are removed.
        if (ActivityRecognitionCallbacks.autoStartEnabled || ActivityRecognitionCallbacks.potentialTripStartEnabled) {
            // A failure is only logged, and the flags stay as they are.
            client.requestActivityUpdates(ACTIVITY_INTERVAL_MS, intent)
                .addOnFailureListener { DriveKitLog.e(TAG, "Activity recognition failed: ${it.message}") }
        } else {
            client.removeActivityUpdates(intent)
        }
    }

    fun disconnect() {
        val context = DriveKit.applicationContext ?: return
        // Each hook has its own receiver class, so the two PendingIntents differ and are removed
        // separately.
        ActivityRecognition.getClient(context).removeActivityUpdates(broadcast(context, ActivityRecognitionCallbacks.Receiver::class.java))
        LocationServices.getGeofencingClient(context).removeGeofences(broadcast(context, GeofenceReceiver::class.java))
        // With the stored point cleared, nothing remains to be set again after a reboot.
        DriveKitSharedPreferencesUtils.remove("drivekit-geozone-latitude")
        DriveKitSharedPreferencesUtils.remove("drivekit-geozone-longitude")
    }

    /** Stored so that RebootReceiver sets it again after a reboot, which clears geofences. */
    fun setGeozone(longitude: Double, latitude: Double) {
        val context = DriveKit.applicationContext ?: return
        // Stored through toString, which parses back to the same double.
        DriveKitSharedPreferencesUtils.setString("drivekit-geozone-latitude", latitude.toString())
        DriveKitSharedPreferencesUtils.setString("drivekit-geozone-longitude", longitude.toString())
        val geofence = Geofence.Builder()
            .setRequestId("drivekit-geozone")
            .setCircularRegion(latitude, longitude, GEOZONE_RADIUS_M)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()
        val request = GeofencingRequest.Builder().addGeofence(geofence).build()
        // A failure, such as missing location permission, is only logged, and the coordinates
        // already stored remain.
        LocationServices.getGeofencingClient(context).addGeofences(request, broadcast(context, GeofenceReceiver::class.java))
            .addOnFailureListener { DriveKitLog.e(TAG, "Geozone not set: ${it.message}") }
    }
}
