/*
 * Response shapes for badge data. BadgeLevelResponse has the same fields as BadgeCharacteristics
 * except the level.
 */
package com.melnebex.drivekit.driverachievement.badge

class BadgeResponse(val themeKey: String, val levels: List<BadgeLevelResponse>)

class BadgeLevelResponse(
    val nameKey: String?, val iconKey: String?, val defaultIconKey: String?, val descriptionKey: String?,
    val progressKey: String?, val congratsKey: String?, val progressValue: Double, val threshold: Double
)
