/*
 * Checks crash detection during a trip: a crash is detected, sent once the trip stops, the crash
 * feedback service is started, and driver feedback or a timeout is sent to the server. TripDriver
 * sets up the server and app, feeds sensor readings and GPS fixes, and records events.
 * crashDuringTrip drives a shock through to the started CrashFeedbackService that the feedback
 * tests work from. The tests read the server's log of served requests and received bodies to see
 * what was sent. The simulator case injects crash data by broadcast instead of through sensors.
 */
package com.melnebex.drivekit.tripanalysis.crash

import android.content.Intent
import android.hardware.Sensor
import android.widget.Button
import com.melnebex.R
import com.melnebex.StubRunner
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.advance
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.app
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.events
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.fix
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.received
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.sensor
import com.melnebex.drivekit.tripanalysis.crashfeedback.activity.CrashFeedbackStep1Activity
import com.melnebex.drivekit.tripanalysis.entity.Movements
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashFeedbackStatus
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashUserFeedbackListener
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashStatus
import com.melnebex.drivekit.tripanalysis.receiver.CrashSimulatorReceiver
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackManager
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackService
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackSeverity
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackType
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.DKCrashFeedbackListener
import com.melnebex.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(StubRunner::class)
class CrashDetectionTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = TripDriver.setUp()
    }

    @After
    fun tearDown() = TripDriver.tearDown()

    /**
     * The trailing space keeps requests whose path goes on past "crash" out of this count.
     */
    private fun crashes() = server.served.filter { it.contains("/tripanalysis/crash ") }
    private fun feedbacks() = received(server, "crash.feedbacks")
    /**
     * Peeks without removing, so the await below can poll it repeatedly and the service intent is
     * still there to build from.
     */
    private fun nextService() = shadowOf(app).peekNextStartedService()?.component?.className

    /** A 4 g shock during a trip, measured for 20 s; the trip is then stopped. Returns the crash feedback service. */
    private fun crashDuringTrip(): CrashFeedbackService {
        DriveKitTripAnalysis.activateCrashDetection(true)
        TripDriver.start()
        // Baseline pressure, gravity and zero linear acceleration before the shock.
        sensor(Sensor.TYPE_PRESSURE, 1013f, 0f, 0f)
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 0f)
        // Three rounds of gyroscope readings, each followed by a fix, give the trip motion and
        // position data ahead of the peak.
        repeat(3) { i ->
            sensor(Sensor.TYPE_GYROSCOPE, 0.1f * i, 0.2f, 0f)
            sensor(Sensor.TYPE_GYROSCOPE, 0.5f, 0f, -0.3f)
            fix()
        }
        sensor(Sensor.TYPE_ACCELEROMETER, 39.2f, 0f, 9.8f)
        // Five linear acceleration samples at the peak value.
        repeat(5) { sensor(Sensor.TYPE_LINEAR_ACCELERATION, 39.2f, 0f, 0f) }
        repeat(3) { fix(0f, 0.0) }
        // Crash detection times the peak and its 20 s follow-up on the wall clock.
        Thread.sleep(20_500)
        // A calm reading after the wait, once the follow-up window has passed.
        sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 0f)
        // Queued while the trip runs, sent once it stops.
        assertEquals(emptyList<String>(), crashes())
        DriveKitTripAnalysis.stopTrip()
        StubRunner.await { nextService() == CrashFeedbackService::class.java.name }
        // Builds the service from the queued start intent and runs one start command, so tests can
        // inspect its notification.
        return Robolectric.buildService(CrashFeedbackService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    @Test
    fun shockDuringTripIsSentAndConfirmed() {
        crashDuringTrip()
        assertEquals(listOf("crash CONFIRMED"), events)
        assertEquals(1, crashes().size)
        val sent = received(server, "crash.sent").single()
        // At least one recorded speed must be above zero.
        assertTrue(sent.getAsJsonObject("movements").getAsJsonArray("speeds").any { it.asInt > 0 })
        assertEquals(48.85 + 14.0 / 111_195.0, sent.getAsJsonObject("gps").getAsJsonArray("latitudes")[0].asDouble, 1e-6)
    }

    @Test
    fun driverAnswersFromTheNotification() {
        val service = crashDuringTrip()
        // The content intent of the foreground notification is expected to open the first feedback
        // screen.
        val notification = shadowOf(service).lastForegroundNotification
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(CrashFeedbackStep1Activity::class.java.name, opened.component?.className)

        val activity = Robolectric.buildActivity(CrashFeedbackStep1Activity::class.java, opened).setup().get()
        // Choosing minor severity sends a confirmed-crash feedback with MINOR and closes the
        // screen.
        activity.findViewById<Button>(R.id.dk_crash_feedback_minor)!!.performClick()
        StubRunner.await { activity.isFinishing }
        assertEquals(listOf("crash CONFIRMED", "feedback CRASH_CONFIRMED MINOR"), events)
        assertEquals("MINOR", feedbacks().single().get("severity").asString)
        // Waits until the feedback session has ended before trying to send feedback by hand.
        StubRunner.await { !CrashFeedbackManager.feedbackStarted }

        val statuses = mutableListOf<CrashFeedbackStatus>()
        DriveKitTripAnalysis.sendUserFeedback(CrashFeedbackType.NO_CRASH, CrashFeedbackSeverity.NONE, object : CrashUserFeedbackListener {
            override fun onFeedbackSent(status: CrashFeedbackStatus) { statuses += status }
        })
        // Feedback sent by hand after the session has ended is expected to fail.
        assertEquals(listOf(CrashFeedbackStatus.FAILED), statuses)
    }

    @Test
    fun noAnswerSendsTimeoutFeedbackAndDisableStopsAlerts() {
        val timeouts = mutableListOf<Int>()
        // Sets the feedback timer to 1 so the timeout listener fires soon after the service
        // starts.
        DriveKitTripAnalysis.setCrashFeedbackTimer(1)
        DriveKitTripAnalysis.setCrashFeedbackListener(object : DKCrashFeedbackListener {
            override fun onProgress(progress: Int, timeout: Int) {}
            override fun timeoutReached() { timeouts += 1 }
        })
        crashDuringTrip()
        StubRunner.await { timeouts.isNotEmpty() }
        // With no answer, the first feedback sent is NO_FEEDBACK.
        assertEquals("NO_FEEDBACK", feedbacks().first().get("feedback").asString)
        StubRunner.await { !CrashFeedbackManager.feedbackStarted }

        // After disabling crash feedback, showing an alert for a confirmed crash must start no
        // service.
        DriveKitTripAnalysis.disableCrashFeedback()
        CrashFeedbackManager.showFeedbackAlert(DKCrashInfo("c", Date(), CrashStatus.CONFIRMED, 90, 0.0, 0.0, 50.0))
        assertNull(nextService())
    }

    @Test
    fun simulatorSendsCrashDuringTrip() {
        DriveKitTripAnalysis.activateCrashDetection(true)
        TripDriver.start()
        fix()
        // Turns int literals into the Short lists Movements takes.
        fun s(vararg v: Int) = v.map { it.toShort() }
        // The second list starts with 4000, which the server must receive as the first
        // accelerations0X value.
        val movements = Movements(s(0, 10), s(4000, 0), s(0, 0), s(1000, 1000), s(1, 2), s(3, 4), s(5, 6), s(7, 8), s(90, 95))
        app.sendBroadcast(Intent(app, CrashSimulatorReceiver::class.java)
            .putExtra("crash_data", movements).putExtra("crash_date", System.currentTimeMillis()))
        // 20 100 sits just past the 20 s follow-up used in the shock case.
        advance(20_100)
        StubRunner.await { crashes().isNotEmpty() }
        val sent = received(server, "crash.sent").single()
        // Data injected by the simulator is flagged in the trip metadata as crashSimulator "true".
        assertEquals("true", sent.getAsJsonObject("tripMetaData").get("crashSimulator").asString)
        assertEquals(4000, sent.getAsJsonObject("movements").getAsJsonArray("accelerations0X")[0].asInt)
    }
}
