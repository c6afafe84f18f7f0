/*
 * Fun interface, so a Kotlin lambda can stand in for this single success-or-failure callback.
 */
package com.melnebex.drivekit.driverdata.trip

internal fun interface TripSyncCallback {
    fun onResult(success: Boolean)
}
