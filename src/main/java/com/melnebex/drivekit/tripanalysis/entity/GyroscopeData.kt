/*
 * Groups the gyroscope sensor events recorded under one timestamp.
 */
package com.melnebex.drivekit.tripanalysis.entity

data class GyroscopeData(val timestamp: Long,
                         val gyroscopeSensorEventList: List<SensorEventData>)
