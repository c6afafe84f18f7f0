package com.melnebex.drivekit.tripanalysis.service.crashdetection

import com.melnebex.drivekit.tripanalysis.entity.SensorEventData
import com.melnebex.drivekit.tripanalysis.service.recorder.State
import kotlin.math.sqrt

internal sealed class CrashDetectionState {
    object Idle : CrashDetectionState()
    object Armed : CrashDetectionState()
    /** A peak was detected at [timestamp] (wall-clock ms); the buffers are being completed. */
    class Triggered(val timestamp: Long) : CrashDetectionState()
}

/** Peak detection on the linear-acceleration norm. */
internal object AccelerationFilter {
    /** 3 g, in m/s². */
    const val threshold = 3 * 9.81
    var peakStartTime: Long? = null

    fun reset() {
        peakStartTime = null
    }
}

internal object AccelerationMath {
    fun norm(data: SensorEventData): Double =
        sqrt((data.x * data.x + data.y * data.y + data.z * data.z).toDouble())
}

/** Recorder states in which a built crash is sent at once rather than queued. */
internal object CrashStates {
    fun states(): Set<State> = setOf(State.STOPPING, State.INACTIVE)
}

enum class CrashStatus {
    CONFIRMED,
    UNCONFIRMED
}
