/*
 * Receives screen views and events; TRIP_OPEN with the ITIN_ID key is the only event and key
 * defined.
 */
package com.melnebex.drivekit.common.ui.analytics

interface DriveKitAnalyticsListener {
    fun trackScreen(screen: String, className: String)
    fun trackEvent(event: DKAnalyticsEvent, properties: Map<DKAnalyticsEventKey, *>)
}

enum class DKAnalyticsEvent { TRIP_OPEN }

enum class DKAnalyticsEventKey { ITIN_ID }
