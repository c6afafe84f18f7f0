/*
 * Records one detected crash as an immutable serializable value: its id, date, status,
 * probability, position and velocity.
 */
package com.melnebex.drivekit.tripanalysis.model.crashdetection

import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashStatus
import java.io.Serializable
import java.util.Date

/**
 * Equality covers every field, so two records with the same crashId but different status are
 * unequal.
 */
data class DKCrashInfo(val crashId: String,
                       val date: Date,
                       val status: CrashStatus,
                       val probability: Short,
                       val latitude: Double,
                       val longitude: Double,
                       val velocity: Double) : Serializable
