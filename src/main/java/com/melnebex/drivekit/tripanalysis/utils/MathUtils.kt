/*
 * Rounds doubles half-up, working from their decimal text.
 */
package com.melnebex.drivekit.tripanalysis.utils

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Going through value.toString() makes 2.675 rounded to 2 places give 2.68, where the binary
 * double would round down to 2.67.
 */
object MathUtils {
    /** Half-up rounding to [decimals] places: 1.23456 with 2 gives 1.23. */
    fun round(value: Double, decimals: Int): Double =
        BigDecimal(value.toString()).setScale(decimals, RoundingMode.HALF_UP).toDouble()

    fun round(values: List<Double>, decimals: Int): List<Double> = values.map { round(it, decimals) }
}
