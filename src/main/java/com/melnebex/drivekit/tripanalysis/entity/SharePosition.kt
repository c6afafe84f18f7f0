/*
 * Holds one immutable snapshot of a trip position: the GPS fix and its date, distance, duration,
 * battery level, optional beacon, start mode and trip status, tagged with a local trip id.
 */
package com.melnebex.drivekit.tripanalysis.entity

import java.io.Serializable
import java.util.Date

/**
 * firstPoint and lastPoint are separate flags, so one point can carry both.
 */
data class SharePosition(val distance: Int,
                         val longitude: Double,
                         val latitude: Double,
                         val gpsDate: Date,
                         val batteryPercent: Int,
                         val beacon: Beacon?,
                         val firstPoint: Boolean,
                         val lastPoint: Boolean,
                         val startMode: Int,
                         val duration: Int,
                         val tripStatus: TripStatus,
                         val localTripId: String) : Serializable
