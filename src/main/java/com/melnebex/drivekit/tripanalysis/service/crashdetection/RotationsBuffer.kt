/*
 * Wraps a list of gyroscope samples kept as one rotation snapshot.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection

import com.melnebex.drivekit.tripanalysis.entity.GyroscopeData

internal data class RotationsBuffer(
    val rotations: List<GyroscopeData>
)
