/*
 * Actual and optimised energy and consumption, without context, distance or duration.
 * Serializable.
 */
package com.melnebex.drivekit.tripanalysis.entity

import java.io.Serializable

data class EnergyEstimation(
    val energy: Double,
    val energyOpti: Double,
    val energyConsumption: Double,
    val energyOptiConsumption: Double) : Serializable
