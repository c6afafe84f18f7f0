/*
 * Turns a finished badge sync into a reply to the caller's listener, with the success flag mapped
 * to a status, all stored badges and the count of newly reached levels.
 */
package com.melnebex.drivekit.driverachievement

import com.melnebex.drivekit.dbachievementaccess.DbAchievementAccess

internal class BadgeSyncNotifier(private val listener: BadgesQueryListener): BadgeSyncCallback {
    override fun onSyncResult(success: Boolean, unlockedBadges: Int) {
        // Passing null clears the pending callback in the badge listener, so the next getBadges
        // call sees it idle and sends a new request.
        DriveKitDriverAchievement.requestBadgeListener.registerCallback(null)
        val status = if(success) BadgeSyncStatus.NO_ERROR else BadgeSyncStatus.FAILED_TO_SYNC_BADGES_CACHE_ONLY
        listener.onResponse(
            status,
            DbAchievementAccess.findAllBadges(),
            unlockedBadges
        )
    }
}
