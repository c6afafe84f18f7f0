/*
 * Handles the ranking request result. On success it builds a Ranking from the response plus the
 * type, period and group given at construction, saves it, and then notifies the notifier. On error
 * it logs the status and notifies failure.
 */
package com.melnebex.drivekit.driverachievement.ranking

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.databaseutils.entity.Ranking
import com.melnebex.drivekit.databaseutils.entity.RankingDriver
import com.melnebex.drivekit.databaseutils.entity.RankingType
import com.melnebex.drivekit.dbachievementaccess.DbAchievementAccess
import com.melnebex.drivekit.driverachievement.RankingQueryNotifier

class RankingRequestListener(
    private val rankingType: RankingType,
    private val rankingPeriod: RankingPeriod,
    private val groupName: String,
    private val notifier: RankingQueryNotifier
) : RequestListener(RankingResponse::class.java) {

    override fun onResponse(response: Any?) {
        // The cast assumes the superclass parsed the body into a RankingResponse. Any other type
        // throws a ClassCastException here.
        val rankingResponse = response as RankingResponse
        // A null drivers list is stored as an empty list, so a saved ranking always has a non-null
        // list.
        DbAchievementAccess.saveRanking(
            Ranking(rankingType, rankingPeriod.value, groupName, rankingResponse.driverRank, rankingResponse.nbDrivers, rankingResponse.drivers.orEmpty())
        )
        // Runs after the save, so the notifier's read from the database returns this new ranking.
        notifier.onSyncResult(true)
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e(
            "DriveKit Driver Achievement",
            "Failed to synchronize Ranking with status code : $httpStatusCode, errorType : $errorType and message : $message"
        )
        // Nothing is saved on error, so the notifier returns whatever ranking was stored earlier.
        notifier.onSyncResult(false)
    }
}

/**
 * drivers is nullable because the response may lack it. The listener turns a missing list into an
 * empty one.
 */
class RankingResponse(val driverRank: Int, val nbDrivers: Int, val drivers: List<RankingDriver>?)
