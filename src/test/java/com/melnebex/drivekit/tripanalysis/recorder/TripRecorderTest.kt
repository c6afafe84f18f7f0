/*
 * End-to-end tests of DriveKitTripAnalysis against the stub server. Each test starts the SDK's
 * RecorderService as an app would, feeds simulated GPS fixes on a paused main looper, and checks
 * the recorder state, the TripListener events, the local TRIP_ANALYSED broadcasts and the requests
 * the stub served. Before each test, setUp forces the recorder to INACTIVE, resets DriveKit and
 * the stub, signs in with a key the stub accepts and initializes trip analysis with this class's
 * notification and listener. Trips end by stop, cancel, stillness timeout, speed limit or reset.
 * Failed posts are saved and reposted through WorkManager, a repost check and a boot broadcast.
 */
package com.melnebex.drivekit.tripanalysis.recorder

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.melnebex.StubRunner
import com.melnebex.beaconutils.BeaconData
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.databaseutils.entity.DetectionMode
import com.melnebex.drivekit.databaseutils.entity.Vehicle
import com.melnebex.drivekit.databaseutils.entity.VehicleBluetooth
import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.TripListener
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothData
import com.melnebex.drivekit.tripanalysis.entity.PostGeneric
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse
import com.melnebex.drivekit.tripanalysis.entity.TripNotification
import com.melnebex.drivekit.tripanalysis.entity.TripPoint
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo
import com.melnebex.drivekit.tripanalysis.networking.PostGenericStorage
import com.melnebex.drivekit.tripanalysis.networking.TripPostManager
import com.melnebex.drivekit.tripanalysis.receiver.BluetoothEventReceiver
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackSeverity
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackType
import com.melnebex.drivekit.tripanalysis.service.recorder.CancelTrip
import com.melnebex.drivekit.tripanalysis.service.recorder.InactiveState
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderService
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import com.melnebex.drivekit.tripanalysis.service.recorder.State
import com.melnebex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.File

