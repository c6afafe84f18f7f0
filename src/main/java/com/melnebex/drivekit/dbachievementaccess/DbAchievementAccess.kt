/*
 * Local storage for the driver-achievement data: streaks, badges and rankings, each in its own
 * table. Streaks are replaced wholesale, badges are only appended, and each ranking lives under a
 * composite text key. Request listeners write here first and then read results back for their
 * callers.
 */
package com.melnebex.drivekit.dbachievementaccess

import com.melnebex.drivekit.databaseutils.deleteRows
import com.melnebex.drivekit.databaseutils.entity.Badge
import com.melnebex.drivekit.databaseutils.entity.Ranking
import com.melnebex.drivekit.databaseutils.entity.RankingType
import com.melnebex.drivekit.databaseutils.entity.Streak
import com.melnebex.drivekit.databaseutils.insertRow
import com.melnebex.drivekit.databaseutils.rows
import com.melnebex.drivekit.databaseutils.transaction

object DbAchievementAccess {
    fun findAllStreaks(): List<Streak> = rows("streak", Streak::class.java)

    /**
     * The delete and the inserts share one transaction, so readers never see a half-replaced
     * table. Saving an empty list leaves no streaks.
     */
    fun saveStreaks(streaks: List<Streak>) = transaction {
        deleteRows("streak")
        streaks.forEach { insertRow("streak", it.theme.name, null, it) }
    }

    fun findAllBadges(): List<Badge> = rows("badge", Badge::class.java)

    fun deleteAllBadges() = deleteRows("badge")

    /**
     * Appends without deleting first. To replace the badge set, callers must run deleteAllBadges
     * before this.
     */
    fun saveBadges(badges: List<Badge>) = transaction { badges.forEach { insertRow("badge", it.themeKey, null, it) } }

    fun findRankingByTypeAndPeriodAndGroupName(type: RankingType, period: String, groupName: String): Ranking? =
        rows("ranking", Ranking::class.java, "id = ?", rankingKey(type, period, groupName)).firstOrNull()

    /**
     * Deleting by key before inserting keeps one row per type/period/group combination.
     */
    fun saveRanking(ranking: Ranking) = transaction {
        val key = rankingKey(ranking.type, ranking.period, ranking.groupName)
        deleteRows("ranking", "id = ?", key)
        insertRow("ranking", key, null, ranking)
    }

    /**
     * Runs three separate deletes outside any transaction.
     */
    fun reset() = listOf("streak", "badge", "ranking").forEach { deleteRows(it) }

    /**
     * For example, SAFETY, "WEEKLY" and "team" give "safety/WEEKLY/team". A groupName containing
     * "/" can therefore make two different triples share a key.
     */
    private fun rankingKey(type: RankingType, period: String, groupName: String) = "${type.value}/$period/$groupName"
}
