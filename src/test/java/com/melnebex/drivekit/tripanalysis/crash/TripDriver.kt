/*
 * Shared Robolectric harness for the crash tests. setUp signs in with crash-detection access,
 * resets the trip-analysis singletons, registers sensors and installs a listener that writes crash
 * and feedback events to events. start asks the SDK for a trip and runs the RecorderService it
 * requested, while fix and sensor feed simulated GPS fixes and sensor events and advance the
 * paused main looper, so each call also moves the simulated clock. setUp must come before start.
 * tearDown destroys the service and clears crash state, because this object and the SDK managers
 * outlive each test.
 */
package com.melnebex.drivekit.tripanalysis.crash

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melnebex.drivekit.challenge.signIn
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.TripListener
import com.melnebex.drivekit.tripanalysis.entity.PostGeneric
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse
import com.melnebex.drivekit.tripanalysis.entity.TripPoint
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashDetectionManager
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackManager
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackSeverity
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackType
import com.melnebex.drivekit.tripanalysis.service.recorder.InactiveState
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderService
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import com.melnebex.drivekit.tripanalysis.service.recorder.State
import com.melnebex.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

/** Drives a trip through the recorder service with Robolectric's location and sensor managers. */
object TripDriver {
    /**
     * Read fresh on each access, so it follows whichever application Robolectric created for the
     * running test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shared by all tests through this object. setUp empties it, and only the crashDetected and
     * crashFeedbackSent callbacks add to it, e.g. "crash <status>".
     */
    val events = mutableListOf<String>()
    private var service: ServiceController<RecorderService>? = null
    /**
     * Last latitude sent. setUp puts it back to 48.85 and each fix moves it north, so the
     * positions in a test follow from the fixes it sends.
     */
    private var latitude = 48.85
    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    fun setUp(): StubServer {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Level 45 on a scale of 50 is a battery of 90 percent, which TripSidesTest expects in
        // shared positions.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        val server = signIn("drivekit.access" to listOf("CRASH_DETECTION"))
        events.clear()
        latitude = 48.85
        // Puts shared SDK state back to a known start, since an earlier test may have left
        // position sharing on, a feedback session open or the recorder in another state.
        DriveKitTripAnalysis.enableSharePosition(false)
        CrashFeedbackManager.resetFeedbackSession()
        RecorderStateManager.handleSdkStateChanged(InactiveState())
        // Without these sensors in the shadow manager, getDefaultSensor in sensor() would have
        // nothing to build events for.
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_ROTATION_VECTOR)) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type))
        }
        // Replaces any earlier listener. Every callback except the two crash ones does nothing.
        TripAnalysisConfig.tripListener = object : TripListener {
            override fun tripStarted(startMode: StartMode) {}
            override fun tripPoint(tripPoint: TripPoint) {}
            override fun tripFinished(post: PostGeneric, response: PostGenericResponse) {}
            override fun tripSavedForRepost() {}
            override fun beaconDetected() {}
            override fun sdkStateChanged(state: State) {}
            override fun potentialTripStart(startMode: StartMode) {}
            override fun crashDetected(crashInfo: DKCrashInfo) { events += "crash ${crashInfo.status}" }
            override fun crashFeedbackSent(crashInfo: DKCrashInfo, feedbackType: CrashFeedbackType, severity: CrashFeedbackSeverity) {
                events += "feedback $feedbackType $severity"
            }
        }
        // Pops every queued started-service intent, so the intent start() takes is the one
        // startTrip requests and not a leftover from sign-in or an earlier test.
        while (shadowOf(app).nextStartedService != null) { }
        return server
    }

    fun tearDown() {
        // service is still null if start was never called, and then destroy is skipped.
        service?.destroy()
        service = null
        CrashDetectionManager.stop()
        DriveKitTripAnalysis.setCrashFeedbackListener(null)
        CrashFeedbackManager.resetFeedbackSession()
    }

    /** startTrip, then the recorder service the app would start. */
    fun start() {
        DriveKitTripAnalysis.startTrip()
        // Runs onCreate and then onStartCommand with flags 0 and start id 1 on the intent
        // startTrip queued.
        service = Robolectric.buildService(RecorderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** A GPS fix [meters] north of the last one at [kmh], then one second passes. */
    fun fix(kmh: Float = 50f, meters: Double = 14.0) {
        // Converts meters to degrees of latitude at about 111,195 m per degree, so the default 14
        // m adds about 0.000126 degrees.
        latitude += meters / 111_195.0
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = this@TripDriver.latitude
            longitude = 2.35
            // km/h to m/s: the default 50 km/h is about 13.9 m/s, close to the 14 m covered in the
            // one second that follows.
            speed = kmh / 3.6f
            accuracy = 5f
            // Both timestamps come from Robolectric's simulated clocks, which advance moves, so
            // consecutive fixes are one second apart.
            time = ShadowSystem.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        advance(1000)
    }

    /** A sensor event now; sensors are rate-limited on the wall clock, so some real time passes too. */
    fun sensor(type: Int, vararg values: Float) {
        val event = SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(type), values)
            .setTimestamp(SystemClock.elapsedRealtime() * 1_000_000).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
        Thread.sleep(15)
        // Also runs the looper tasks that fall due in the next 20 ms of simulated time.
        advance(20)
    }

    /** The JSON bodies the stand-in stored under [key]. */
    fun received(server: StubServer, key: String): List<JsonObject> =
        (server.state[key] as List<*>? ?: emptyList<Any>()).map { JsonParser.parseString(it as String).asJsonObject }

    /**
     * On the paused looper this runs every task due within ms and moves the simulated clock
     * forward by that much. fix and sensor both rely on it.
     */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
