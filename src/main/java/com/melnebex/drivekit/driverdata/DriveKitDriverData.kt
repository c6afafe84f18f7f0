/*
 * Entry point of the driver-data module. initialize registers a single trip-sync request listener
 * and, when setCallback returns true, queues a GET to the trip sync endpoint with the last update
 * time as a query parameter. reset clears the pending callback, the stored update time and every
 * trip table.
 */
package com.melnebex.drivekit.driverdata

import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.dbtripaccess.DbTripAccess
import com.melnebex.drivekit.driverdata.trip.TripSyncCallback
import com.melnebex.drivekit.driverdata.trip.TripSyncRequestListener

object DriveKitDriverData {
    private const val TRIP_SYNC_ID = "drive-kit-trips-sync-id"
    private const val LAST_UPDATE = "drivekit-trips-last-update-date"
    /**
     * One listener instance is shared by every initialize and reset call, so the callback it holds
     * persists between them.
     */
    private val tripSyncListener = TripSyncRequestListener()

    fun initialize() {
        // Registered before the request is queued, so the listener exists when the response
        // arrives.
        NetworkingTaskManager.registerRequestListener(TRIP_SYNC_ID, tripSyncListener)
        // The request is sent only when setCallback returns true. The callback passes null to
        // setCallback when it runs, so a later initialize can send again.
        if (tripSyncListener.setCallback(TripSyncCallback { tripSyncListener.setCallback(null) })) {
            NetworkingTaskManager.addRequest(
                Method.GET,
                DriveKit.config.baseUrl + "/v2/drivekit/trip/sync",
                TRIP_SYNC_ID,
                null,
                hashMapOf("lastupdate" to DriveKitSharedPreferencesUtils.getLong(LAST_UPDATE).toString()),
                null,
                true
            )
        }
    }

    fun reset() {
        // Clears the callback before wiping data.
        tripSyncListener.setCallback(null)
        DriveKitSharedPreferencesUtils.remove(LAST_UPDATE)
        DbTripAccess.reset()
        DriveKitLog.i("DriveKit Driver Data", "Module has been reset")
    }
}
