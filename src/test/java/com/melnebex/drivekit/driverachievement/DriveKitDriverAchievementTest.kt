/*
 * Checks how badges, streaks and rankings fetched from the server are filtered, stored and served
 * again from cache. Each helper turns a DriveKitDriverAchievement listener call into a returned
 * value with `answer`, and signIn seeds the server state the fetch reads. The default sync type
 * fetches from the server and stores the result, while CACHE reads back only what an earlier fetch
 * saved. Unknown badge and streak themes are expected to be dropped.
 */
package com.melnebex.drivekit.driverachievement

import com.melnebex.StubRunner
import com.melnebex.drivekit.challenge.answer
import com.melnebex.drivekit.challenge.signIn
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.core.SynchronizationType.CACHE
import com.melnebex.drivekit.databaseutils.entity.Badge
import com.melnebex.drivekit.databaseutils.entity.Level
import com.melnebex.drivekit.databaseutils.entity.Ranking
import com.melnebex.drivekit.databaseutils.entity.RankingType
import com.melnebex.drivekit.databaseutils.entity.Streak
import com.melnebex.drivekit.databaseutils.entity.StreakTheme
import com.melnebex.drivekit.driverachievement.ranking.RankingPeriod
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubRunner::class)
class DriveKitDriverAchievementTest {

    /**
     * Returns status, stored badges and the count of newly reached levels, exactly as handed to
     * the listener.
     */
    private fun badges(type: SynchronizationType = SynchronizationType.DEFAULT) =
        answer<Triple<BadgeSyncStatus, List<Badge>, Int>> { got ->
            DriveKitDriverAchievement.getBadges(object : BadgesQueryListener {
                override fun onResponse(status: BadgeSyncStatus, badges: List<Badge>, newAcquiredBadgesCount: Int) =
                    got(Triple(status, badges, newAcquiredBadgesCount))
            }, type)
        }

    private fun streaks(type: SynchronizationType = SynchronizationType.DEFAULT) =
        answer<Pair<StreakSyncStatus, List<Streak>>> { got ->
            DriveKitDriverAchievement.getStreaks(object : StreaksQueryListener {
                override fun onResponse(status: StreakSyncStatus, streaks: List<Streak>) = got(status to streaks)
            }, type)
        }

    /**
     * The null group and the 5 are passed by position. The ranking comes back with group "All" and
     * keeps 5 drivers out of the 7 the server sends.
     */
    private fun ranking(period: RankingPeriod, type: SynchronizationType = SynchronizationType.DEFAULT) =
        answer<Pair<RankingSyncStatus, Ranking?>> { got ->
            DriveKitDriverAchievement.getRanking(RankingType.SAFETY, object : RankingQueryListener {
                override fun onResponse(status: RankingSyncStatus, ranking: Ranking?) = got(status to ranking)
            }, null, 5, period, type)
        }

    /**
     * In the counts below, progress 10.0 against threshold 5.0 counts as a reached level, while
     * 10.0 against 20.0 does not.
     */
    private fun level(progress: Double, threshold: Double) = mapOf("nameKey" to "n", "progressValue" to progress, "threshold" to threshold)

    @Test
    fun badgesAreStoredAndNewlyReachedLevelsCounted() {
        val server = signIn("badges" to arrayListOf(
            mapOf("themeKey" to "badge_braking_theme", "levels" to listOf(level(10.0, 5.0), level(10.0, 20.0))),
            mapOf("themeKey" to "unknown_theme", "levels" to listOf(level(1.0, 1.0)))
        ))
        // Clears stored achievements so the newly reached count is measured against an empty
        // store.
        DriveKitDriverAchievement.reset()
        // The unknown theme is dropped. Of the braking badge's two levels only the first is
        // reached, so `unlocked` is 1, yet both levels are stored as BRONZE and SILVER.
        val (status, stored, unlocked) = badges()
        assertEquals(BadgeSyncStatus.NO_ERROR to 1, status to unlocked)
        assertEquals(listOf(Level.BRONZE, Level.SILVER), stored.single().badgeCharacteristics.map { it.level })

        // The second level now has 30.0 against 20.0, so this fetch counts exactly one newly
        // reached level.
        server.state["badges"] = arrayListOf(mapOf("themeKey" to "badge_braking_theme", "levels" to listOf(level(10.0, 5.0), level(30.0, 20.0))))
        assertEquals(1, badges().third)
        // The cache read reports no new levels but returns the stored progress of 30.0 from the
        // last fetch.
        val cached = badges(CACHE)
        assertEquals(BadgeSyncStatus.CACHE_DATA_ONLY to 0, cached.first to cached.third)
        assertEquals(30.0, cached.second.single().badgeCharacteristics[1].progressValue, 0.0)
    }

    @Test
    fun streaksAreStoredAndCached() {
        val result = mapOf("tripNumber" to 3, "distance" to 40.5, "startDate" to "2024-05-01T00:00:00.000+0000")
        // The UNKNOWN theme is dropped, so only the SAFETY streak with 3 trips remains.
        signIn("streaks" to arrayListOf(
            mapOf("theme" to "SAFETY", "current" to result, "best" to result),
            mapOf("theme" to "UNKNOWN", "current" to result, "best" to result)
        ))
        val (status, streaks) = streaks()
        assertEquals(StreakSyncStatus.NO_ERROR, status)
        assertEquals(listOf(StreakTheme.SAFETY to 3), streaks.map { it.theme to it.current.tripNumber })
        // Reading from cache returns the same streak list the server fetch stored.
        assertEquals(StreakSyncStatus.CACHE_DATA_ONLY to streaks, streaks(CACHE))
    }

    @Test
    fun rankingIsStoredForItsTypePeriodAndGroup() {
        // Seven drivers ranked 1 to 7 with scores 9.0 down to 3.0.
        val drivers = (1..7).map { mapOf("rank" to it, "nickname" to "d$it", "score" to 10.0 - it) }
        // The server answers per key of type, period and group. Only WEEKLY "All" exists, so
        // MONTHLY has nothing to return.
        signIn("rankings" to hashMapOf("safety/WEEKLY/All" to mapOf("driverRank" to 2, "nbDrivers" to 7, "drivers" to drivers)))
        val (status, ranking) = ranking(RankingPeriod.WEEKLY)
        assertEquals(RankingSyncStatus.NO_ERROR, status)
        assertEquals(listOf(2, 7, 5), listOf(ranking!!.driverRank, ranking.nbDrivers, ranking.drivers.size))
        assertEquals("All" to "WEEKLY", ranking.groupName to ranking.period)
        assertEquals(RankingSyncStatus.CACHE_DATA_ONLY to ranking, ranking(RankingPeriod.WEEKLY, CACHE))
        // With no MONTHLY entry on the server and none in cache, the status reports a failed sync
        // and the ranking is null.
        assertEquals(RankingSyncStatus.FAILED_TO_SYNC_RANKING_CACHE_ONLY to null, ranking(RankingPeriod.MONTHLY))
    }
}
