/*
 * Numeric helpers that pack sensor values into Shorts and measure spread.
 */
package com.melnebex.drivekit.tripanalysis.utils

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object SensorStatistics {
    /**
     * Radians are scaled by 10 first, so the Short holds tenths of a degree: 0.5 rad becomes 286.
     */
    fun radiansToDegreesShort(radians: Float): Short =
        Math.toDegrees((radians * 10f).toDouble()).roundToInt().toShort()

    fun toClampedShort(value: Float): Short =
        value.coerceAtMost(32000f).toInt().toShort()

    /**
     * Divides by n, not n−1: [1, 3] gives variance 1.0.
     */
    fun standardDeviation(list: List<Float>): Double {
        if (list.isEmpty()) return 0.0

        val mean = list.average()
        val variance = list.sumOf { value -> (value - mean).pow(2.0) } / list.size
        return sqrt(variance)
    }
}
