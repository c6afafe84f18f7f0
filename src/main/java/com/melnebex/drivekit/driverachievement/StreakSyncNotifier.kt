/*
 * Reports a finished streak sync to the caller's listener as NO_ERROR or
 * FAILED_TO_SYNC_STREAKS_CACHE_ONLY.
 */
package com.melnebex.drivekit.driverachievement

import com.melnebex.drivekit.dbachievementaccess.DbAchievementAccess

internal class StreakSyncNotifier(private val listener: StreaksQueryListener): StreakSyncCallback {
    override fun onSyncResult(success: Boolean) {
        DriveKitDriverAchievement.requestStreakListener.registerCallback(null)
        val status = if(success) StreakSyncStatus.NO_ERROR else StreakSyncStatus.FAILED_TO_SYNC_STREAKS_CACHE_ONLY
        // Stored streaks are read on both outcomes, so a failed sync still returns cached data.
        listener.onResponse(status, DbAchievementAccess.findAllStreaks())
    }
}
