/*
 * The callbacks through which trip analysis reports to the host app. They cover trip start, each
 * recorded point, the posted trip with its analysis, saving for a later repost, beacon detection,
 * SDK state changes, potential starts, detected crashes and sent crash feedback.
 */
package com.melnebex.drivekit.tripanalysis

import com.melnebex.drivekit.tripanalysis.entity.PostGeneric
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse
import com.melnebex.drivekit.tripanalysis.entity.TripPoint
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackSeverity
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackType
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import com.melnebex.drivekit.tripanalysis.service.recorder.State

/**
 * Only one implementation is held at a time, in TripAnalysisConfig.tripListener.
 */
interface TripListener {
    fun tripStarted(startMode: StartMode)
    /**
     * Called per recorded point.
     */
    fun tripPoint(tripPoint: TripPoint)
    /**
     * Receives the trip that was posted alongside the analysis returned for it.
     */
    fun tripFinished(post: PostGeneric, response: PostGenericResponse)
    fun tripSavedForRepost()
    fun beaconDetected()
    fun sdkStateChanged(state: State)
    /**
     * Distinct from tripStarted: it signals a possible start, and recording may not follow.
     */
    fun potentialTripStart(startMode: StartMode)
    fun crashDetected(crashInfo: DKCrashInfo)
    fun crashFeedbackSent(crashInfo: DKCrashInfo, feedbackType: CrashFeedbackType, severity: CrashFeedbackSeverity)
}
