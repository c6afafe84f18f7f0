/*
 * value equals each constant's name. It is the period text stored in rankings and used in listener
 * ids.
 */
package com.melnebex.drivekit.driverachievement.ranking

enum class RankingPeriod(val value: String) {
    WEEKLY("WEEKLY"), MONTHLY("MONTHLY"), ALL_TIME("ALL_TIME")
}
