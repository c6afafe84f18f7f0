package com.melnebex.drivekit.tripanalysis.utils

object ConversionUtils {
    /** Radians to whole degrees as a Short: 0.5 gives 28. */
    fun toShortValue(radians: Float): Short = Math.toDegrees(radians.toDouble()).toInt().toShort()
}
