/*
 * Maps each sensor kind to its android.hardware.Sensor constant; QUATERNION uses the rotation
 * vector sensor and MAGNETOMETER uses the magnetic field sensor.
 */
package com.melnebex.drivekit.core.sensor

import android.hardware.Sensor

enum class SensorType(val androidType: Int) {
    ACCELEROMETER(Sensor.TYPE_ACCELEROMETER),
    LINEAR_ACCELERATION(Sensor.TYPE_LINEAR_ACCELERATION),
    GYROSCOPE(Sensor.TYPE_GYROSCOPE),
    MAGNETOMETER(Sensor.TYPE_MAGNETIC_FIELD),
    PRESSURE(Sensor.TYPE_PRESSURE),
    QUATERNION(Sensor.TYPE_ROTATION_VECTOR)
}
