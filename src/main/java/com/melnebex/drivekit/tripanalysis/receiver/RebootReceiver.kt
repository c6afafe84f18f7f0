/*
 * On boot, reposts a trip left in shared preferences under drivekit-temporary-trip and restores
 * the auto-start geozone from stored coordinates. The receiver passes itself to TripPostManager as
 * the success, error and configuration-error listener, and keeps the trip in pendingTrip so those
 * callbacks can reach it. On success the stored trip is removed and reported as analysed; on error
 * it is removed and handed to saveTripForRepost.
 */
package com.melnebex.drivekit.tripanalysis.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.android.volley.Response
import com.android.volley.VolleyError
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.tripanalysis.entity.PostGeneric
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse
import com.melnebex.drivekit.tripanalysis.networking.TripPostManager
import com.melnebex.drivekit.tripanalysis.service.autostart.AutoStartManager
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.State

class RebootReceiver : BroadcastReceiver(),
    Response.ErrorListener,
    Response.Listener<PostGenericResponse>,
    TripPostManager.ConfigurationErrorListener {

    /**
     * Set in onReceive before postTrip, so onResponse and onErrorResponse refer to the trip being
     * posted.
     */
    private var pendingTrip: PostGeneric? = null

    override fun onConfigurationError() {
        DriveKitLog.e(
            "DriveKit Trip Analysis",
            "DriveKit is not properly configured to repost trip when phone reboot: the account object is null"
        )
    }

    override fun onErrorResponse(error: VolleyError) {
        error.localizedMessage?.let {
            DriveKitLog.e("DriveKit Trip Analysis", "Failed to repost trip when phone reboot: $it")
        }
        // Both outcomes clear the temporary key, so the next boot does not post the same trip
        // again; a failure moves it to the repost store.
        DriveKitSharedPreferencesUtils.remove("drivekit-temporary-trip")
        TripPostManager.saveTripForRepost(pendingTrip!!)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (action != null && action == Intent.ACTION_BOOT_COMPLETED) {
            if (DriveKit.isConfigured()) {
                if (DriveKitSharedPreferencesUtils.contains("drivekit-temporary-trip")) {
                    // Reposting is skipped unless the recorder state is INACTIVE.
                    if (RecorderStateManager.sdkState.state == State.INACTIVE) {
                        DriveKitSharedPreferencesUtils.getSerializable(
                            "drivekit-temporary-trip",
                            PostGeneric::class.java
                        )?.let { pendingTrip ->
                            this.pendingTrip = pendingTrip
                            TripPostManager.postTrip(pendingTrip, this, this, this)
                        }
                    }
                }
                if (DriveKitSharedPreferencesUtils.contains("drivekit-geozone-latitude") &&
                    DriveKitSharedPreferencesUtils.contains("drivekit-geozone-longitude")
                ) {
                    val longitude = DriveKitSharedPreferencesUtils.getString("drivekit-geozone-longitude")!!.toDouble()
                    val latitude = DriveKitSharedPreferencesUtils.getString("drivekit-geozone-latitude")!!.toDouble()
                    AutoStartManager.setGeozone(longitude, latitude)
                }
            } else {
                DriveKitLog.i("DriveKit Trip Analysis", "Reboot (BroadcastReceiver): DriveKit is not initialized")
            }
        }
    }

    override fun onResponse(response: PostGenericResponse) {
        DriveKitSharedPreferencesUtils.remove("drivekit-temporary-trip")
        TripPostManager.notifyTripAnalysed(pendingTrip!!, response)
    }
}
