/*
 * Checks that each auto-start trigger (geofence exit, in-vehicle activity, a configured beacon and
 * a configured Bluetooth device) reports a potential trip start and starts the recorder service in
 * the matching StartMode. Triggers are delivered by calling receivers and scan callbacks directly
 * or by broadcasting. The shared listener appends to `events`, and the Robolectric started-service
 * queue shows whether a trip began. setUp signs a driver in, forces the INACTIVE state and empties
 * that queue, so each case sees only its own starts. assertTripStarted puts the recorder back to
 * INACTIVE after each start.
 */
package com.melnebex.drivekit.tripanalysis.autostart

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import com.melnebex.StubRunner
import com.melnebex.beaconutils.BeaconData
import com.melnebex.stubs.StubServer
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.TripListener
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothData
import com.melnebex.drivekit.tripanalysis.entity.PostGeneric
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse
import com.melnebex.drivekit.tripanalysis.entity.TripPoint
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo
import com.melnebex.drivekit.tripanalysis.receiver.GeofenceReceiver
import com.melnebex.drivekit.tripanalysis.service.autostart.ActivityRecognitionCallbacks
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackSeverity
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackType
import com.melnebex.drivekit.tripanalysis.service.recorder.InactiveState
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderService
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import com.melnebex.drivekit.tripanalysis.service.recorder.State
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.UUID

