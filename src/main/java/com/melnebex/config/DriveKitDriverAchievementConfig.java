/*
 * Lazily created singleton whose two public lists stay null until configure is called; configure
 * wraps the arrays fixed in the build and can be called again to reset them.
 */
package com.melnebex.config;

import com.melnebex.BuildConfig;
import com.melnebex.drivekit.databaseutils.entity.StreakTheme;
import com.melnebex.drivekit.driverachievement.ranking.RankingPeriod;

import java.util.Arrays;
import java.util.List;

/** The streak themes and ranking periods the achievement screens show, from the build's arrays. */
public class DriveKitDriverAchievementConfig {
    private static DriveKitDriverAchievementConfig instance;
    public List<StreakTheme> streakThemes;
    public List<RankingPeriod> rankingPeriods;

    public static DriveKitDriverAchievementConfig getInstance() {
        if (instance == null) {
            instance = new DriveKitDriverAchievementConfig();
        }
        return instance;
    }

    public void configure() {
        // Arrays.asList wraps the array rather than copying it, so the list is fixed-size and any
        // write to it changes BuildConfig's array.
        streakThemes = Arrays.asList(BuildConfig.STREAK_THEMES);
        rankingPeriods = Arrays.asList(BuildConfig.RANKING_PERIODS);
    }
}
