/*
 * Accumulates the recorded trip as parallel lists, each filled with one entry per GPS fix, plus a
 * running distance. addLocation appends to every list under the object lock and may forward the
 * new point to the current recorder state. getSensorData and the post builder take copies under
 * the same lock, so they never see lists of unequal length.
 */
package com.melnebex.drivekit.tripanalysis.service.recorder

import android.location.Location
import com.melnebex.drivekit.tripanalysis.entity.Beacon
import com.melnebex.drivekit.tripanalysis.entity.TripPoint

/**
 * The trip being recorded, one entry per fix in each list. startTime is in seconds since the epoch
 * (the first fix's time); timestamps are seconds since startTime. Access is synchronized, since
 * the crash feedback reads it while fixes arrive.
 */
class RecordedSensorData {
    var startTime = 0.0
    var beacon: Beacon? = null
    var distance = 0.0
        private set
    val timestamps = mutableListOf<Double>()
    val latitudes = mutableListOf<Double>()
    val longitudes = mutableListOf<Double>()
    val speeds = mutableListOf<Double>()
    val accuracies = mutableListOf<Double>()
    val headings = mutableListOf<Double>()
    val elevations = mutableListOf<Double>()
    val cameraInUse = mutableListOf<Boolean>()
    val roll = mutableListOf<Short>()
    val pitch = mutableListOf<Short>()
    val yaw = mutableListOf<Short>()
    val gyroRates = mutableListOf<Short>()

    class SensorData(
        val startTimestamp: Double,
        val times: List<Double>,
        val latitudes: List<Double>,
        val longitudes: List<Double>,
        val speeds: List<Double>,
        val tangage: List<Short>,
        val roulis: List<Short>,
        val lacet: List<Short>
    )

    /** Speeds are kept in m/s, as Location gives them. With scheduleCallBack the recorder gets the point. */
    @Synchronized
    fun addLocation(
        location: Location,
        cameraInUse: Boolean,
        calibrationOffset: Double,
        roll: Short,
        pitch: Short,
        yaw: Short,
        gyroRate: Short,
        scheduleCallBack: Boolean
    ) {
        // Only the first fix sets startTime; with calibrationOffset 0 that fix gets timestamp 0.0.
        if (startTime == 0.0) startTime = location.time / 1000.0
        if (latitudes.isNotEmpty()) {
            val result = FloatArray(1)
            // Adds the straight-line meters from the previous fix, so distance is the sum of hop
            // lengths; for example, hops of 10 m and 15 m give 25.0.
            Location.distanceBetween(latitudes.last(), longitudes.last(), location.latitude, location.longitude, result)
            distance += result[0]
        }
        // calibrationOffset shifts every timestamp, the first included; with start 1000.0 and
        // offset 0.2, the first fix gets 0.2 and a fix at 1000.5 s gets 0.7.
        timestamps.add(location.time / 1000.0 + calibrationOffset - startTime)
        latitudes.add(location.latitude)
        longitudes.add(location.longitude)
        speeds.add(location.speed.toDouble())
        accuracies.add(location.accuracy.toDouble())
        headings.add(location.bearing.toDouble())
        elevations.add(location.altitude)
        this.cameraInUse.add(cameraInUse)
        this.roll.add(roll)
        this.pitch.add(pitch)
        this.yaw.add(yaw)
        gyroRates.add(gyroRate)
        if (scheduleCallBack) {
            // The point carries speed in km/h, so 10 m/s gives 36.0, along with the running
            // distance, while the lists keep m/s.
            RecorderStateManager.sdkState.onTripPoint(
                TripPoint(
                    location.latitude, location.longitude, location.speed * 3.6, location.accuracy.toDouble(),
                    location.altitude, location.bearing.toDouble(), distance, timestamps.last()
                ), location
            )
        }
    }

    /**
     * Passes pitch, roll and yaw, in that order, to the tangage, roulis and lacet parameters. The
     * copies let callers iterate while fixes keep arriving.
     */
    @Synchronized
    fun getSensorData() = SensorData(
        startTime, timestamps.toList(), latitudes.toList(), longitudes.toList(), speeds.toList(),
        pitch.toList(), roll.toList(), yaw.toList()
    )
}
