/*
 * Ways a trip can start; intValue gives each a fixed number.
 */
package com.melnebex.drivekit.tripanalysis.service.recorder

enum class StartMode(val intValue: Int) {
    GPS(0), BEACON(1), MANUAL(2), GEOZONE(3), BLUETOOTH(4)
}