@RunWith(StubRunner::class)
class AutoStartTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Only beacon detections and potential starts are recorded, as "beacon" or "potential
     * <StartMode>".
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // Grants the scan, connect and location permissions the triggers need, so no trigger is
        // skipped for lack of permission.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Resets the SDK and server, registers "key" as a valid API key, then waits until the
        // user's token is valid before enabling any trigger.
        DriveKit.reset()
        StubServer.get().clear()
        StubServer.get().state["drivekit.apiKeys"] = hashSetOf("key")
        DriveKit.setApiKey("key")
        DriveKit.setUserId("driver")
        StubRunner.await { DriveKit.isTokenValid() }
        RecorderStateManager.handleSdkStateChanged(InactiveState())
        TripAnalysisConfig.tripListener = object : TripListener {
            override fun tripStarted(startMode: StartMode) {}
            override fun tripPoint(tripPoint: TripPoint) {}
            override fun tripFinished(post: PostGeneric, response: PostGenericResponse) {}
            override fun tripSavedForRepost() {}
            override fun beaconDetected() { events += "beacon" }
            override fun sdkStateChanged(state: State) {}
            override fun potentialTripStart(startMode: StartMode) { events += "potential $startMode" }
            override fun crashDetected(crashInfo: DKCrashInfo) {}
            override fun crashFeedbackSent(crashInfo: DKCrashInfo, feedbackType: CrashFeedbackType, severity: CrashFeedbackSeverity) {}
        }
        // Potential-start reporting is on for every case, so a potential start is recorded even
        // when auto-start is off.
        DriveKitTripAnalysis.setMonitorPotentialTripStart(true)
        DriveKitTripAnalysis.activateAutoStart(true)
        // Pops every service started during setup, so later checks see only services started by
        // the trigger under test.
        while (shadowOf(app).nextStartedService != null) { }
    }

    /** The start asked for the recorder service in [mode]; then back to INACTIVE for the next case. */
    private fun assertTripStarted(mode: StartMode) {
        // Reading nextStartedService removes it from the queue, so each start can be checked only
        // once.
        assertEquals(RecorderService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertEquals(mode, RecorderStateManager.startMode)
        // Returns the recorder to INACTIVE so a later trigger in the same test can start a new
        // trip.
        RecorderStateManager.handleSdkStateChanged(InactiveState())
    }

    private fun assertNoTrip() = assertEquals(null, shadowOf(app).nextStartedService)

    @Test
    fun geofenceExitGivesPotentialStartAndTrip() {
        // A single exit geofence with the request id shown. It is parcelled once and its
        // marshalled bytes go into every exit intent.
        val geofence = Geofence.Builder().setRequestId("drivekit-geozone").setCircularRegion(48.85, 2.35, 200f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build()
        val parcel = Parcel.obtain().apply { (geofence as Parcelable).writeToParcel(this, 0) }
        // Feeds GeofenceReceiver an intent carrying a transition type and a geofence list under
        // the extra names of the Play services geofencing event.
        fun exit() = GeofenceReceiver().onReceive(app, Intent()
            .putExtra("gms_error_code", -1)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall())))

        // With auto-start off, the exit still yields a potential GEOZONE start, but no recorder
        // service starts.
        DriveKitTripAnalysis.activateAutoStart(false)
        exit()
        assertEquals(listOf("potential GEOZONE"), events)
        assertNoTrip()

        DriveKitTripAnalysis.activateAutoStart(true)
        exit()
        assertEquals(listOf("potential GEOZONE", "potential GEOZONE"), events)
        assertTripStarted(StartMode.GEOZONE)
    }

    @Test
    fun inVehicleActivityStartsTrip() {
        // Wraps one detected activity at confidence 90 into an ActivityRecognitionResult and hands
        // it straight to the receiver.
        fun detected(type: Int) = ActivityRecognitionCallbacks.Receiver().onReceive(app, Intent().putExtra(
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
            ActivityRecognitionResult(DetectedActivity(type, 90), System.currentTimeMillis(), 1L)
        ))

        // STILL gives neither a potential start nor a trip.
        detected(DetectedActivity.STILL)
        assertNoTrip()
        detected(DetectedActivity.IN_VEHICLE)
        assertEquals(listOf("potential GPS"), events)
        assertTripStarted(StartMode.GPS)
    }

    @Test
    fun configuredBeaconStartsTrip() {
        val uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0"
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // Only the beacon with major 1 and minor 2 is configured.
        DriveKitTripAnalysis.setBeacons(listOf(BeaconData(uuid, 1, 2)))
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        fun seen(minor: Int) {
            // Scan record bytes carry the configured UUID, major 1 and the given minor. Only the
            // minor changes between calls.
            val bytes = ByteBuffer.allocate(30).put(byteArrayOf(2, 1, 6, 26, -1, 0x4C, 0, 2, 0x15))
                .putLong(UUID.fromString(uuid).mostSignificantBits).putLong(UUID.fromString(uuid).leastSignificantBits)
                .putShort(1).putShort(minor.toShort()).put(-59).array()
            val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), -60, 0L)
            // Calls every registered scan callback directly, as the Bluetooth LE scanner would on
            // a scan hit.
            scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
        }

        // Minor 3 does not match, so nothing is recorded and no trip starts.
        seen(3)
        assertEquals(emptyList<String>(), events)
        assertNoTrip()
        seen(2)
        // The beacon match is reported before the potential start.
        assertEquals(listOf("beacon", "potential BEACON"), events)
        assertTripStarted(StartMode.BEACON)

        // An empty beacon list must unregister every scan callback.
        DriveKitTripAnalysis.setBeacons(emptyList())
        assertEquals(0, scanner.scanCallbacks.size)
    }

    @Test
    fun configuredBluetoothDeviceConnectingStartsTrip() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        DriveKitTripAnalysis.setBluetoothDevices(listOf(BluetoothData("AA:BB:CC:DD:EE:FF", "Car")))
        fun connected(mac: String) {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac)))
            // Runs the main looper so the broadcast reaches its receiver before the checks.
            shadowOf(Looper.getMainLooper()).idle()
        }

        // An unknown address is ignored.
        connected("11:22:33:44:55:66")
        assertNoTrip()
        connected("AA:BB:CC:DD:EE:FF")
        assertEquals(listOf("potential BLUETOOTH"), events)
        assertTripStarted(StartMode.BLUETOOTH)
    }
}
