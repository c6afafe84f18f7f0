package com.melnebex.drivekit.tripanalysis.entity

/** One fix of the trip being recorded: speed in km/h, distance in m from the start, duration in s. */
data class TripPoint(
    val latitude: Double,
    val longitude: Double,
    val speed: Double,
    val accuracy: Double,
    val elevation: Double,
    val heading: Double,
    val distance: Double,
    val duration: Double
)
