/*
 * Holds the trip analysis module, which stays null until something assigns one.
 */
package com.melnebex.drivekit.core.module

class DKModuleManager {
    var tripAnalysis: DKTripAnalysisModule? = null
}
