/*
 * Checks working-hours sync and update against the stub server, then how the recorder reacts to
 * the stored hours. After signIn, a DEFAULT sync is expected to give a week whose Monday runs 8 to
 * 18 and is not off, as in the stub's default, and a CACHE read must give the same pair. An
 * accepted update must then show in both cache and server, while a rejected one changes neither.
 * The recorder steps rely on the hours stored just before them, so the steps must keep this order.
 */
package com.melnebex.drivekit.tripanalysis.workinghours

import com.melnebex.StubRunner
import com.melnebex.drivekit.challenge.answer
import com.melnebex.drivekit.challenge.signIn
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.service.recorder.InactiveState
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import com.melnebex.drivekit.tripanalysis.service.workinghours.DKDay
import com.melnebex.drivekit.tripanalysis.service.workinghours.DKWorkingHours
import com.melnebex.drivekit.tripanalysis.service.workinghours.DKWorkingHoursDayConfiguration
import com.melnebex.drivekit.tripanalysis.service.workinghours.DKWorkingHoursTimeSlotStatus
import com.melnebex.drivekit.tripanalysis.service.workinghours.SyncWorkingHoursQueryListener
import com.melnebex.drivekit.tripanalysis.service.workinghours.SyncWorkingHoursStatus
import com.melnebex.drivekit.tripanalysis.service.workinghours.UpdateWorkingHoursQueryListener
import com.melnebex.drivekit.tripanalysis.service.workinghours.UpdateWorkingHoursStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(StubRunner::class)
class WorkingHoursTest {

    /**
     * Hands the listener's status and working hours to done as one pair, which the test reads back
     * as the call's result. The hours may be null.
     */
    private fun get(type: SynchronizationType) = answer<Pair<SyncWorkingHoursStatus, DKWorkingHours?>> { done ->
        DriveKitTripAnalysis.getWorkingHours(object : SyncWorkingHoursQueryListener {
            override fun onResponse(status: SyncWorkingHoursStatus, workingHours: DKWorkingHours?) = done(status to workingHours)
        }, type)
    }

    private fun update(hours: DKWorkingHours) = answer<UpdateWorkingHoursStatus> { done ->
        DriveKitTripAnalysis.updateWorkingHours(hours, object : UpdateWorkingHoursQueryListener {
            override fun onResponse(status: UpdateWorkingHoursStatus) = done(status)
        })
    }

    /**
     * Builds one configuration for each DKDay, all with the same off flag and start and an end of
     * 18. For example, days(false, 19.0) starts every day at 19, after its end, and the stub's
     * update route rejects that for any day not marked off.
     */
    private fun days(off: Boolean, start: Double) =
        DKDay.values().map { DKWorkingHoursDayConfiguration(it, off, false, start, 18.0) }

    @Test
    fun syncUpdateAndStartsOutsideHours() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val (status, synced) = get(SynchronizationType.DEFAULT)
        assertEquals(SyncWorkingHoursStatus.SUCCESS, status)
        assertEquals(DKWorkingHoursDayConfiguration(DKDay.MONDAY, false, false, 8.0, 18.0), synced!!.dayConfiguration[0])
        assertEquals(SyncWorkingHoursStatus.SUCCESS to synced, get(SynchronizationType.CACHE))

        // Every day is marked off and outside hours are DISABLED. The recording steps below depend
        // on these stored hours.
        val outsideOnly = DKWorkingHours(true, DKWorkingHoursTimeSlotStatus.BUSINESS, DKWorkingHoursTimeSlotStatus.DISABLED, days(true, 8.0))
        assertEquals(UpdateWorkingHoursStatus.SUCCESS, update(outsideOnly))
        // After this failed update, reads from cache and server still give the first update, so a
        // rejected update must overwrite neither.
        assertEquals(UpdateWorkingHoursStatus.FAILED, update(outsideOnly.copy(dayConfiguration = days(false, 19.0))))
        assertEquals(outsideOnly, get(SynchronizationType.CACHE).second)
        assertEquals(outsideOnly, get(SynchronizationType.DEFAULT).second)

        RecorderStateManager.handleSdkStateChanged(InactiveState())
        // Consumes every service start queued so far, so the checks below see only starts caused
        // by the next calls.
        while (shadowOf(app).nextStartedService != null) { }
        RecorderStateManager.startRecording(StartMode.GPS)
        // With these hours, a GPS start must not start any service.
        assertNull(shadowOf(app).nextStartedService)
        RecorderStateManager.startRecording(StartMode.MANUAL)
        assertEquals(StartMode.MANUAL, RecorderStateManager.startMode)
        // A MANUAL start is expected to set the start mode and queue a service start despite the
        // hours.
        assertEquals(1, listOfNotNull(shadowOf(app).nextStartedService).size)
    }
}
