/*
 * Resets the vehicle module through DbVehicleAccess, then logs an info line.
 */
package com.melnebex.drivekit.vehicle

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess

object DriveKitVehicle {
    fun reset() {
        DbVehicleAccess.reset()
        DriveKitLog.i("DriveKit Vehicle", "Module has been reset")
    }
}
