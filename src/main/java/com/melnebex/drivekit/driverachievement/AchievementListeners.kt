/*
 * Callback contracts and status enums for the achievement module. Query listeners receive a status
 * together with whatever data is available, while the sync callbacks report only success and, for
 * badges, the number of unlocked badges. RankingQueryNotifier passes NO_ERROR on success and
 * FAILED_TO_SYNC_RANKING_CACHE_ONLY on failure, along with the ranking read from the database.
 */
package com.melnebex.drivekit.driverachievement

import com.melnebex.drivekit.databaseutils.entity.Badge
import com.melnebex.drivekit.databaseutils.entity.Ranking
import com.melnebex.drivekit.databaseutils.entity.Streak

interface StreaksQueryListener {
    fun onResponse(status: StreakSyncStatus, streaks: List<Streak>)
}

interface BadgesQueryListener {
    fun onResponse(status: BadgeSyncStatus, badges: List<Badge>, newAcquiredBadgesCount: Int)
}

interface RankingQueryListener {
    fun onResponse(status: RankingSyncStatus, ranking: Ranking?)
}

interface StreakSyncCallback {
    fun onSyncResult(success: Boolean)
}

interface BadgeSyncCallback {
    fun onSyncResult(success: Boolean, unlockedBadges: Int)
}

enum class StreakSyncStatus { NO_ERROR, CACHE_DATA_ONLY, FAILED_TO_SYNC_STREAKS_CACHE_ONLY }

enum class BadgeSyncStatus { NO_ERROR, CACHE_DATA_ONLY, FAILED_TO_SYNC_BADGES_CACHE_ONLY }

enum class RankingSyncStatus { NO_ERROR, CACHE_DATA_ONLY, FAILED_TO_SYNC_RANKING_CACHE_ONLY }
