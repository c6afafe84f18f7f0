/*
 * Returns a copy of the feedback GPS sample in which latitude and longitude go through
 * MathUtils.round with 6 and velocity with 2, while all other fields are kept.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import com.melnebex.drivekit.tripanalysis.utils.MathUtils

internal fun FeedbackSensorData.reduceAccuracy(): FeedbackSensorData {
    return FeedbackSensorData(
        latitude = MathUtils.round(latitude, 6),
        longitude = MathUtils.round(longitude, 6),
        velocity = MathUtils.round(velocity, 2),
        timestamp = timestamp,
        screenLocked = screenLocked,
        activity = activity,
        gyroscopeNormVar = gyroscopeNormVar,
    )
}
