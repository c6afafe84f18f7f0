/*
 * Deprecated trip analysis vehicle and a converter to the databaseutils Vehicle that copies the id
 * and name.
 */
package com.melnebex.drivekit.tripanalysis.entity

import java.io.Serializable

@Deprecated("Use com.melnebex.drivekit.databaseutils.entity.Vehicle")
data class Vehicle(val vehicleId: String = "", val name: String? = null) : Serializable

/**
 * Suppression lets the converter take the deprecated type without a warning.
 */
@Suppress("DEPRECATION")
fun convertToNewVehicle(vehicle: Vehicle) =
    com.melnebex.drivekit.databaseutils.entity.Vehicle(vehicle.vehicleId, vehicle.name)
