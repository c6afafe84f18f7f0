/*
 * Shared process-wide store for sensor samples. clear and addEvent synchronize on a private lock,
 * while events and lastTimestamp are public fields accessed directly.
 */
package com.melnebex.drivekit.tripanalysis.utils

import com.melnebex.drivekit.tripanalysis.entity.SensorEventData

object SensorEventBuffer {
    @JvmField
    val events = mutableListOf<SensorEventData>()
    private val lock = Any()

    @JvmField
    var lastTimestamp: Long = -1

    fun clear() {
        synchronized(lock) {
            events.clear()
        }
    }

    fun addEvent(data: SensorEventData) {
        synchronized(lock) {
            events.add(data)
        }
    }
}
