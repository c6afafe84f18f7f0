/*
 * Tests position sharing and phone-call monitoring during a trip recorded through TripDriver.
 * Shared positions are read back as the JSON bodies the stub server stored under
 * "crash.positions", and call records and orientation are read from RecorderStateManager. Each
 * test starts from TripDriver.setUp and ends with tearDown, so only the fixes, sensor events and
 * audio modes it sends decide the outcome.
 */
package com.melnebex.drivekit.tripanalysis.crash

import android.bluetooth.BluetoothClass
import android.content.Context
import android.hardware.Sensor
import android.media.AudioManager
import com.google.gson.JsonObject
import com.melnebex.StubRunner
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.app
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.fix
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.received
import com.melnebex.drivekit.tripanalysis.crash.TripDriver.sensor
import com.melnebex.drivekit.tripanalysis.service.phonecall.CallAudioSystem
import com.melnebex.drivekit.tripanalysis.service.phonecall.CallDirection
import com.melnebex.drivekit.tripanalysis.service.phonecall.ProximityCallMonitor
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import kotlin.math.cos
import kotlin.math.sin

/** Position sharing and phone calls during a trip. */
@RunWith(StubRunner::class)
class TripSidesTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = TripDriver.setUp()
    }

    @After
    fun tearDown() = TripDriver.tearDown()

    @Test
    fun positionsWithBatteryArePostedPastTheDistanceStep() {
        DriveKitTripAnalysis.enableSharePosition(true)
        TripDriver.start()
        fix()
        // The first position is awaited before moving on, so the later fixes arrive while the
        // first post is known to have been stored.
        StubRunner.await { received(server, "crash.positions").size == 1 }
        // Two longer steps of 30 m and 40 m put the last fix 70 m past the first one.
        fix(meters = 30.0)
        fix(meters = 40.0)
        // A backlog not yet cleared by the first answer is sent again with the new position.
        StubRunner.await { received(server, "crash.positions").map { it.get("distance").asInt }.toSet().size == 2 }
        val positions = received(server, "crash.positions")
        assertEquals(0, positions.first().get("distance").asInt)
        // 30 + 40 = 70 m from the first fix, with 2 m allowed for the degree conversion.
        assertEquals(70.0, positions.last().get("distance").asDouble, 2.0)
        assertEquals(listOf("START", "RUNNING"), listOf(positions.first(), positions.last()).map { it.get("tripStatus").asString })
        val first = positions[0]
        // One default fix moves 14 m north of the 48.85 start latitude.
        assertEquals(48.85 + 14.0 / 111_195.0, first.get("latitude").asDouble, 1e-9)
        assertEquals(2.35, first.get("longitude").asDouble, 1e-9)
        // Level 45 of scale 50, set in TripDriver.setUp, gives 90.
        assertEquals(90, first.get("batteryPercent").asInt)
        assertEquals(RecorderStateManager.tripId, first.get("localTripId").asString)

        DriveKitTripAnalysis.stopTrip()
        // Stopping shares one more position, marked FINISHED and flagged as the last point.
        assertTrue(awaitStatus("FINISHED").get("lastPoint").asBoolean)
    }

    @Test
    fun cancelledTripSharesItsLastPositionAsCanceled() {
        DriveKitTripAnalysis.enableSharePosition(true)
        TripDriver.start()
        fix()
        fix()
        DriveKitTripAnalysis.cancelTrip()
        // Two default fixes move 2 × 14 = 28 m north, and the position shared as CANCELED is the
        // last of them.
        assertEquals(48.85 + 28.0 / 111_195.0, awaitStatus("CANCELED").get("latitude").asDouble, 1e-9)
    }

    /**
     * Polls until some stored position has the status, then returns the earliest stored one that
     * has it.
     */
    private fun awaitStatus(status: String): JsonObject {
        StubRunner.await { received(server, "crash.positions").any { it.get("tripStatus").asString == status } }
        return received(server, "crash.positions").first { it.get("tripStatus").asString == status }
    }

    @Test
    fun callDuringTripBecomesACallRecord() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        TripDriver.start()
        fix()
        // Ringtone mode comes before in-call mode, and the test expects that order to give an
        // INCOMING call.
        audio.mode = AudioManager.MODE_RINGTONE
        fix()
        audio.mode = AudioManager.MODE_IN_CALL
        // Proximity 0 reads near and 5 reads far, so proximity stays near for 20 ms plus two 1 s
        // fixes, about 2.02 s.
        sensor(Sensor.TYPE_PROXIMITY, 0f)
        fix()
        fix()
        sensor(Sensor.TYPE_PROXIMITY, 5f)
        fix()
        audio.mode = AudioManager.MODE_NORMAL
        fix()
        val call = RecorderStateManager.phoneCallMonitor!!.callHistory.single()
        assertEquals(CallDirection.INCOMING, call.direction)
        // From ringtone to normal mode the simulated clock moves by four 1 s fixes and two 20 ms
        // sensor steps, about 4.04 s. Proximity was near for about 2.02 s of that, hence about 50
        // percent.
        assertEquals(4.0, call.endTime!! - call.startTime, 0.1)
        assertEquals(50.0, call.nearPercentage.toDouble(), 1.0)
        assertEquals(CallAudioSystem.SPEAKER, call.audioSystem)

        val handsfree = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // The BluetoothClass is built by reflection from the raw AUDIO_VIDEO_HANDSFREE value, as
        // test code cannot call that constructor directly.
        shadowOf(handsfree).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
            ClassParameter.from(Int::class.javaPrimitiveType, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)))
        assertEquals(CallAudioSystem.HANDSFREE to BluetoothClass.Device.Major.AUDIO_VIDEO, ProximityCallMonitor.classifyBluetoothDevice(handsfree))
    }

    @Test
    fun rotationVectorGivesRollAndPitchOfTripPoints() {
        TripDriver.start()
        // Rotation vector values are the x, y, z, w of a unit quaternion. x = sin 15° with w = cos
        // 15° is a 30° turn about the x axis, expected as a 30° roll and no pitch.
        sensor(Sensor.TYPE_ROTATION_VECTOR, sin(Math.toRadians(15.0)).toFloat(), 0f, 0f, cos(Math.toRadians(15.0)).toFloat())
        fix()
        assertEquals(30.0, RecorderStateManager.currentTrip.roll.last().toDouble(), 1.0)
        assertEquals(0.0, RecorderStateManager.currentTrip.pitch.last().toDouble(), 1.0)
        // Pitched straight down, at the gimbal lock; the rotation is read once a second, on the wall clock
        Thread.sleep(1_000)
        // y = -sin 45° with w = cos 45° is a -90° turn about the y axis, expected as a pitch of
        // -90°.
        sensor(Sensor.TYPE_ROTATION_VECTOR, 0f, -sin(Math.toRadians(45.0)).toFloat(), 0f, cos(Math.toRadians(45.0)).toFloat())
        fix()
        assertEquals(-90.0, RecorderStateManager.currentTrip.pitch.last().toDouble(), 1.0)
    }
}
