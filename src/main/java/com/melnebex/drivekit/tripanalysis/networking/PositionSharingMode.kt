/*
 * Selects the distance gap PositionSharer waits for before sharing again.
 */
package com.melnebex.drivekit.tripanalysis.networking

enum class PositionSharingMode {
    NORMAL,
    CRASH_DETECTED
}
