/*
 * Holds process-wide UI settings: colours and fonts stay null until initialize runs, and the
 * analytics listener stays null until configureAnalytics runs. The setters are private, so these
 * two calls are the only way to change the values.
 */
package com.melnebex.drivekit.common.ui

import com.melnebex.config.ColorConfig
import com.melnebex.config.FontConfig
import com.melnebex.drivekit.common.ui.analytics.DriveKitAnalyticsListener

object DriveKitUI {
    var colors: ColorConfig? = null
        private set
    var fonts: FontConfig? = null
        private set
    var analyticsListener: DriveKitAnalyticsListener? = null
        private set

    fun initialize(colors: ColorConfig, fonts: FontConfig) {
        this.colors = colors
        this.fonts = fonts
    }

    fun configureAnalytics(listener: DriveKitAnalyticsListener) {
        analyticsListener = listener
    }
}
