package com.melnebex.drivekit.tripanalysis.service.sensor

import com.melnebex.drivekit.core.sensor.SensorType
import com.melnebex.drivekit.tripanalysis.entity.SensorEventData

/**
 * A SensorHub client. It names its sensors and rate in one of two forms and gets the latest
 * values of its sensors through the matching callback; the other members keep their defaults.
 */
interface SensorListener {
    fun sensorTypes(): Set<SensorType> = emptySet()
    fun getSensorTypes(): Set<SensorType> = emptySet()

    /** Deliveries per second. */
    fun samplingRate(): Int = 0
    fun getSamplingRate(): Int = 0

    fun onSensorChanged(
        accelerometerData: SensorEventData?,
        magnetometerData: SensorEventData?,
        gyroscopeData: SensorEventData?,
        quaternionData: SensorEventData?,
        maxFrequency: Int?,
        timestamp: Long
    ) {}

    fun onSensorEvent(
        accelerometerData: SensorEventData?,
        linearAccelerationData: SensorEventData?,
        gyroscopeData: SensorEventData?,
        pressureData: SensorEventData?,
        accelerometerNoised: Int?,
        timestamp: Long
    ) {}
}
