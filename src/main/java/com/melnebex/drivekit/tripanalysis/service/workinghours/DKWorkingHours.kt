/*
 * Declares the working-hours model and the status and callback types used to sync and update it. A
 * configuration holds an enable switch, one status for trips inside hours and one for outside, and
 * per-day settings; the model classes are Serializable.
 */
package com.melnebex.drivekit.tripanalysis.service.workinghours

import java.io.Serializable
import java.util.Calendar

data class DKWorkingHours(
    val enable: Boolean,
    val insideHours: DKWorkingHoursTimeSlotStatus,
    val outsideHours: DKWorkingHoursTimeSlotStatus,
    val dayConfiguration: List<DKWorkingHoursDayConfiguration>
) : Serializable

/** startTime and endTime are decimal hours: 8.5 is 08:30. */
data class DKWorkingHoursDayConfiguration(
    val day: DKDay,
    val entireDayOff: Boolean,
    val reverse: Boolean,
    val startTime: Double?,
    val endTime: Double?
) : Serializable

/**
 * Ties each day to its java.util.Calendar constant; fromCalendarDay returns null for a value that
 * matches none.
 */
enum class DKDay(private val calendarDay: Int) {
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY),
    SUNDAY(Calendar.SUNDAY);

    companion object {
        fun fromCalendarDay(day: Int): DKDay? = values().firstOrNull { it.calendarDay == day }
    }
}

enum class DKWorkingHoursTimeSlotStatus {
    BUSINESS,
    PERSONAL,
    DISABLED;

    companion object {
        /**
         * Null or unknown names, including a name in another case, fall back to DISABLED.
         */
        fun fromString(value: String?): DKWorkingHoursTimeSlotStatus =
            values().firstOrNull { it.name == value } ?: DISABLED
    }
}

enum class SyncWorkingHoursStatus {
    SUCCESS,
    FAILED_TO_SYNC_CACHE_ONLY
}

enum class UpdateWorkingHoursStatus {
    SUCCESS,
    FAILED
}

interface SyncWorkingHoursQueryListener {
    fun onResponse(status: SyncWorkingHoursStatus, workingHours: DKWorkingHours?)
}

interface SyncWorkingHoursCallback {
    fun onSyncFinished(status: SyncWorkingHoursStatus, workingHours: DKWorkingHours?)
}

interface UpdateWorkingHoursQueryListener {
    fun onResponse(status: UpdateWorkingHoursStatus)
}

interface UpdateWorkingHoursCallback {
    fun onUpdateFinished(status: UpdateWorkingHoursStatus)
}
