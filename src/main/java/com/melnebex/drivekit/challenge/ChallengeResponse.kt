/*
 * Shapes of the challenge service's JSON: a challenge with its conditions, groups and texts, a
 * detail that holds only trip ids, and a join reply with an optional message. itinIds is nullable,
 * and ChallengeDetailRequestListener stores it as empty when it is absent.
 */
package com.melnebex.drivekit.challenge

import java.util.Date

class ChallengeResponse(
    val id: String, val title: String?, val description: String?, val conditionsDescription: String?,
    val startDate: Date?, val endDate: Date?, val conditions: Map<String, Any>, val rankKey: String?,
    val themeCode: Int, val iconCode: Int, val type: Int, val registered: Boolean, val conditionsFilled: Boolean,
    val driverConditions: Map<String, Any>, val groups: List<GroupResponse>, val rules: String?,
    val optinText: String?, val status: String
)

class GroupResponse(val id: String, val label: String?)

class ChallengeDetailResponse(val itinIds: List<String>?)

class JoinChallengeResponse(val message: String?)
