/*
 * Completes one ranking sync. It removes the request listener registered for this type, period and
 * group, then reports a status with the ranking read from the database.
 */
package com.melnebex.drivekit.driverachievement

import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.databaseutils.entity.RankingType
import com.melnebex.drivekit.dbachievementaccess.DbAchievementAccess
import com.melnebex.drivekit.driverachievement.ranking.RankingPeriod

class RankingQueryNotifier(
    private val rankingType: RankingType,
    private val rankingPeriod: RankingPeriod,
    private val groupName: String,
    private val listener: RankingQueryListener
) {
    fun onSyncResult(success: Boolean) {
        // Rebuilds the same id from the stored type, period and group, so it unregisters exactly
        // the listener this query registered.
        NetworkingTaskManager.unregisterRequestListener(
            AchievementUrls.rankingListenerId(rankingType.value, rankingPeriod.value, groupName)
        )
        // Reads from the database even after a failure, so the listener gets the previously cached
        // ranking, or null if none was ever saved.
        listener.onResponse(
            if (success) RankingSyncStatus.NO_ERROR else RankingSyncStatus.FAILED_TO_SYNC_RANKING_CACHE_ONLY,
            DbAchievementAccess.findRankingByTypeAndPeriodAndGroupName(rankingType, rankingPeriod.value, groupName)
        )
    }
}
