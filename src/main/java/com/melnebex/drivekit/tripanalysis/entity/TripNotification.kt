/*
 * Describes a trip notification: title, text and icon come through the constructor, and the
 * intent, cancel action, GPS and speed texts and channel are set afterwards.
 */
package com.melnebex.drivekit.tripanalysis.entity

import android.app.PendingIntent
import androidx.annotation.DrawableRes

data class TripNotification(val title: String, val content: String, @DrawableRes val iconId: Int) {
    /**
     * Properties declared in the body are left out of equals, hashCode, toString and copy.
     */
    var contentIntent: PendingIntent? = null
    var enableCancel: Boolean = false
    var cancel: String? = null
    @DrawableRes
    var cancelIconId: Int? = null
    var notificationId: Int? = null
    @DrawableRes
    var noGpsIconId: Int? = null
    var gpsAccuracyContent: String? = null
    var gpsAccuracyButtonContent: String? = null
    var highSpeedTripDetectedContent: String? = null
    var channelId = "dq_sdk_channel"
    /**
     * Computed once from title when the object is built.
     */
    var channelName = "$title SDK"
}
