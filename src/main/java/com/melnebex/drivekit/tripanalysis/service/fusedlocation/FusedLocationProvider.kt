/*
 * Fetches the device's last known location through Google's fused location client and passes it to
 * a caller-supplied listener. The client is built once per provider from DriveKit's application
 * context and reused. A request only proceeds when both fine and coarse location permissions are
 * granted, and otherwise nothing is delivered.
 */
package com.melnebex.drivekit.tripanalysis.service.fusedlocation

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import com.melnebex.drivekit.core.DriveKit
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

/**
 * Constructing an instance throws NullPointerException while DriveKit.applicationContext is null.
 */
class FusedLocationProvider {

    // Provide the implementation of a last location provider (Google Fused Location Provider)
    private var fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(
        DriveKit.applicationContext!!
    )

    /**
     * The lint warning is suppressed because the permission check below guards the lastLocation
     * call.
     */
    @SuppressLint("MissingPermission")
    fun requestLastKnownLocation(listener: LastKnownLocationListener) {
        if (ActivityCompat.checkSelfPermission(
                DriveKit.applicationContext!!,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                DriveKit.applicationContext!!,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Only success is handled, so on failure the listener is never called. The delivered
            // location may be null when no fix is cached.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                deliverLastKnownLocation(listener, location)
            }
        }
    }

    private fun deliverLastKnownLocation(listener: LastKnownLocationListener, location: Location?) {
        listener.onLastKnownLocationRetrieved(location)
    }

    interface LastKnownLocationListener {
        fun onLastKnownLocationRetrieved(location: Location?)
    }
}
