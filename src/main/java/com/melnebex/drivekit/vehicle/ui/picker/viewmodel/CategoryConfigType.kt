/*
 * Category configuration types; only BOTH_CONFIG, the DriveKitVehicleUI default, exists.
 */
package com.melnebex.drivekit.vehicle.ui.picker.viewmodel

enum class CategoryConfigType { BOTH_CONFIG }
