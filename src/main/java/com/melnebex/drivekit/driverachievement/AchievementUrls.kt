/*
 * Builds achievement endpoint URLs from DriveKit.config.baseUrl, read on every call, so a changed
 * base URL is picked up by the next request.
 */
package com.melnebex.drivekit.driverachievement

import com.melnebex.drivekit.core.DriveKit

object AchievementUrls {
    private fun base() = DriveKit.config.baseUrl + "/v2/drivekit/achievement"

    fun streakSyncUrl() = base() + "/streak"

    fun badgeSyncUrl() = base() + "/badge"

    fun rankingUrl() = base() + "/ranking"

    /**
     * For example, "safety", "WEEKLY" and "team" give "drive-kit-ranking-safety-WEEKLY-team". The
     * same text must be used to register and to unregister the listener.
     */
    fun rankingListenerId(type: String, period: String, groupName: String) = "drive-kit-ranking-$type-$period-$groupName"
}
