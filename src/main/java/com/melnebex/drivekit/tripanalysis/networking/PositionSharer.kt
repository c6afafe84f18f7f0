/*
 * Builds position samples during a trip and posts the accumulated backlog to the share-position
 * endpoint through the Volley queue. Each sharePosition call reads the battery level, gives the
 * sample a trip status and appends it to a list that only a successful response clears, so a
 * failed post is resent along with the next sample. When the configuration requires a beacon and
 * none is detected, nothing is sent, but the sample is still kept. isThresholdReached uses the
 * reference value from the latest call and the current mode to decide when the next share is due.
 */
package com.melnebex.drivekit.tripanalysis.networking

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.networking.PostRequest
import com.melnebex.drivekit.networking.utils.VolleyManager
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.TripAnalysisEndpoints
import com.melnebex.drivekit.tripanalysis.entity.Beacon
import com.melnebex.drivekit.tripanalysis.entity.SharePosition
import com.melnebex.drivekit.tripanalysis.entity.SharePositionResponse
import com.melnebex.drivekit.tripanalysis.entity.TripStatus
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import java.util.Date
import java.util.HashMap

class PositionSharer(private val startMode: StartMode) : Response.ErrorListener,
        Response.Listener<Any> {

    /**
     * Unsent backlog; only onResponse or clearPositions empties it, so after a failed request the
     * next post carries the old samples plus the new one.
     */
    private var sharePositions: MutableList<SharePosition> = mutableListOf()
    /**
     * True until the first sample is built, which makes that sample START regardless of the
     * finished or cancelled flags.
     */
    private var isFirstPosition = true
    /**
     * Overwritten by each sharePosition call; the initial -100 makes isThresholdReached true at
     * once, for example distance 0 gives 0 - (-100) = 100, above both thresholds.
     */
    private var referenceValue = -100
    var mode : PositionSharingMode = PositionSharingMode.NORMAL

    fun clearPositions() {
        sharePositions.clear()
    }

    /** Drops the backlog and detaches this sharer from the recorder, so nothing more is shared. */
    fun stop() {
        clearPositions()
        // Compared by identity, so a different sharer already registered on the recorder is left
        // in place.
        if (RecorderStateManager.sharePositionManager === this) RecorderStateManager.sharePositionManager = null
    }

    fun sharePosition(
            gpsDate: Date,
            beacon: Beacon?,
            referenceValue: Int,
            distance: Int,
            latitude: Double,
            longitude: Double,
            isFinished: Boolean,
            isCancelled: Boolean
    ) {

        // When DriveKit is not configured the call does nothing, not even queuing the sample.
        if (DriveKit.isConfigured()) {

            this.referenceValue = referenceValue

            var batteryPercentage = -1
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Registering a null receiver for the sticky battery intent returns its last value
            // without subscribing; the !! throws if the context or that intent is null.
            val batteryStatus: Intent = DriveKit.applicationContext!!.registerReceiver(null, ifilter)!!
            val level: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (level != -1 && scale != -1) {
                // Level is divided by scale as a float, then truncated: level 45 of scale 50 gives
                // 90; if either extra is missing the percentage stays -1.
                batteryPercentage = (level / scale.toFloat() * 100).toInt()
            }

            val sharedPosition = SharePosition(
                    distance,
                    longitude,
                    latitude,
                    gpsDate,
                    batteryPercentage,
                    beacon,
                    isFirstPosition,
                    isFinished,
                    startMode.intValue,
                    referenceValue,
                    if (isFirstPosition) {
                        TripStatus.START
                    } else if (isFinished) {
                        TripStatus.FINISHED
                    } else if (isCancelled) {
                        TripStatus.CANCELED
                    } else {
                        TripStatus.RUNNING
                    },
                    RecorderStateManager.tripId
            )

            if (isFirstPosition) {
                isFirstPosition = false
            }

            sharePositions.add(sharedPosition)

            // Sent when no beacon is required or the recorder has detected one; otherwise the
            // sample waits in the backlog for a later call.
            if ((DriveKitTripAnalysis.config.beaconRequired && RecorderStateManager.recorderState.beaconDetected)
                    || !DriveKitTripAnalysis.config.beaconRequired) {

                val headers = HashMap<String, String>()

                // The Authorization header is omitted when no token is stored.
                DriveKitSharedPreferencesUtils.getString("drivekit-token")?.let {
                    headers["Authorization"] = it
                }

                val request =
                        PostRequest(
                                TripAnalysisEndpoints.getSharePositionUrl(),
                                SharePositionResponse::class.java,
                                this,
                                this,
                                sharePositions,
                                headers
                        )

                // 30-second timeout and one retry; backoff multiplier 1.0 keeps the same timeout
                // for the retry.
                request.retryPolicy = DefaultRetryPolicy(30000,
                        1, 1.0f)

                VolleyManager.getInstance(DriveKit.applicationContext!!).addToRequestQueue(request)

            }
        }
    }

    fun isThresholdReached(distance: Double) : Boolean{
        // Example: with reference 1000, distance 1060 reaches the NORMAL gap of 60, while 1009
        // falls short even of the CRASH_DETECTED gap of 10.
        val result = distance - referenceValue

        val thresholdDiff = when(mode){
            PositionSharingMode.NORMAL -> 60
            PositionSharingMode.CRASH_DETECTED -> 10
        }
        return result >= thresholdDiff
    }

    override fun onResponse(response: Any) {
        sharePositions.clear()
        DriveKitLog.i("DriveKit Trip Analysis", "Shared positions successfully sent")
    }

    /**
     * Only logs; the backlog is kept and resent with the next shared sample.
     */
    override fun onErrorResponse(error: VolleyError?) {
        DriveKitLog.e("DriveKit Trip Analysis", "Failed to send share position request : " + error?.localizedMessage)
    }
}
