/*
 * Serializable crash report built from identifying parameters, GPS samples, movement samples and
 * optional trip metadata.
 */
package com.melnebex.drivekit.tripanalysis.entity

import java.io.Serializable

data class CrashDetectionData(
    val parameters: Parameters,
    val gps: Gps,
    val movements: Movements,
    val tripMetaData: HashMap<String, String>?
) : Serializable

/**
 * The ids and both dates are kept as strings.
 */
data class Parameters(val localTripId: String, val date: String, val tripDate: String) : Serializable

/**
 * Parallel lists: index i of each list describes the same GPS sample.
 */
data class Gps(
    val timeSpans: List<Float>,
    val latitudes: List<Double>,
    val longitudes: List<Double>,
    val speeds: List<Float>,
    val headings: List<Float>,
    val accuracies: List<Float>,
    val altitudes: List<Float>,
    val elevations: List<Short>,
    val callStates: List<Short>,
    val audioSystem: List<String>,
    val altitudes2: List<Short>
) : Serializable

/**
 * Parallel lists of Short values, where index i of each list belongs to the same movement sample.
 */
data class Movements(
    val timeDeltas: List<Short>,
    val accelerations0X: List<Short>,
    val accelerations0Y: List<Short>,
    val accelerations0Z: List<Short>,
    val accelerations1X: List<Short>,
    val accelerations1Y: List<Short>,
    val accelerations1Z: List<Short>,
    val speeds: List<Short>,
    val probabilities: List<Short>
) : Serializable
