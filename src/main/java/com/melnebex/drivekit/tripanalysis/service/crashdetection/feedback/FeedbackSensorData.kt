/*
 * Holds series of GPS, timestamp, screen-lock, activity and gyroscope values, each defaulting to
 * an empty list. Being Serializable, instances can go through Java serialization.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import java.io.Serializable

data class FeedbackSensorData (
    // GPS
    val latitude: List<Double> = emptyList(),
    val longitude: List<Double> = emptyList(),
    val velocity: List<Double> = emptyList(),

    // Timestamp
    val timestamp: List<Double> = emptyList(),

    // Misc
    val screenLocked: List<Short> = emptyList(),
    val activity: List<Short> = emptyList(),

    // Gyro
    val gyroscopeNormVar: List<Short> = emptyList()
) : Serializable
