/*
 * Handles the badge sync response by turning each downloaded badge into a database entity,
 * replacing the stored badges and telling one registered callback how many more badge levels are
 * now reached than before. A type token for List<BadgeResponse> is handed to the RequestListener
 * base, and onResponse casts its argument to that list. getBadges registers a callback through
 * registerCallback before sending the request; the notifier passes null once it has answered,
 * which marks the listener idle again.
 */
package com.melnebex.drivekit.driverachievement.badge

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.databaseutils.entity.Badge
import com.melnebex.drivekit.databaseutils.entity.BadgeCategory
import com.melnebex.drivekit.databaseutils.entity.BadgeCharacteristics
import com.melnebex.drivekit.databaseutils.entity.Level
import com.melnebex.drivekit.dbachievementaccess.DbAchievementAccess
import com.melnebex.drivekit.driverachievement.BadgeSyncCallback
import com.google.gson.reflect.TypeToken
import kotlin.math.max

internal class BadgeRequestListener: RequestListener(object : TypeToken<List<BadgeResponse>>() {}.type) {

    // Null means idle; registerCallback uses it as the busy flag.
    private var callback: BadgeSyncCallback? = null

    // Returns true when no synchronization was already pending
    fun registerCallback(newCallback: BadgeSyncCallback?): Boolean {
        // Example: registerCallback(a) when idle returns true; registerCallback(b) then returns
        // false and b replaces a; registerCallback(null) returns false and leaves the listener
        // idle.
        val isBusy = (callback != null)
        callback = newCallback
        return !isBusy
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e(
            "DriveKit Driver Achievement",
            "Failed to synchronize Badges with status code : $httpStatusCode, errorType : $errorType and message : $message"
        )
        // A failure reports 0 unlocked badges and leaves the stored badges untouched.
        callback?.onSyncResult(false, 0)
    }

    override fun onResponse(response: Any?) {
        // Entries whose theme toBadge cannot map become null and are dropped just below.
        val badgesResponse = response as List<BadgeResponse>
        val badges = mutableListOf<Badge>()
        // Read before deleteAllBadges below, because lastBalance must count the old data.
        val previousBadges = DbAchievementAccess.findAllBadges()

        badgesResponse.forEach { badgeResponse ->
            val  newBadge = toBadge(badgeResponse)
            newBadge?.let {
                badges.add(it)
            }
        }


        // Both count levels whose progressValue has reached its threshold, before and after the
        // sync. Example: 3 reached before and 5 now reports 2. If fewer are reached now, max
        // clamps the result to 0.
        var lastBalance = 0
        var currentBalance = 0

        // An empty or fully unmapped response keeps the stored badges and reports 0, since both
        // counts stay 0.
        if (badges.isNotEmpty()) {
            previousBadges.forEach {
                it.badgeCharacteristics.forEach {characteristic ->
                    if(characteristic.progressValue >= characteristic.threshold) {
                        lastBalance ++
                    }
                }
            }
            DbAchievementAccess.deleteAllBadges()
            badges.forEach {
                it.badgeCharacteristics.forEach {characteristic ->
                    if(characteristic.progressValue >= characteristic.threshold) {
                        currentBalance ++
                    }
                }
            }
            DbAchievementAccess.saveBadges(badges)
        }
        // Success is reported even when nothing was saved.
        callback?.onSyncResult(true, max(currentBalance - lastBalance, 0))
    }

    private fun toBadge(response: BadgeResponse) : Badge? {
        // Unknown theme keys give null, so those badges are skipped instead of being stored
        // without a category.
        val category = when(response.themeKey) {
            "badge_range_short_theme", "badge_range_long_theme", "badge_range_average_theme", "badge_night_trip_theme",
            "badge_rain_trip_theme",  "badge_extra_urban_distance_theme", "badge_urban_distance_theme",
            "badge_expressway_distance_theme", "badge_distance_beginer_theme", "badge_distance_intermediate_theme",
            "badge_distance_expert_theme", "badge_trip_number_theme" -> BadgeCategory.GENERIC

            "badge_braking_theme", "badge_acceleration_theme",  "badge_adherence_theme", "badge_safety_theme" -> BadgeCategory.SAFETY

            "badge_phone_call_theme" ->  BadgeCategory.CALL

            "badge_phone_distraction_theme" ->  BadgeCategory.PHONE_DISTRACTION

            "badge_efficiency_extra_urban_theme", "badge_efficiency_urban_theme", "badge_efficiency_expressway_theme" -> BadgeCategory.ECO_DRIVING
            else -> null
        }

        if(category == null) return null

        val characteristics = mutableListOf<BadgeCharacteristics>()
        // Each level's position in response.levels (0 for the first, 1 for the next) is found with
        // indexOf and passed to Level.getEnum.
        response.levels.forEach {level ->
            characteristics.add(
                BadgeCharacteristics(
                    level = Level.getEnum(response.levels.indexOf(level)),
                    nameKey = level.nameKey,
                    iconKey = level.iconKey,
                    defaultIconKey = level.defaultIconKey,
                    descriptionKey = level.descriptionKey,
                    progressKey = level.progressKey,
                    progressValue = level.progressValue,
                    congratsKey = level.congratsKey,
                    threshold = level.threshold
                )
            )
        }

        // The raw themeKey is stored next to the category derived from it.
        return Badge(
            themeKey = response.themeKey,
            badgeCharacteristics = characteristics,
            category = category
        )
    }
}
