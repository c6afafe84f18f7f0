/*
 * Vehicle list actions; DriveKitVehicleUI enables none by default.
 */
package com.melnebex.drivekit.vehicle.ui.vehicles.viewmodel

enum class VehicleAction { RENAME, REPLACE, DELETE }
