/*
 * Serializable beacon identity, a proximity UUID with major and minor numbers, carried in a posted
 * trip.
 */
package com.melnebex.drivekit.tripanalysis.entity

import java.io.Serializable

data class Beacon(val proximityUuid: String, val major: Int, val minor: Int) : Serializable
