/*
 * Vehicle and its Bluetooth and beacon details implement Serializable. Because every Vehicle
 * parameter has a default, a Vehicle can be built empty and filled in later.
 */
package com.melnebex.drivekit.databaseutils.entity

import java.io.Serializable

/**
 * detectionMode starts as DISABLED. DbVehicleAccess uses vehicleId as the row id, so the ""
 * default would collide across unfilled vehicles.
 */
data class Vehicle(
    var vehicleId: String = "",
    var name: String? = null,
    var detectionMode: DetectionMode = DetectionMode.DISABLED,
    var bluetooth: VehicleBluetooth? = null,
    var beacon: VehicleBeacon? = null
) : Serializable

data class VehicleBluetooth(val macAddress: String, val name: String?) : Serializable

data class VehicleBeacon(val proximityUuid: String, val major: Int, val minor: Int) : Serializable

enum class DetectionMode { DISABLED, GPS, BEACON, BLUETOOTH }
