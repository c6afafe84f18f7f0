package com.melnebex.drivekit.tripanalysis.service.crashdetection

import com.melnebex.drivekit.tripanalysis.entity.CrashDetectionCallState
import com.melnebex.drivekit.tripanalysis.entity.SensorEventData
import com.melnebex.drivekit.tripanalysis.entity.TripPoint

/** Snapshot of the location-rate buffers; one index addresses all five lists. */
internal data class CrashDetectionInputs(
    val lowRateTimestamps: List<Long>,
    val tripPoints: List<TripPoint>,
    val elevationSamples: List<Double>,
    val callStates: List<CrashDetectionCallState>,
    val altitudeSamples: List<Double>
)

/** Snapshot of the sensor-rate buffers. */
internal data class CrashState(
    val timestamps: List<Long>,
    val accelerometerSamples: List<SensorEventData>,
    val secondarySamples: List<SensorEventData>,
    val probabilities: List<Short>
)
