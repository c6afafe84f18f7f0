/*
 * Groups of vehicle detail fields, used as the keys for custom fields.
 */
package com.melnebex.drivekit.vehicle.ui.vehicledetail.viewmodel

enum class GroupField { GENERAL, ENGINE, CHARACTERISTICS }
