/*
 * Shares Android sensors among SensorHub clients. register and unregister rebuild one set of
 * SensorManager registrations from the union of all clients' types, at the fastest client's rate.
 * onSensorChanged stores each event as the latest value of its type. Each client due for that type
 * then gets a snapshot of all latest values through both callbacks, outside the lock.
 */
package com.melnebex.drivekit.tripanalysis.service.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.sensor.SensorType
import com.melnebex.drivekit.tripanalysis.entity.SensorEventData

/**
 * One SensorManager registration per sensor type, shared by all listeners. On each event of a
 * type a listener asked for, the listener gets the latest value of every type, at most
 * samplingRate times per second of event time. Timestamps are wall-clock milliseconds.
 */
object SensorHub : SensorEventListener {
    /**
     * The value is the last delivery time in ms; Long.MIN_VALUE means never delivered, so the
     * first matching event always goes through.
     */
    private val listeners = mutableMapOf<SensorListener, Long>()
    private val latest = mutableMapOf<SensorType, SensorEventData>()
    private val registered = mutableSetOf<SensorType>()

    /**
     * Both naming forms are merged: the union of the types and the larger of the two rates.
     */
    private fun SensorListener.types() = sensorTypes() + getSensorTypes()
    private fun SensorListener.rate() = maxOf(samplingRate(), getSamplingRate())

    @Synchronized
    fun register(listener: SensorListener) {
        // Registering an existing client again resets its delivery time.
        listeners[listener] = Long.MIN_VALUE
        updateRegistrations()
    }

    @Synchronized
    fun unregister(listener: SensorListener) {
        listeners.remove(listener)
        updateRegistrations()
    }

    private fun updateRegistrations() {
        val manager = DriveKit.applicationContext?.getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return
        val wanted = listeners.keys.flatMap { it.types() }.toSet()
        // With no listeners the rate falls back to 1.
        val maxRate = listeners.keys.maxOfOrNull { it.rate() } ?: 1
        // Everything is unregistered and the cached values are dropped first, so deliveries after
        // any change carry only values received since then.
        manager.unregisterListener(this)
        registered.clear()
        latest.clear()
        for (type in wanted) {
            // A type the device lacks is skipped and never delivered.
            val sensor = manager.getDefaultSensor(type.androidType) ?: continue
            // Sampling period in microseconds: 50 per second gives 20000 µs, and a rate of 0
            // counts as 1.
            manager.registerListener(this, sensor, 1_000_000 / maxRate.coerceAtLeast(1))
            registered.add(type)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        // Events of types not in SensorType are dropped.
        val type = SensorType.values().firstOrNull { it.androidType == event.sensor.type } ?: return
        val v = event.values
        val data = SensorEventData(
            x = v.getOrElse(0) { 0f },
            y = v.getOrElse(1) { 0f },
            z = v.getOrElse(2) { 0f },
            w = v.getOrElse(3) { 0f }
        )
        // Event time (ns since boot) as wall-clock ms, the time base crash detection compares with.
        val timestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime() + event.timestamp / 1_000_000
        // Snapshots are copied under the lock and the callbacks run after it is released, so a
        // slow listener does not block register or other events.
        val targets = synchronized(this) {
            latest[type] = data
            listeners.keys.filter { l ->
                val last = listeners[l] ?: return@filter false
                // A client is due when it asked for this type and at least 1000/rate ms (integer
                // division) passed since its last delivery. For example, rate 10 needs 100 ms, so
                // events at 0, 40 and 110 ms deliver at 0 and 110.
                val due = type in l.types() && (last == Long.MIN_VALUE || timestamp - last >= 1000L / l.rate().coerceAtLeast(1))
                if (due) listeners[l] = timestamp
                due
            }.map { it to HashMap(latest) }
        }
        for ((l, values) in targets) {
            l.onSensorChanged(
                values[SensorType.ACCELEROMETER], values[SensorType.MAGNETOMETER],
                values[SensorType.GYROSCOPE], values[SensorType.QUATERNION], l.rate(), timestamp
            )
            // Both callbacks run on every delivery, and onSensorEvent always gets null as its
            // fifth argument.
            l.onSensorEvent(
                values[SensorType.ACCELEROMETER], values[SensorType.LINEAR_ACCELERATION],
                values[SensorType.GYROSCOPE], values[SensorType.PRESSURE], null, timestamp
            )
        }
    }
}
