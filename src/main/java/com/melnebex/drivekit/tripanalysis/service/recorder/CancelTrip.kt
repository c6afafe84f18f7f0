/*
 * Reasons a recording trip can be cancelled, passed to cancelTrip.
 */
package com.melnebex.drivekit.tripanalysis.service.recorder

enum class CancelTrip {
    USER, HIGHSPEED, NO_BEACON, BEACON_NO_SPEED, RESET
}
