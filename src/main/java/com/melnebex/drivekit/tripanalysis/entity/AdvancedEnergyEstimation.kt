/*
 * Energy figures for one context, both actual and optimised, plus distance and duration.
 * Serializable so it can be passed whole.
 */
package com.melnebex.drivekit.tripanalysis.entity

import java.io.Serializable

data class AdvancedEnergyEstimation(
    val contextId: Int,
    val distance: Double,
    val duration: Double,
    val energy: Double,
    val energyOpti: Double,
    val energyConsumption: Double,
    val energyOptiConsumption: Double)  : Serializable
