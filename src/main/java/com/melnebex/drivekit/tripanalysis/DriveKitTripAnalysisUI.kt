package com.melnebex.drivekit.tripanalysis

import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashFeedbackConfig

object DriveKitTripAnalysisUI {
    /** The number the crash feedback screen offers to call. */
    var roadsideAssistanceNumber: String? = null
        private set

    /** The UI module keeps no state of its own until crash feedback is enabled. */
    fun initialize() {
        roadsideAssistanceNumber = null
    }

    fun enableCrashFeedback(roadsideAssistanceNumber: String, config: DKCrashFeedbackConfig) {
        this.roadsideAssistanceNumber = roadsideAssistanceNumber
        DriveKitTripAnalysis.enableCrashFeedback(config)
    }
}
