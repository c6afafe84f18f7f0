/*
 * Four trip states. FINISHED and CANCELED name a trip that has ended.
 */
package com.melnebex.drivekit.tripanalysis.entity

enum class TripStatus {
    START, RUNNING, FINISHED, CANCELED
}
