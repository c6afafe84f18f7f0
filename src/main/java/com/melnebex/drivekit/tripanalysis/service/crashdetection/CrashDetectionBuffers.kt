/*
 * Holds the per-trip state that crash detection works on: bounded buffers of timestamps, sensor
 * events, gyroscope samples, trip points, probabilities, elevations, altitudes and call states,
 * plus nullable per-crash snapshots. High-rate streams are sized 1500 and low-rate ones 40, and
 * every field is public and mutable, so all callers share one instance.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection

import com.melnebex.drivekit.tripanalysis.entity.CrashDetectionCallState
import com.melnebex.drivekit.tripanalysis.entity.GyroscopeData
import com.melnebex.drivekit.tripanalysis.entity.SensorEventData
import com.melnebex.drivekit.tripanalysis.entity.TripPoint
import com.melnebex.drivekit.tripanalysis.utils.BoundedBuffer

internal class CrashDetectionBuffers {
    val timestamps = BoundedBuffer<Long>(1500)
    val lowRateTimestamps = BoundedBuffer<Long>(40)

    val sensorEvents = BoundedBuffer<SensorEventData>(1500)

    val gyroscopeSamples = BoundedBuffer<GyroscopeData>(40)
    val secondarySensorEvents = BoundedBuffer<SensorEventData>(1500)
    val tripPoints = BoundedBuffer<TripPoint>(40)
    val probabilities = BoundedBuffer<Short>(1500)
    val elevationSamples = BoundedBuffer<Double>(40)
    val altitudeSamples = BoundedBuffer<Double>(40)
    val callStates = BoundedBuffer<CrashDetectionCallState>(40)

    /**
     * Plain list with no bound, unlike the buffers above.
     */
    var pendingSensorEvents = mutableListOf<SensorEventData>()

    /**
     * Snapshots taken after a peak; null until taken and again once the crash is built.
     */
    var inputs: CrashDetectionInputs? = null
    var crashState: CrashState? = null
    var rotationsBuffer: RotationsBuffer? = null
}
