/*
 * Fetches the driver's streaks, badges and rankings either straight from the local database
 * (CACHE) or by queuing a GET request whose response goes to a listener registered under a request
 * id. Streaks and badges each use one long-lived listener, registered under a fixed id when this
 * object is first accessed. A notifier passed to that listener reads the stored data back and
 * answers the caller. Rankings register a new listener per type, period and group just before
 * adding the request under the same id.
 */
package com.melnebex.drivekit.driverachievement

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.databaseutils.entity.RankingType
import com.melnebex.drivekit.dbachievementaccess.DbAchievementAccess
import com.melnebex.drivekit.driverachievement.badge.BadgeRequestListener
import com.melnebex.drivekit.driverachievement.ranking.RankingPeriod
import com.melnebex.drivekit.driverachievement.ranking.RankingRequestListener
import com.melnebex.drivekit.driverachievement.streak.StreakRequestListener

object DriveKitDriverAchievement {

    internal val requestStreakListener = StreakRequestListener()
    internal
    val requestBadgeListener = BadgeRequestListener()

    /**
     * Runs on first access to the object, so both fixed ids have listeners before any request
     * using them can be added.
     */
    init {
        NetworkingTaskManager.registerRequestListener("drive-kit-streak-sync-id", requestStreakListener)
        NetworkingTaskManager.registerRequestListener("drive-kit-badge-sync-id", requestBadgeListener)
    }

    /**
     * Generates Java overloads so Java callers can omit synchronizationType.
     */
    @JvmOverloads
    fun getStreaks(listener: StreaksQueryListener, synchronizationType: SynchronizationType = SynchronizationType.DEFAULT) {
        when(synchronizationType) {
            SynchronizationType.DEFAULT -> {
                val notifier = StreakSyncNotifier(listener)
                // The request is added only when registerCallback returns true; StreakSyncNotifier
                // passes null to it once a result arrives.
                val shouldSendRequest = requestStreakListener.registerCallback(notifier)

                if(shouldSendRequest) {
                    val params = hashMapOf("version" to "1")
                    NetworkingTaskManager.addRequest(
                        Method.GET,
                        AchievementUrls.streakSyncUrl(),
                        "drive-kit-streak-sync-id",
                        null,
                        params,
                        null,
                        true
                    )
                }
            }
            // The cache path answers synchronously and never touches the network.
            SynchronizationType.CACHE -> {
                val streaks = DbAchievementAccess.findAllStreaks()
                listener.onResponse(StreakSyncStatus.CACHE_DATA_ONLY, streaks)
            }
        }

    }

    @JvmOverloads
    fun getBadges(listener: BadgesQueryListener, synchronizationType: SynchronizationType = SynchronizationType.DEFAULT) {
        when(synchronizationType) {
            SynchronizationType.DEFAULT -> {
                val badgeNotifier = BadgeSyncNotifier(listener)
                // Returns false while an earlier badge sync is pending; the new notifier then
                // replaces the old one and receives that pending result, and no second request is
                // sent.
                val shouldSendRequest = requestBadgeListener.registerCallback(badgeNotifier)
                if(shouldSendRequest) {
                    val params = hashMapOf("dkbadgeversion" to "2")
                    NetworkingTaskManager.addRequest(
                        Method.GET,
                        AchievementUrls.badgeSyncUrl(),
                        "drive-kit-badge-sync-id",
                        null,
                        params,
                        null,
                        true
                    )
                }
            }
            SynchronizationType.CACHE -> {
                val badges = DbAchievementAccess.findAllBadges()
                // A cache read reports 0 newly unlocked badges, since nothing is compared against
                // a fresh download.
                listener.onResponse(BadgeSyncStatus.CACHE_DATA_ONLY, badges, 0)
            }
        }

    }

    @JvmOverloads
    fun getRanking(
        rankingType: RankingType,
        listener: RankingQueryListener,
        groupName: String? = null,
        rankingDepth: Int = 5,
        rankingPeriod: RankingPeriod = RankingPeriod.WEEKLY,
        synchronizationType: SynchronizationType = SynchronizationType.DEFAULT
    ) {
        // A null group becomes "All", and that same value goes into the listener id, the request
        // params and the cache lookup, so all three agree.
        val usedGroupName = groupName ?: "All"
        when(synchronizationType) {
            SynchronizationType.DEFAULT -> {
                val notifier = RankingQueryNotifier(rankingType, rankingPeriod, usedGroupName, listener)
                // Registration must come before addRequest so the response under this id finds its
                // listener; each call registers a new listener for the id.
                NetworkingTaskManager.registerRequestListener(
                    AchievementUrls.rankingListenerId(
                        rankingType.value,
                        rankingPeriod.value,
                        usedGroupName
                    ),
                    RankingRequestListener(rankingType, rankingPeriod, usedGroupName, notifier)
                )

                // rankingDepth is sent as text, so the default 5 becomes "5".
                val params = hashMapOf(
                    "rankingDepth" to rankingDepth.toString(),
                    "rankingType" to rankingType.value,
                    "rankingPeriod" to rankingPeriod.value,
                    "groupName" to usedGroupName
                )
                NetworkingTaskManager.addRequest(
                    Method.GET,
                    AchievementUrls.rankingUrl(),
                    AchievementUrls.rankingListenerId(
                        rankingType.value,
                        rankingPeriod.value,
                        usedGroupName
                    ),
                    null,
                    params,
                    null,
                    true
                )
            }
            SynchronizationType.CACHE -> {
                val ranking = DbAchievementAccess.findRankingByTypeAndPeriodAndGroupName(rankingType, rankingPeriod.value, usedGroupName)
                // With no cached ranking for this type, period and group, the listener is never
                // called.
                if(ranking != null) {
                    listener.onResponse(
                        RankingSyncStatus.CACHE_DATA_ONLY,
                        ranking
                    )
                }
            }
        }
    }

    /**
     * Clears stored achievement data and logs; registered listeners and any pending callbacks are
     * left as they are.
     */
    fun reset() {
        DbAchievementAccess.reset()
        DriveKitLog.i("DriveKit Driver Achievement", "Module has been reset")
    }
}