@RunWith(StubRunner::class)
class TripRecorderTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()
    /**
     * Filled by listener. A state change is added as the state's name, and start, point, repost
     * and beacon callbacks as short tags.
     */
    private val events = mutableListOf<String>()
    /**
     * Every TRIP_ANALYSED broadcast received since setUp, in order.
     */
    private val broadcasts = mutableListOf<Intent>()
    /**
     * Set by tripFinished. Tests wait for it to become non-null before reading the post and
     * response.
     */
    private var finished: Pair<PostGeneric, PostGenericResponse>? = null
    private var service: ServiceController<RecorderService>? = null
    /**
     * Simulated fix time in epoch milliseconds. fix advances it and derives both timestamps of
     * each location from it, so fix spacing does not depend on the looper clock.
     */
    private var fixTime = 1_700_000_000_000L
    private var latitude = 48.85

    private val listener = object : TripListener {
        override fun tripStarted(startMode: StartMode) { events += "started:$startMode" }
        override fun tripPoint(tripPoint: TripPoint) { events += "point" }
        override fun tripFinished(post: PostGeneric, response: PostGenericResponse) { finished = post to response }
        override fun tripSavedForRepost() { events += "savedForRepost" }
        override fun beaconDetected() { events += "beacon" }
        // The string form of the state, such as STARTING or RUNNING, is what the event checks
        // compare against.
        override fun sdkStateChanged(state: State) { events += "$state" }
        override fun potentialTripStart(startMode: StartMode) {}
        override fun crashDetected(crashInfo: DKCrashInfo) {}
        override fun crashFeedbackSent(crashInfo: DKCrashInfo, feedbackType: CrashFeedbackType, severity: CrashFeedbackSeverity) {}
    }
    /**
     * enableCancel adds a notification action titled by cancel, and the tests find that single
     * action on the foreground notification.
     */
    private val notification = TripNotification("Trip", "Recording", android.R.drawable.ic_menu_mylocation).apply {
        enableCancel = true
        cancel = "Not driving"
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Level 45 of scale 50, a battery of 90 percent, sent sticky so receivers registered later
        // still get it.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        // The recorder is forced to INACTIVE before DriveKit.reset, because a previous test may
        // have left a trip running.
        RecorderStateManager.handleSdkStateChanged(InactiveState())
        DriveKit.reset()
        server.clear()
        // Registers "key" as an API key the stub accepts, so setApiKey below can obtain a token.
        server.state["drivekit.apiKeys"] = hashSetOf("key")
        DriveKit.setApiKey("key")
        DriveKit.setUserId("driver")
        // Blocks until the token is valid, so the module is initialized and trips are started only
        // after sign-in has finished.
        StubRunner.await { DriveKit.isTokenValid() }
        DbVehicleAccess.reset()
        DriveKitTripAnalysis.initialize(notification, listener)
        // Captures the analysis broadcasts the SDK sends locally. Tests read the response, post
        // data and cancel status extras from them.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
        }, IntentFilter("com.melnebex.sdk.TRIP_ANALYSED"))
    }

    /** startTrip as the app calls it, then runs the service it asked for. */
    private fun startTrip(): RecorderService {
        // Only one service controller is kept, so the previous trip's service is destroyed first.
        service?.destroy()
        DriveKitTripAnalysis.startTrip()
        // Takes queued started-service intents until one targets RecorderService and discards the
        // others. If the queue runs out first, first throws and the test fails.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RecorderService::class.java.name }
        service = Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    /** A GPS fix seconds after the previous one, moving north at speed m/s. */
    private fun fix(speed: Float, seconds: Long = 1) {
        fixTime += seconds * 1000
        // Converts meters to degrees at about 111,000 m per degree, so 20 m/s for 1 s adds about
        // 0.00018 degrees.
        latitude += speed * seconds / 111_000.0
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = this@TripRecorderTest.latitude
            longitude = 2.35
            this.speed = speed
            accuracy = 5f
            time = fixTime
            // Uses the same millisecond value, so both clocks of the fix agree.
            elapsedRealtimeNanos = fixTime * 1_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(location)
        // Runs the looper tasks the location triggered, without moving the looper clock.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Matches served entries by method prefix and the trip endpoint path. The repost test also
     * counts the ones ending in 200.
     */
    private fun served(method: String) = server.served.filter { it.startsWith(method) && "/tripanalysis/trip" in it }

    /**
     * Shutdown of the recorder finishes asynchronously, so tests poll the SDK state.
     */
    private fun awaitInactive() = StubRunner.await { RecorderStateManager.sdkState.state == State.INACTIVE }

    @Test
    fun initializeRestoresSettingsAndWiresTheModule() {
        // Seeds a saved setting, a pending trip file and a Bluetooth-detected vehicle before
        // initializing a second time.
        DriveKitSharedPreferencesUtils.setBoolean("drivekit-vehicles-config-takeover", true)
        File(app.filesDir, "trip_123").writeText("{}")
        DbVehicleAccess.saveVehicles(listOf(Vehicle("v1", "Car", DetectionMode.BLUETOOTH, VehicleBluetooth("00:11:22:33:44:55", "Car kit"))))

        DriveKitTripAnalysis.initialize(notification, listener)

        // The Bluetooth device list is built from the saved vehicle's Bluetooth entry.
        assertEquals(listOf(BluetoothData("00:11:22:33:44:55", "Car kit")), TripAnalysisConfig.allBluetoothDevices)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BluetoothEventReceiver })
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        // The file trip_123 in filesDir leads to one enqueued work request tagged with that file
        // name.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosByTag("trip_123").get().single().state)
    }

    @Test
    fun manualTripIsRecordedPostedAndAnalysed() {
        val recorder = startTrip()
        // The recorder runs in the foreground with the test's notification, whose title and single
        // cancel action are checked.
        val shown = shadowOf(recorder).lastForegroundNotification
        assertEquals("Trip", shown.extras.getString("android.title"))
        assertEquals("Not driving", shown.actions.single().title)
        assertEquals(State.STARTING, DriveKitTripAnalysis.recorderState)

        // Ten fixes 1 s apart at 20 m/s.
        repeat(10) { fix(20f) }
        // The two state changes come first, then the MANUAL start, then one point per fix.
        assertEquals(listOf("STARTING", "RUNNING", "started:MANUAL"), events.take(3))
        assertEquals(10, events.count { it == "point" })
        assertTrue(DriveKitTripAnalysis.isTripRunning())

        DriveKitTripAnalysis.stopTrip()
        assertEquals(State.STOPPING, DriveKitTripAnalysis.recorderState)
        StubRunner.await { finished != null }
        val (post, response) = finished!!
        assertEquals(10, post.route.latitude.size)
        assertEquals(0, response.comments.single().errorCode)
        // Ten fixes give nine 20 m steps, 180 m, and the first to last fix spans 9 s.
        assertEquals(180.0, response.speedingStatistics!!.distance, 2.0)
        assertEquals(9.0, response.speedingStatistics!!.duration, 0.01)
        // The local broadcast carries the same response as the listener.
        assertEquals(response.itinId, (broadcasts.single().getSerializableExtra("postRequestResponseExtra") as PostGenericResponse).itinId)
        assertEquals(State.INACTIVE, DriveKitTripAnalysis.recorderState)
        // The temporary trip kept while recording is gone once the trip has been posted.
        assertFalse(DriveKitSharedPreferencesUtils.contains("drivekit-temporary-trip"))
        assertEquals("INACTIVE", events.last())
    }

    @Test
    fun tripStopsWhenStillAndIsCancelledAboveMaxSpeed() {
        DriveKitTripAnalysis.setStopTimeOut(120)
        startTrip()
        repeat(5) { fix(15f) }
        // The first still fix comes 60 s after the last moving one, below the 120 s stop timeout.
        fix(0f, 60)
        assertEquals(State.RUNNING, DriveKitTripAnalysis.recorderState)
        // Another 61 s makes 121 s without movement, past 120 s, so the trip stops and is posted
        // once.
        fix(0f, 61)
        StubRunner.await { finished != null }
        assertEquals(1, served("POST").size)
        awaitInactive()

        // Read as km/h, 20 m/s is 72 and 30 m/s is 108, so the test expects only the second fix to
        // break the limit of 100.
        DriveKitTripAnalysis.setAutoCancelTripMaxSpeed(100.0)
        startTrip()
        fix(20f)
        fix(30f)
        awaitInactive()
        // The cancelled trip is reported with a PUT, and the POST count stays at the one from the
        // first trip.
        StubRunner.await { served("PUT").isNotEmpty() }
        assertEquals("HIGHSPEED", server.state<Map<String, String>>("trip.cancelled") { HashMap() }[RecorderStateManager.tripId])
        assertEquals(CancelTrip.HIGHSPEED, broadcasts.last().getSerializableExtra("tripStatusExtra"))
        assertEquals(1, served("POST").size)
    }

    @Test
    fun cancelTripFromTheApiAndFromTheNotification() {
        startTrip()
        fix(10f)
        DriveKitTripAnalysis.cancelTrip()
        // idle drains the main looper so the cancellation has been handled before the state is
        // read.
        idle()
        assertEquals(State.INACTIVE, DriveKitTripAnalysis.recorderState)
        assertEquals(CancelTrip.USER, broadcasts.single().getSerializableExtra("tripStatusExtra"))
        StubRunner.await { server.state["trip.cancelled"] != null }
        // The stub maps each cancelled trip id to its reason. This map is awaited below to reach
        // two entries, so the test relies on the stub updating this same map.
        val cancelled = server.state<Map<String, String>>("trip.cancelled") { HashMap() }
        assertEquals("USER", cancelled[RecorderStateManager.tripId])

        val recorder = startTrip()
        fix(10f)
        // Fires the notification's cancel PendingIntent, as a tap on the action would.
        shadowOf(recorder).lastForegroundNotification.actions.single().actionIntent.send()
        idle()
        assertEquals(State.INACTIVE, DriveKitTripAnalysis.recorderState)
        StubRunner.await { cancelled.size == 2 }
        assertEquals("USER", cancelled[RecorderStateManager.tripId])
        // Neither cancelled trip was posted.
        assertTrue(served("POST").isEmpty())
    }

    @Test
    @Config(shadows = [ParisGeocoder::class])
    fun failedPostIsSavedAndReposted() {
        startTrip()
        repeat(8) { fix(20f) }
        // Makes the stub fail requests, so the post after stopTrip fails and the trip is saved for
        // repost.
        server.down = true
        DriveKitTripAnalysis.stopTrip()
        StubRunner.await { "savedForRepost" in events }
        awaitInactive()
        val file = PostGenericStorage.listRepostFiles()!!.single()
        // The saved post has an empty departure city. Paris from the shadowed geocoder shows only
        // in the reposted trip below.
        assertEquals("", PostGenericStorage.getPostGeneric(file)!!.itineraryData.departureCity)

        server.down = false
        // One work request is tagged with the repost file name. The test driver marks its
        // constraints and initial delay as met so it runs now.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(file).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setAllConstraintsMet(work.id)
            setInitialDelayMet(work.id)
        }
        StubRunner.await { broadcasts.isNotEmpty() }
        val reposted = broadcasts.single().getSerializableExtra("postRequestDataExtra") as PostGeneric
        assertEquals("Paris", reposted.itineraryData.departureCity)
        assertTrue(PostGenericStorage.listRepostFiles()!!.isEmpty())

        // Saving the trip again and calling checkTripToRepost reposts it, giving a second
        // broadcast and leaving no repost file.
        TripPostManager.saveTripForRepost(reposted)
        DriveKitTripAnalysis.checkTripToRepost()
        StubRunner.await { broadcasts.size == 2 }
        assertTrue(PostGenericStorage.listRepostFiles()!!.isEmpty())

        // A trip left in the temporary-trip preference is posted after a boot broadcast, and the
        // preference is removed.
        DriveKitSharedPreferencesUtils.setSerializable("drivekit-temporary-trip", reposted)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        StubRunner.await { broadcasts.size == 3 }
        assertFalse(DriveKitSharedPreferencesUtils.contains("drivekit-temporary-trip"))
        // One successful trip POST for each of the three repost paths.
        assertEquals(3, served("POST").count { it.endsWith("200") })
    }

    @Test
    fun settingsAreStoredClampedAndRestored() {
        DriveKitTripAnalysis.setVehicleId("v9")
        DriveKitTripAnalysis.setStopTimeOut(60)
        DriveKitTripAnalysis.setAutoCancelTripMaxSpeed(2000.0)
        DriveKitTripAnalysis.setBeacons(listOf(BeaconData("uuid", 1, 2)))
        DriveKitTripAnalysis.setBluetoothDevices(listOf(BluetoothData("AA:BB:CC:DD:EE:FF", "Kit")))
        DriveKitTripAnalysis.enableSharePosition(true)
        DriveKitTripAnalysis.setBeaconRequired(true)
        DriveKitTripAnalysis.setMonitorPotentialTripStart(true)
        DriveKitTripAnalysis.setTripMetaData(hashMapOf("a" to "1"))
        DriveKitTripAnalysis.updateTripMetaData("b", "2")
        DriveKitTripAnalysis.deleteTripMetaData("a")

        // cleanConfig drops the in-memory settings, so the values checked below must come back
        // from storage on initialize.
        TripAnalysisConfig.cleanConfig()
        DriveKitTripAnalysis.initialize(notification, listener)

        assertEquals("v9", TripAnalysisConfig.vehicleId)
        // 60 s comes back as 120 and 2000 as 1500, so both settings are clamped when stored.
        assertEquals(120, TripAnalysisConfig.stopTimeOut)
        assertEquals(1500.0, DriveKitTripAnalysis.getAutoCancelTripMaxSpeed(), 0.0)
        assertEquals(listOf(BeaconData("uuid", 1, 2)), TripAnalysisConfig.allBeacons)
        assertEquals(listOf(BluetoothData("AA:BB:CC:DD:EE:FF", "Kit")), TripAnalysisConfig.allBluetoothDevices)
        assertTrue(TripAnalysisConfig.enableSharePosition && TripAnalysisConfig.beaconRequired)
        assertTrue(DriveKitTripAnalysis.getMonitorPotentialTripStart())
        // Setting a:1, adding b:2 and deleting a leaves only b.
        assertEquals(hashMapOf("b" to "2"), DriveKitTripAnalysis.getTripMetaData())
        DriveKitTripAnalysis.updateTripMetaData("b", null)
        // Clearing the last key leaves no metadata, which is reported as null.
        assertNull(DriveKitTripAnalysis.getTripMetaData())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val device = ShadowBluetoothDevice.newInstance("01:02:03:04:05:06")
        shadowOf(device).setName("Headset")
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(device))
        // Paired devices come from the adapter's bonded devices as address and name, after the
        // Bluetooth permissions are granted.
        assertEquals(listOf(BluetoothData("01:02:03:04:05:06", "Headset")), DriveKitTripAnalysis.getBluetoothPairedDevices())
    }

    @Test
    fun resetCancelsTheTripAndClearsItsState() {
        // Seeds a trip file, a cancel flag and a stop timeout of 300 s for reset to clear.
        File(app.filesDir, "trip_1").writeText("{}")
        DriveKitSharedPreferencesUtils.setBoolean("drivekit-cancel", true)
        DriveKitTripAnalysis.setStopTimeOut(300)
        startTrip()
        fix(10f)

        DriveKitTripAnalysis.reset()
        idle()

        assertEquals(State.INACTIVE, DriveKitTripAnalysis.recorderState)
        // reset ends the running trip as a RESET cancellation, stops RecorderService, sets the
        // stop timeout back to 240 s, deletes the trip file and clears the cancel flag.
        assertEquals(CancelTrip.RESET, broadcasts.single().getSerializableExtra("tripStatusExtra"))
        assertTrue(shadowOf(app).nextStoppedService.component!!.className.endsWith("RecorderService"))
        assertEquals(240, TripAnalysisConfig.stopTimeOut)
        assertFalse(File(app.filesDir, "trip_1").exists())
        assertFalse(DriveKitSharedPreferencesUtils.contains("drivekit-cancel"))
        StubRunner.await { server.state["trip.cancelled"] != null }
    }
}

/**
 * Robolectric shadow for Geocoder. getFromLocation ignores its arguments and always returns one
 * Paris address, which gives a known departure city in tests that enable it.
 */
@Implements(Geocoder::class)
class ParisGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(java.util.Locale.FRANCE).apply { locality = "Paris"; setAddressLine(0, "1 rue de Rivoli") })
}
