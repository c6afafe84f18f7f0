/*
 * Sensor reading with three or four components. w is 0 unless given.
 */
package com.melnebex.drivekit.tripanalysis.entity

data class SensorEventData(val x: Float, val y: Float, val z: Float, val w: Float = 0f)
