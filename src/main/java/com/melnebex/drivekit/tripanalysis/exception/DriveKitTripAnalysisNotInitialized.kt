/*
 * Thrown with a fixed message telling the caller initialize must run first.
 */
package com.melnebex.drivekit.tripanalysis.exception

class DriveKitTripAnalysisNotInitialized : Exception("DriveKitTripAnalysis.initialize must be called first")
