/*
 * Handles the streak sync response. Each StreakResponse with a known theme becomes a Streak, and
 * the whole set replaces the stored streaks before the registered callback is told the result. The
 * callback field marks whether a sync is already pending.
 */
package com.melnebex.drivekit.driverachievement.streak

import com.google.gson.reflect.TypeToken
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.databaseutils.entity.Streak
import com.melnebex.drivekit.databaseutils.entity.StreakResult
import com.melnebex.drivekit.databaseutils.entity.StreakTheme
import com.melnebex.drivekit.dbachievementaccess.DbAchievementAccess
import com.melnebex.drivekit.driverachievement.StreakSyncCallback

/**
 * The TypeToken captures the generic List<StreakResponse> type, which a plain class literal would
 * lose.
 */
internal class StreakRequestListener : RequestListener(object : TypeToken<List<StreakResponse>>() {}.type) {

    // null means no sync is pending. This class never sets it back to null itself, so after a
    // result registerCallback reports busy until a caller passes null.
    private var callback: StreakSyncCallback? = null

    // Returns true when no sync was pending. The new callback replaces the pending one.
    fun registerCallback(newCallback: StreakSyncCallback?): Boolean {
        val isFree = callback == null
        callback = newCallback
        return isFree
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e(
            "DriveKit Driver Achievement",
            "Failed to synchronize Streaks with status code : $httpStatusCode, errorType : $errorType and message : $message"
        )
        // Stored streaks are left untouched on error.
        callback?.onSyncResult(false)
    }

    override fun onResponse(response: Any?) {
        // Unknown themes come back as a null theme and are dropped.
        val streaks = (response as List<StreakResponse>).mapNotNull { streakResponse -> streakResponse.theme?.let { Streak(it, streakResponse.current, streakResponse.best) } }
        // Saving happens before the callback, so a callback that reads streaks sees the new set.
        // The save replaces every stored streak, so themes missing from the response disappear.
        DbAchievementAccess.saveStreaks(streaks)
        callback?.onSyncResult(true)
    }
}

/**
 * theme is nullable so that an unrecognised theme name can still be parsed and then skipped.
 */
internal class StreakResponse(val theme: StreakTheme?, val current: StreakResult, val best: StreakResult)
