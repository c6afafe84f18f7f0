/*
 * Derives motion figures from gyroscope samples and rotation quaternions: a single spread value
 * that sums the per-axis spread of a reading list, and a conversion of a quaternion into pitch,
 * roll and yaw in radians.
 */
package com.melnebex.drivekit.tripanalysis.utils

import com.melnebex.drivekit.tripanalysis.entity.SensorEventData
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.withSign

object GyroStatistics {

    /**
     * Adds the population standard deviations of x, y and z, each computed by SensorStatistics; an
     * empty list yields 0.0.
     */
    fun axisDeviationSum(gyroDataList: List<SensorEventData>): Double {
        if (gyroDataList.isEmpty()) return 0.0

        val stdX = SensorStatistics.standardDeviation(gyroDataList.map { it.x })
        val stdY = SensorStatistics.standardDeviation(gyroDataList.map { it.y })
        val stdZ = SensorStatistics.standardDeviation(gyroDataList.map { it.z })

        return stdX + stdY + stdZ
    }

    fun quaternionToEulerAngles(
        qx: Float,
        qy: Float,
        qz: Float,
        qw: Float
    ): Triple<Float, Float, Float> {
        // sinP is half of sin(pitch), so the ±0.499 test catches |sin(pitch)| above 0.998, where
        // pitch is returned as ±π/2 and roll as 0.
        val sinP = qw * qy - qz * qx
        if (sinP < -0.499 || sinP > 0.499) {
            // Near gimbal lock: pitch is fixed, roll is folded into yaw
            val lockedYaw = 1f.withSign(sinP) * -2 * atan2(qx, qw)
            return Triple(1.5707964f.withSign(sinP), 0f, lockedYaw)
        }
        val pitch = asin(sinP * 2)

        val roll = atan2(
            2 * (qw * qx + qy * qz),
            1 - 2 * (qx.pow(2) + qy.pow(2))
        )

        val yaw = atan2(
            2 * (qw * qz + qx * qy),
            1 - 2 * (qy.pow(2) + qz.pow(2))
        )

        return Triple(pitch, roll, yaw)
    }
}
