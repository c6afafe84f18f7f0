/*
 * Pairs the crash feedback notification with a crash velocity threshold that defaults to 0.0.
 */
package com.melnebex.drivekit.tripanalysis.model.crashdetection

import java.io.Serializable

data class DKCrashFeedbackConfig(val notification: DKCrashFeedbackNotification,
                                 val crashVelocityThreshold: Double = 0.0
): Serializable
