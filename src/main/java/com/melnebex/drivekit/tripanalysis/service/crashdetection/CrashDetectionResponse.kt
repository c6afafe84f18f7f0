/*
 * Serializable server reply to a posted crash, carrying its id, date, status, probability and
 * position; message stays private.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection

import java.io.Serializable
import java.util.Date

internal data class CrashDetectionResponse(
    private val message: String,
    val crashId: String,
    val date: Date,
    val status: CrashStatus,
    val probability: Short,
    val latitude: Double,
    val longitude: Double,
    val velocity: Double
) : Serializable {
}
