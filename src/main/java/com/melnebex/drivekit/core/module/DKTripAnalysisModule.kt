/*
 * Hook through which core code asks trip analysis to check for trips to repost.
 */
package com.melnebex.drivekit.core.module

interface DKTripAnalysisModule {
    fun checkTripToRepost()
}
