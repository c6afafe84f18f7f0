/*
 * Immutable data classes and enums for challenges, coaching messages, badges, streaks and
 * rankings, as the Db*Access objects store and read them. Each enum with a getEnum companion turns
 * a raw code, name or index into a constant. It falls back to a catch-all constant instead of
 * throwing, so a value that no constant matches still loads.
 */
package com.melnebex.drivekit.databaseutils.entity

import java.util.Date

data class Challenge(
    val id: String, val title: String?, val description: String?, val conditionsDescription: String?,
    val startDate: Date?, val endDate: Date?, val conditions: Map<String, String>, val rankKey: String?,
    val themeCode: Int, val iconCode: Int, val type: Int, val registered: Boolean, val conditionsFilled: Boolean,
    val driverConditions: Map<String, String>, val groups: List<Group>, val rules: String?, val optinText: String?,
    val status: ChallengeStatus
)

/**
 * Carries no raw code and has no getEnum, so any conversion from stored text relies on the
 * constant names as written here.
 */
enum class ChallengeStatus { SCHEDULED, PENDING, FINISHED, ARCHIVED }

data class Group(val id: String, val label: String?)

data class ChallengeDetail(val challengeId: String, val itinIds: List<String>)

data class CoachingMessage(
    val id: String, val title: String?, val message: String?, val emissionDate: Date?, val startDate: Date?,
    val endDate: Date?, val isRead: Boolean, val senderFirstname: String?, val senderLastname: String?,
    val type: DKCoachingType, val theme: DKCoachingTheme, val reportType: DKReportType
)

/**
 * code is the text written to and matched against the coaching table's type column by
 * DbCoachingAccess.
 */
enum class DKCoachingType(private val code: String) {
    COACHING("COACHING"), TRIP("TRIP"), CHALLENGE("CHALLENGE"), OTHER("OTHER");

    /**
     * Returns the stored code, which equals the constant name for all four constants.
     */
    fun getType(): String = code

    companion object {
        /**
         * Matching is exact and case-sensitive. getEnum("TRIP") gives TRIP, while getEnum("trip"),
         * getEnum(null) or any unknown code gives OTHER.
         */
        @JvmStatic
        fun getEnum(code: String?): DKCoachingType = entries.find { it.code == code } ?: OTHER
    }
}

enum class DKCoachingTheme {
    SAFETY, ECO_DRIVING, DISTRACTION, SPEEDING, OTHER;

    companion object {
        /**
         * Matches the constant name exactly. For example "ECO_DRIVING" gives ECO_DRIVING, while
         * "eco_driving" or null gives OTHER.
         */
        @JvmStatic
        fun getEnum(name: String?): DKCoachingTheme = entries.find { it.name == name } ?: OTHER
    }
}

enum class DKReportType {
    SAFETY, ECO_DRIVING, DISTRACTION, SPEEDING, NONE;

    companion object {
        /**
         * Same lookup as DKCoachingTheme, but the fallback for null or an unknown name is NONE
         * rather than OTHER.
         */
        @JvmStatic
        fun getEnum(name: String?): DKReportType = entries.find { it.name == name } ?: NONE
    }
}

/**
 * themeKey doubles as the row id when DbAchievementAccess saves badges.
 */
data class Badge(val themeKey: String, val badgeCharacteristics: List<BadgeCharacteristics>, val category: BadgeCategory)

enum class BadgeCategory { GENERIC, SAFETY, CALL, PHONE_DISTRACTION, ECO_DRIVING }

data class BadgeCharacteristics(
    val level: Level, val nameKey: String?, val iconKey: String?, val defaultIconKey: String?,
    val descriptionKey: String?, val progressKey: String?, val congratsKey: String?, val progressValue: Double,
    val threshold: Double
)

/**
 * The order of the constants matters, because getEnum picks by position.
 */
enum class Level {
    BRONZE, SILVER, GOLD;

    companion object {
        /**
         * The index maps by declaration order: 0 gives BRONZE, 1 gives SILVER and 2 gives GOLD.
         * Any index outside 0..2, such as 5 or -1, also gives GOLD.
         */
        @JvmStatic
        fun getEnum(index: Int): Level = entries.getOrElse(index) { GOLD }
    }
}

enum class StreakTheme { PHONE_DISTRACTION, SAFETY, ACCELERATION, BRAKE, ADHERENCE, SPEEDING, CALL }

/**
 * theme.name becomes the row id in DbAchievementAccess.saveStreaks, so each theme has at most one
 * stored streak per save.
 */
data class Streak(val theme: StreakTheme, val current: StreakResult, val best: StreakResult)

data class StreakResult(
    val tripNumber: Int, val distance: Double, val duration: Double, val startDate: Date?, val endDate: Date?
)

/**
 * value is the lowercase-style text placed first in ranking row keys and ranking listener ids.
 * Changing it orphans rankings already stored under the old key.
 */
enum class RankingType(val value: String) {
    SAFETY("safety"), ECO_DRIVING("ecoDriving"), DISTRACTION("distraction"), SPEEDING("speeding")
}

/**
 * period holds RankingPeriod.value text. type, period and groupName together form the storage key.
 */
data class Ranking(
    val type: RankingType, val period: String, val groupName: String, val driverRank: Int, val nbDrivers: Int,
    val drivers: List<RankingDriver>
)

data class RankingDriver(val rank: Int, val nickname: String?, val distance: Double, val score: Double)
