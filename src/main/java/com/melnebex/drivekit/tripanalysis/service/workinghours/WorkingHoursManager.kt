/*
 * Decides from locally stored working hours whether a moment falls in business or personal time,
 * and keeps those settings in sync with the server. getLogbookType reads the cached
 * DKWorkingHours, finds the entry for the calendar's weekday, decides whether the time lies inside
 * the slot and maps the chosen slot status to a LogbookType. syncWorkingHours and
 * updateWorkingHours only queue network requests. Their results arrive through listeners
 * registered with NetworkingTaskManager under fixed tags, and the sync listener stores the fetched
 * settings for later reads.
 */
package com.melnebex.drivekit.tripanalysis.service.workinghours

import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.tripanalysis.TripAnalysisEndpoints
import com.melnebex.drivekit.tripanalysis.entity.LogbookType
import java.util.Calendar

object WorkingHoursManager {

    /**
     * Returns UNKNOWN when no settings are cached, they are disabled, or the weekday has no entry,
     * and returns null when the chosen slot status is DISABLED.
     */
    fun getLogbookType(calendar: Calendar): LogbookType? {
        val workingHours = getWorkingHours()
        return if (workingHours == null || !workingHours.enable) {
            LogbookType.UNKNOWN
        }
        else {
            val currDayConf = findDayConfiguration(calendar, workingHours.dayConfiguration)
            if(currDayConf != null) {
                // A whole day off ignores the times: insideSlot is just the reverse flag, so a
                // plain day off falls to outsideHours.
                var insideSlot = if (currDayConf.entireDayOff)
                    currDayConf.reverse
                else {
                    val minutes = calendar.toMinutesOfDay()
                    // The end is exclusive: with startTime 8.5 and endTime 18.0 the slot covers
                    // minutes 510 to 1079, so 17:59 is inside and 18:00 is not.
                    val inside =
                        minutes >= currDayConf.toStartMinutes() && minutes < currDayConf.toEndMinutes()
                    if (currDayConf.reverse) !inside else inside
                }

                // When insideSlot is true, insideHours applies; otherwise outsideHours applies.
                val slotStatus = if (insideSlot) workingHours.insideHours else workingHours.outsideHours
                when(slotStatus) {
                    DKWorkingHoursTimeSlotStatus.BUSINESS -> LogbookType.PRO
                    DKWorkingHoursTimeSlotStatus.PERSONAL -> LogbookType.PERSO
                    DKWorkingHoursTimeSlotStatus.DISABLED -> null
                }
            }
            else {
                LogbookType.UNKNOWN
            }

        }
    }

    private fun findDayConfiguration(calendar: Calendar, dayConfiguration: List<DKWorkingHoursDayConfiguration>): DKWorkingHoursDayConfiguration? {
        val day = DKDay.fromCalendarDay(calendar[Calendar.DAY_OF_WEEK])
        return dayConfiguration.find { it.day == day }
    }

    fun syncWorkingHours(listener: SyncWorkingHoursQueryListener) {
        // registerCallback succeeds only when no sync is pending. A second call during one
        // replaces the callback without sending another request, and the callback clears itself
        // when the sync finishes.
        if (getSyncListener().registerCallback(object : SyncWorkingHoursCallback {
                override fun onSyncFinished(
                    status: SyncWorkingHoursStatus,
                    workingHours: DKWorkingHours?
                ) {
                    getSyncListener().registerCallback(null)
                    listener.onResponse(status, workingHours)
                }
            })) {
            NetworkingTaskManager.addRequest(
                Method.GET,
                TripAnalysisEndpoints.getWorkingHoursEndpoint(),
                "drivekit-working-hours-sync",
                null,
                null,
                null,
                true
            )
        }
    }

    fun updateWorkingHours(
        listener: UpdateWorkingHoursQueryListener,
        workingHours: DKWorkingHours
    ) {
        val updateListener = UpdateWorkingHoursRequestListener(workingHours, object : UpdateWorkingHoursCallback{
            override fun onUpdateFinished(status: UpdateWorkingHoursStatus) {
                NetworkingTaskManager.unregisterRequestListener("drivekit-working-hours-update")
                listener.onResponse(status)
            }
        })
        // Registered before the request is queued so the answer has a listener, and removed again
        // once the update finishes.
        NetworkingTaskManager.registerRequestListener("drivekit-working-hours-update", updateListener)
        val body = WorkingHoursDataRequest(
            workingHours.enable,
            workingHours.insideHours.name,
            workingHours.outsideHours.name,
            workingHours.dayConfiguration.map {
                DKWorkingHoursDayConfigurationDataRequest(it.day.toString(), it.entireDayOff, it.reverse, it.startTime, it.endTime)
            })
        NetworkingTaskManager.addRequest(
            Method.POST,
            TripAnalysisEndpoints.getWorkingHoursEndpoint(),
            "drivekit-working-hours-update",
            null,
            null,
            body,
            true
        )
    }

    /**
     * True whenever getLogbookType is not null, which includes UNKNOWN results.
     */
    fun isWorkingHoursActive(): Boolean = getLogbookType(Calendar.getInstance()) != null

    /**
     * Declared before the init block so it is already built when it is registered there.
     */
    private val syncListener = WorkingHoursSyncListener()

    init {
        NetworkingTaskManager.registerRequestListener("drivekit-working-hours-sync", syncListener)
    }

    fun getWorkingHours(): DKWorkingHours? {
        return DriveKitSharedPreferencesUtils.getSerializable(
                "drivekit-working-hours",
                DKWorkingHours::class.java
            )
    }

    private fun getSyncListener() = syncListener

    /**
     * Times are hours as decimals; a missing time counts as 0, that is midnight.
     */
    private fun DKWorkingHoursDayConfiguration.toEndMinutes() = ((endTime ?: 0.0) * 60.0).toInt()

    private fun DKWorkingHoursDayConfiguration.toStartMinutes() = ((startTime ?: 0.0) * 60.0).toInt()

    private fun Calendar.toMinutesOfDay() = get(Calendar.HOUR_OF_DAY)* 60 + get(Calendar.MINUTE)

}
