/*
 * Carries working-hours settings to and from the server and handles the result of an update. The
 * request and the sync response have the same shape: an enable flag, the inside and outside labels
 * as strings, and one configuration per day. Each day's reverse, start and end may be null.
 * UpdateWorkingHoursRequestListener holds the settings that were sent and reports SUCCESS or
 * FAILED to its callback once per answer.
 */
package com.melnebex.drivekit.tripanalysis.service.workinghours

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import java.io.Serializable

/** Body of the working-hours update, with enums sent by name. */
data class WorkingHoursDataRequest(
    val enable: Boolean,
    val insideHours: String,
    val outsideHours: String,
    val dayConfiguration: List<DKWorkingHoursDayConfigurationDataRequest>
) : Serializable

data class DKWorkingHoursDayConfigurationDataRequest(
    val day: String,
    val entireDayOff: Boolean,
    val reverse: Boolean?,
    val startTime: Double?,
    val endTime: Double?
) : Serializable

/** The server's working hours, in the same shape as the update body. */
class WorkingHoursSyncResponse(
    val enable: Boolean,
    val insideHours: String,
    val outsideHours: String,
    val dayConfiguration: List<DKWorkingHoursDayConfigurationDataRequest>
)

/** On success the sent working hours become the cached ones. */
internal class UpdateWorkingHoursRequestListener(
    private val workingHours: DKWorkingHours,
    private val callback: UpdateWorkingHoursCallback
) : RequestListener(Any::class.java) {

    override fun onResponse(response: Any?) {
        // The settings are cached before the callback runs, so code that reacts to SUCCESS already
        // reads the new ones. Any answer body counts as success.
        DriveKitSharedPreferencesUtils.setSerializable("drivekit-working-hours", workingHours)
        callback.onUpdateFinished(UpdateWorkingHoursStatus.SUCCESS)
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        // On error the cache is left alone, so it still holds the last successful update.
        DriveKitLog.e("DriveKit Trip Analysis", "Failed to update working hours with status code : $httpStatusCode")
        callback.onUpdateFinished(UpdateWorkingHoursStatus.FAILED)
    }
}
