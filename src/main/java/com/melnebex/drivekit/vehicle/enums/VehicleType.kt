/*
 * Vehicle types CAR and TRUCK, and VehicleBrand, which has no constants.
 */
package com.melnebex.drivekit.vehicle.enums

enum class VehicleType { CAR, TRUCK }

enum class VehicleBrand
