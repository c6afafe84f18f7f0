/*
 * Handles the answer to the working hours sync request. A success is converted into
 * DKWorkingHours, cached in shared preferences and passed to the pending callback. A failure is
 * logged and answered with whatever is already cached. WorkingHoursManager registers one instance
 * under the sync tag and sets the callback for each sync.
 */
package com.melnebex.drivekit.tripanalysis.service.workinghours

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.google.gson.reflect.TypeToken

class WorkingHoursSyncListener : RequestListener(object :
        TypeToken<WorkingHoursSyncResponse>() {}.type) {

    private var callback: SyncWorkingHoursCallback? = null
    // Returns true only when no callback was set before; the new value, null included, always
    // replaces the old one.
    fun registerCallback(callback: SyncWorkingHoursCallback?): Boolean {
        val hasCallbackAlreadyRegistered = this.callback != null
        this.callback = callback
        return !hasCallbackAlreadyRegistered
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e(
            "DriveKit Trip Analysis",
            "Failed to sync working hours with status code : $httpStatusCode, errorType : $errorType and message : $message"
        )
        // The status tells callers the data is the cached copy, which may be null.
        callback?.onSyncFinished(
            SyncWorkingHoursStatus.FAILED_TO_SYNC_CACHE_ONLY,
            WorkingHoursManager.getWorkingHours()
        )
    }

    override fun onResponse(data: Any?) {
        val response = data as WorkingHoursSyncResponse
        val dayConf = mutableListOf<DKWorkingHoursDayConfiguration>()
        response.dayConfiguration.forEach{
            dayConf.add(DKWorkingHoursDayConfiguration(
                when(it.day) {
                    "MONDAY" -> DKDay.MONDAY
                    "THURSDAY" -> DKDay.THURSDAY
                    "SUNDAY" -> DKDay.SUNDAY
                    "SATURDAY" -> DKDay.SATURDAY
                    "TUESDAY" -> DKDay.TUESDAY
                    "WEDNESDAY" -> DKDay.WEDNESDAY
                    "FRIDAY" -> DKDay.FRIDAY
                    else -> DKDay.MONDAY
                },
                it.entireDayOff,
                it.reverse ?: false,
                it.startTime,
                it.endTime
            ))
        }
        val workingHours = DKWorkingHours(response.enable,
            DKWorkingHoursTimeSlotStatus.fromString(response.insideHours),
            DKWorkingHoursTimeSlotStatus.fromString(response.outsideHours),
            dayConf)

        // Saved before the callback runs so that a listener reading getWorkingHours sees the new
        // settings.
        DriveKitSharedPreferencesUtils.setSerializable(
            "drivekit-working-hours",
            workingHours
        )

        callback?.onSyncFinished(
            SyncWorkingHoursStatus.SUCCESS,
            workingHours
        )
    }

}
