/*
 * Holds the shared recording state as a single process-wide object. It also acts as the GPS
 * status, location and beacon listener for the trip recorder. Location fixes flow into
 * `currentTrip`, and into `stoppingBuffer` while the SDK state is STOPPING. Each fix is stamped
 * with the latest orientation, gyro rate and camera-in-use values, which the sensor and camera
 * callbacks keep up to date. Beacon validation runs on `handler` as a chain of delayed posts: a 5
 * s delay before each scan, a 60 s timeout per scan and up to four scans. At the end of that chain
 * the buffered trip is dropped, finished or cancelled. `cancelTrip` reports the cancellation to
 * the backend and local listeners, then wakes one thread waiting on `lock`.
 */
package com.melnebex.drivekit.tripanalysis.service.recorder

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melnebex.beaconutils.BeaconData
import com.melnebex.beaconutils.BeaconInfo
import com.melnebex.beaconutils.BeaconListener
import com.melnebex.beaconutils.BeaconScanner
import com.melnebex.beaconutils.BeaconScannerMode
import com.melnebex.drivekit.core.DKDeviceIdManager
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.access.AccessRightListener
import com.melnebex.drivekit.core.access.AccessType
import com.melnebex.drivekit.core.access.DriveKitAccess
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.core.sensor.SensorType
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.TripAnalysisEndpoints
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothData
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothListener
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothUtils
import com.melnebex.drivekit.tripanalysis.entity.Beacon
import com.melnebex.drivekit.tripanalysis.entity.BluetoothDeviceData
import com.melnebex.drivekit.tripanalysis.entity.SensorEventData
import com.melnebex.drivekit.tripanalysis.networking.PositionSharer
import com.melnebex.drivekit.tripanalysis.networking.cancelTrip.CancelTripPayload
import com.melnebex.drivekit.tripanalysis.networking.cancelTrip.CancelTripRequestListener
import com.melnebex.drivekit.tripanalysis.service.phonecall.ProximityCallMonitor
import com.melnebex.drivekit.tripanalysis.service.sensor.SensorHub
import com.melnebex.drivekit.tripanalysis.service.sensor.SensorListener
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashDetectionManager
import com.melnebex.drivekit.tripanalysis.service.workinghours.WorkingHoursManager
import com.melnebex.drivekit.tripanalysis.utils.BackgroundServiceUtils
import com.melnebex.drivekit.tripanalysis.utils.ConversionUtils
import com.melnebex.drivekit.tripanalysis.utils.SensorEventBuffer
import com.melnebex.drivekit.tripanalysis.utils.GyroStatistics
import kotlin.math.roundToInt

/**
 * Manages all mutable state shared between tasks within the recording service.
 * Cancellations notify waiters on [lock].
 */
object RecorderStateManager : GpsStatus.Listener, LocationListener, BeaconListener {

    /**
     * Monitor object for threads that wait for a cancellation; `cancelTrip` calls `notify` on it,
     * which wakes only one waiting thread.
     */
    val lock = Object()
    /**
     * Tracks camera availability; `isCameraInUse()` is read for every location added to a trip.
     */
    private val cameraMonitor = CameraMonitor()

    /** Handler attached to the thread that constructed this instance. */
    var handler: Handler? = null
        private set

    /**
     * Runs once, when the object is first accessed, so the handler is bound to that thread's
     * looper. On a thread without a looper it stays null, and every `handler?.post...` below then
     * does nothing.
     */
    init {
        val looper = Looper.myLooper()
        if (looper != null) {
            handler = Handler(looper)
        }
    }

    /**
     * Starts true; a satellite-status event clears it when no fix has arrived in the last 10 s,
     * and each location sets it again.
     */
    private var gpsAvailable = true
    /**
     * Passed unchanged to `addLocation` for both the current trip and the stopping buffer.
     */
    var calibrationOffset = 0.0
    var lastRecordTime = 0L
    var sharePositionManager: PositionSharer? = null
    var phoneCallMonitor: ProximityCallMonitor? = null
    var tripId: String = ""
    var currentTrip: RecordedSensorData = RecordedSensorData()
    var recorderState: RecorderState = RecorderState()
    /**
     * Starts at 1 and rises with each not-connected report; rechecks are posted only while it is
     * below 6.
     */
    var bluetoothCheckCount: Long = 1
    /**
     * Set by the Bluetooth listener once a configured device is found connected; while it is
     * non-null, `checkBluetoothDevices` returns at once.
     */
    var connectedBluetoothDevice: BluetoothDeviceData? = null
    var bluetoothListener: BluetoothListener? = null
        private set
    var running = false
        private set
    var startMode: StartMode = StartMode.GPS
        private set

    /**
     * Timestamp (elapsed realtime) of the last GPS location update.
     * Used to detect GPS loss when no fix has been delivered for a while.
     */
    var lastLocationTime: Long = SystemClock.elapsedRealtime()

    /**
     * Buffer of recorded data used while the SDK is in the STOPPING state.
     * Null when not in STOPPING state.
     */
    var stoppingBuffer: RecordedSensorData? = null
        /**
         * Only `handleSdkStateChanged` writes it, so the buffer exists exactly while the last
         * state applied is STOPPING.
         */
        private set
    /**
     * True whenever no validation scan is active. `beaconFound` ignores results while it is set,
     * so a beacon reported after a timeout or stop is not counted twice.
     */
    private var beaconScanPaused = true

    /**
     * Trip buffered pending beacon validation.
     * Dropped once a beacon is known; used as the current trip when the scans
     * end without a beacon while one is required.
     */
    var bufferedTrip: RecordedSensorData? = null
    /**
     * Set from outside this object; it is not read anywhere in this object.
     */
    var recordingActive = false
    var sdkState: SdkState = InactiveState()
        private set
    /** Wall-clock ms of the trip's first fix. */
    val tripStartDate: Long get() = (currentTrip.startTime * 1000).toLong()

    /**
     * Starts or stops crash detection when access rights change.
     */
    private val accessRightListener: AccessRightListener = object : AccessRightListener {
        // Acts only when crash detection is configured. It starts detection for the current
        // `tripId` when the access right is granted and the sensors are reliable, and stops it
        // otherwise, so losing the right during a trip ends detection.
        override fun onAccessRightsUpdated() {
            if (TripAnalysisConfig.crashDetection) {
                if (DriveKitAccess.hasAccess(AccessType.CRASH_DETECTION) && DKDeviceIdManager().sensorsReliable) {
                    CrashDetectionManager.start(tripId)
                } else {
                    CrashDetectionManager.stop()
                }
            }
        }
    }
    /**
     * Latest orientation and gyro values, stored as shorts by the sensor listeners. Each location
     * fix copies whatever values are current at that moment.
     */
    private var gyroRate: Short = 0
    private var rollAngle: Short = 0
    private var pitchAngle: Short = 0
    private var yawAngle: Short = 0

    fun setRollAngle(roll: Short) {
        rollAngle = roll
    }

    fun setPitchAngle(pitch: Short) {
        pitchAngle = pitch
    }

    fun setYawAngle(yaw: Short) {
        yawAngle = yaw
    }

    fun setGyroRate(rate: Short) {
        gyroRate = rate
    }

    private val quaternionListener: SensorListener = object : SensorListener {

        // Asks the hub only for quaternion events, at a rate value of 1.
        override fun sensorTypes(): Set<SensorType> = setOf(SensorType.QUATERNION)

        override fun samplingRate(): Int = 1

        override fun onSensorChanged(
            accelerometerData: SensorEventData?,
            magnetometerData: SensorEventData?,
            gyroscopeData: SensorEventData?,
            quaternionData: SensorEventData?,
            maxFrequency: Int?,
            timestamp: Long
        ) {
            quaternionData?.let {
                // Turns the rotation quaternion into Euler angles. The order here is pitch, roll,
                // yaw, and each angle is converted to a short before it is stored.
                val (pitch, roll, yaw) = GyroStatistics.quaternionToEulerAngles(it.x, it.y, it.z, it.w)
                setRollAngle(ConversionUtils.toShortValue(roll))
                setPitchAngle(ConversionUtils.toShortValue(pitch))
                setYawAngle(ConversionUtils.toShortValue(yaw))
            }
        }
    }

    private val gyroscopeListener: SensorListener = object : SensorListener {

        override fun sensorTypes(): Set<SensorType> = setOf(SensorType.GYROSCOPE)

        // Requests gyroscope events at a rate value of 100. The samples are grouped into windows
        // so that one rate figure is produced per window.
        override fun samplingRate(): Int = 100

        override fun onSensorChanged(
            accelerometerData: SensorEventData?,
            magnetometerData: SensorEventData?,
            gyroscopeData: SensorEventData?,
            quaternionData: SensorEventData?,
            maxFrequency: Int?,
            timestamp: Long
        ) {
            gyroscopeData?.let {
                var gyroAverage: Double? = null
                // A `lastTimestamp` of -1 marks an empty window: the first sample opens it and no
                // rate is produced yet.
                if (SensorEventBuffer.lastTimestamp == -1L) {
                    SensorEventBuffer.lastTimestamp = timestamp
                    SensorEventBuffer.addEvent(it)
                } else {
                    // Once a sample arrives 1000 units or more after the window opened, the
                    // buffered samples are reduced to one value. That sample then opens the next
                    // window. Example: a window opened at 5000 closes on the sample at 6000 or
                    // later.
                    if (timestamp - SensorEventBuffer.lastTimestamp >= 1000) { // 1 second
                        gyroAverage = GyroStatistics.axisDeviationSum(SensorEventBuffer.events)
                        // Clearing before adding the new sample keeps that sample out of the
                        // finished window; it belongs only to the next one.
                        SensorEventBuffer.clear()
                        SensorEventBuffer.lastTimestamp = timestamp
                        SensorEventBuffer.addEvent(it)
                    } else {
                        SensorEventBuffer.addEvent(it)
                    }
                }

                gyroAverage?.let { average ->
                    val value = (average * 10.0).roundToInt().toShort()
                    setGyroRate(value)
                }

            }
        }
    }

    /**
     * Crash detection follows access-right changes only while this listener is registered.
     */
    fun registerAccessRightListener() {
        DriveKitAccess.addAccessRightListener(accessRightListener)
    }

    fun unregisterAccessRightListener() {
        DriveKitAccess.removeAccessRightListener(accessRightListener)
    }

    fun registerSensorListeners() {
        // Both listeners are registered together so the gyro rate and the angles are refreshed
        // during the same recording.
        SensorHub.register(gyroscopeListener)
        SensorHub.register(quaternionListener)
    }

    fun unregisterSensorListeners() {
        SensorHub.unregister(gyroscopeListener)
        SensorHub.unregister(quaternionListener)
    }

    fun registerCameraCallback() {
        // Passing a null handler means availability callbacks run on the calling thread's looper.
        // When no camera manager exists, nothing is registered.
        cameraMonitor.cameraManager?.registerAvailabilityCallback(cameraMonitor, null)
    }

    fun unregisterCameraCallback() {
        cameraMonitor.cameraManager?.unregisterAvailabilityCallback(cameraMonitor)
        // Clears remembered unavailable camera ids so that a later registration starts from an
        // empty set.
        cameraMonitor.unavailableCameraIds.clear()
    }

    /**
     * Works only when Bluetooth devices are configured and none is known to be connected yet. It
     * opens an A2DP profile proxy for each configured device and checks that device's connection
     * state in the async callback.
     */
    fun checkBluetoothDevices() {
        if (TripAnalysisConfig.allBluetoothDevices.isNotEmpty() &&
            connectedBluetoothDevice == null
        ) {
            if (BluetoothUtils.hasBluetoothPermissions()) {
                // The listener is created once and reused by every recheck.
                if (bluetoothListener == null) {
                    bluetoothListener = object : BluetoothListener {
                        override fun onDeviceConnected(data: BluetoothData) {
                                // Remembers the first connected device; the null check at the top
                                // of this method then stops further rechecks.
                                connectedBluetoothDevice =
                                    BluetoothDeviceData(
                                        data.macAddress,
                                        data.name
                                    )
                            }

                        override fun onDeviceNotConnected(data: BluetoothData) {
                            // wait 10s before checking again 5 times max
                            if (bluetoothCheckCount < 6) {
                                handler?.postDelayed({ checkAgain() }, 10_000)
                            }
                            bluetoothCheckCount++
                        }

                        private fun checkAgain() {
                            checkBluetoothDevices()
                        }
                    }
                }

                // Requires `DriveKit.applicationContext` to be set; the `!!` throws if it is null.
                val bluetoothManager =
                    DriveKit.applicationContext!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val devices = TripAnalysisConfig.allBluetoothDevices
                // The loop index `i` is captured by each callback so that the callbacks can tell
                // which one belongs to the last configured device.
                for (i in devices.indices) {
                    val bluetoothData = TripAnalysisConfig.allBluetoothDevices[i]
                    val device: BluetoothDevice? =
                        bluetoothManager.adapter.getRemoteDevice(
                            bluetoothData.macAddress
                        )

                    if (device != null) {
                        // A one-element array lets the anonymous listener store the proxy it
                        // receives, since the listener cannot write a captured local variable.
                        val proxyRef = arrayOfNulls<BluetoothProfile>(1)
                        val listener: BluetoothProfile.ServiceListener =
                            object : BluetoothProfile.ServiceListener {
                                override fun onServiceConnected(
                                    profile: Int,
                                    proxy: BluetoothProfile
                                ) {
                                    var state: Int? = null
                                    // The proxy is cast according to the profile reported, and the
                                    // device's connection state is read from it. For any other
                                    // profile, `state` stays null and the device counts as not
                                    // connected.
                                    when (profile) {
                                        BluetoothProfile.HEADSET -> {
                                            proxyRef[0] = proxy as BluetoothHeadset
                                            state =
                                                (proxyRef[0] as BluetoothHeadset).getConnectionState(
                                                    device
                                                )
                                        }

                                        BluetoothProfile.A2DP -> {
                                            proxyRef[0] = proxy as BluetoothA2dp
                                            state = (proxyRef[0] as BluetoothA2dp).getConnectionState(device)
                                        }
                                    }
                                    if (state != null && state == BluetoothProfile.STATE_CONNECTED) {
                                        DriveKitLog.i(
                                            "DriveKit Trip Analysis",
                                            "StartCheckBluetooth: device " +
                                                    bluetoothCheckCount.toString() + " / " +
                                                    device.name + " / profile " +
                                                    profile.toString() + " / is connected"
                                        )
                                        bluetoothListener?.onDeviceConnected(bluetoothData)
                                        // The proxy is released once it has been read, so one
                                        // proxy is not held per device and check.
                                        bluetoothManager.adapter?.closeProfileProxy(profile, proxy)
                                    } else {
                                        DriveKitLog.i(
                                            "DriveKit Trip Analysis",
                                            "StartCheckBluetooth: device " +
                                                    bluetoothCheckCount.toString() + " / " +
                                                    device.name + " / profile " +
                                                    profile.toString() +
                                                    " is NOT connected : " + state
                                        )
                                        // Only the callback for the last index in the list reports
                                        // a failed check, so one recheck is scheduled per pass
                                        // rather than one per device.
                                        if (i == devices.size - 1) {
                                            bluetoothListener?.onDeviceNotConnected(bluetoothData)
                                        }
                                        // The profile proxy is closed on this path as on a
                                        // connection.
                                        bluetoothManager.adapter
                                            ?.closeProfileProxy(
                                                profile,
                                                proxy
                                            )
                                    }
                                }

                                override fun onServiceDisconnected(profile: Int) {
                                    DriveKitLog.i(
                                        "DriveKit Trip Analysis",
                                        "StartCheckBluetooth: device " +
                                                bluetoothCheckCount.toString() + " / " +
                                                device.name +
                                                " onServiceDisconnected, profile = " +
                                                profile.toString()
                                    )
                                    if (profile == BluetoothProfile.A2DP) {
                                        proxyRef[0] = null
                                    }
                                    // A lost profile service for the last device counts as not
                                    // connected, which also schedules a recheck.
                                    if (i == devices.size - 1) {
                                        bluetoothListener?.onDeviceNotConnected(bluetoothData)
                                    }
                                }
                            }

                        // The connection state is requested for the A2DP profile only; the answer
                        // arrives later in `onServiceConnected`.
                        bluetoothManager.adapter
                            ?.getProfileProxy(
                                DriveKit.applicationContext,
                                listener, BluetoothProfile.A2DP
                            )
                    }
                }
            }
        }
    }

    fun startRecording(startMode: StartMode) {
        // Block trip start if outside declared working hours.
        if (!WorkingHoursManager.isWorkingHoursActive() && startMode != StartMode.MANUAL) {
            DriveKitLog.i(
                "DriveKit Trip Analysis",
                "Cannot start trip due to activation hours"
            )
            return
        }

        // The mode is stored before the service starts, so the service can read it during
        // start-up.
        this.startMode = startMode

        // Intent for the trip recorder service.
        val intent = Intent(
            DriveKit.applicationContext,
            RecorderService::class.java
        )

        if (TripAnalysisConfig.enableSharePosition) {
            // A new position sharer is created for each recording that starts while position
            // sharing is enabled.
            sharePositionManager = PositionSharer(startMode)
        }

        // From Android O onward, a service launched this way must be started as a foreground
        // service; older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DriveKit.applicationContext!!.startForegroundService(intent)
        } else {
            DriveKit.applicationContext!!.startService(intent)
        }
    }

    fun checkPotentialTripStart(mode: StartMode) {
        // Callers that give no origin are treated as background triggers.
        checkPotentialTripStart(mode, true)
    }

    /**
     * Notifies the trip listener of a potential trip start when monitoring is on
     * and the SDK is inactive.
     * @param mode : trip start mode that triggered the potential start
     * @param isBackground : whether the trigger comes from the background
     */
    fun checkPotentialTripStart(
        mode: StartMode,
        isBackground: Boolean
    ) {
        // Triggers fire only with a valid token, with monitoring enabled and while the SDK is
        // INACTIVE. During a recording they are silently ignored.
        if (DriveKit.isTokenValid() &&
            TripAnalysisConfig.monitorPotentialTripStart &&
            sdkState.state == State.INACTIVE
                ) {
            // Background triggers need foreground-service permission, except for GEOZONE and
            // MANUAL modes. Foreground triggers always pass.
            if (!isBackground ||
                mode == StartMode.GEOZONE ||
                mode == StartMode.MANUAL ||
                BackgroundServiceUtils.canStartForegroundService()
            ) {
                TripAnalysisConfig.tripListener?.apply {
                    DriveKitLog.i(
                        "DriveKit Trip Analysis",
                        "Potential trip start triggered: ${mode.name}"
                    )
                    potentialTripStart(mode)
                }
            } else {
                DriveKitLog.i(
                    "DriveKit Trip Analysis",
                    "Cannot trigger potentialTripStart : starting a foreground service on background was not allowed"
                )
            }
        }
    }

    // =================================================================
    // GpsStatus.Listener — GPS availability tracking
    // =================================================================

    override fun onGpsStatusChanged(event: Int) {
        when (event) {
            GpsStatus.GPS_EVENT_FIRST_FIX -> gpsAvailable = true
            GpsStatus.GPS_EVENT_SATELLITE_STATUS -> {
                // Example: a satellite update 12 s after the last fix sets this to false, and a
                // RUNNING recording switches to the lost state. At 8 s it stays true.
                gpsAvailable = (SystemClock.elapsedRealtime() - lastLocationTime) < 10_000
                if (!gpsAvailable && sdkState.state == State.RUNNING) {
                    handleSdkStateChanged(LostState())
                }
            }
            else -> {}
        }
    }

    // =================================================================
    // LocationListener — GPS location updates
    // =================================================================

    override fun onLocationChanged(location: Location) {
        // A fix proves that GPS is available and restarts the 10 s loss timer.
        gpsAvailable = true
        lastLocationTime = SystemClock.elapsedRealtime()

        // While STOPPING, fixes also go into a separate buffer, so the recording can still use
        // them if it continues.
        stoppingBuffer?.let { buffer ->
            // Filter GPS points that are too old (older than 60s).
            val firstTime = if (buffer.timestamps.isNotEmpty()) buffer.timestamps.first()
            else if (currentTrip.timestamps.isNotEmpty()) currentTrip.timestamps.last()
            else 0.0
            // The fix time is converted from ms to seconds. Example: fix at 1090 s, buffer start
            // 1000 s and reference 0 give 90, which is not below 60, so the point is skipped.
            if (location.time / 1000.0 - buffer.startTime - firstTime < 60.0) {
                // Callbacks are disabled for the buffered copy, so only the current trip's copy
                // below schedules them.
                buffer.addLocation(
                    location,
                    cameraMonitor.isCameraInUse(),
                    calibrationOffset,
                    rollAngle, pitchAngle, yawAngle,
                    gyroRate,
                    scheduleCallBack = false
                )
            }
        }

        // Every fix is added to the current trip in every SDK state, with the latest sensor and
        // camera values.
        currentTrip.addLocation(
            location,
            cameraMonitor.isCameraInUse(),
            calibrationOffset,
            rollAngle, pitchAngle, yawAngle,
            gyroRate,
            scheduleCallBack = true
        )
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    // =================================================================
    // BeaconListener — Beacon detection during trip
    // =================================================================

    override fun beaconList(): List<BeaconData> = TripAnalysisConfig.allBeacons

    /**
     * Scans use the low-latency mode.
     */
    override fun scanMode(): BeaconScannerMode = BeaconScannerMode.LOW_LATENCY

    override fun beaconFound(beacon: BeaconInfo) {
        // Only the first result of an active scan is handled; pausing straight away drops later
        // reports until the next scan is started.
        if (!beaconScanPaused) {
            beaconScanPaused = true

            // Removing every pending callback cancels the 60 s timeout for this scan. It also
            // removes any Bluetooth recheck that is waiting on the same handler.
            handler?.let { h ->
                h.removeCallbacksAndMessages(null)
            }

            // Once a beacon has been validated, the scan is simply paused and nothing else
            // happens.
            if (recorderState.beaconValidated) {
                // Beacon already validated.
                return
            }

            DriveKitLog.i("DriveKit Trip Analysis", "Beacon seen during trip recording")

            when (sdkState.state) {
                // While STOPPING, the beacon is only recorded for the stopping phase; no further
                // scan is scheduled from here.
                State.STOPPING -> {
                    recorderState.stoppingBeacon = Beacon(
                        beacon.proximityUuid,
                        beacon.major,
                        beacon.minor
                    )
                }
                State.RUNNING -> {
                    // Beacon seen during trip → confirm.
                    recorderState.confirmBeacon(
                        Beacon(
                            beacon.proximityUuid,
                            beacon.major,
                            beacon.minor
                        )
                    )

                    // Runs the same end-of-scan step as a timeout, so a beacon confirmed while
                    // RUNNING goes through the same counting and stop logic.
                    handleBeaconScanResult()
                }
                else -> {}
            }
        }
    }

    fun scheduleBeaconValidation() {
        // A scan is scheduled only when beacons are configured and none is validated yet. It
        // starts 5 s later on the handler.
        if (!TripAnalysisConfig.allBeacons.isNullOrEmpty() && !recorderState.beaconValidated) {
            handler?.postDelayed({ startBeaconValidation(this) }, 5000)
        }
    }

    fun handleBeaconScanResult() {
        // Each completed scan counts toward the limit of four, whether it ended with a beacon or
        // with a timeout.
        recorderState.beaconScanCount++

        DriveKitLog.i("DriveKit Trip Analysis", "Beacon scan number : ${recorderState.beaconScanCount}")

        // A beacon is known: drop the buffered trip
        if (bufferedTrip != null && recorderState.beacon != null) {
            // Once any beacon is known, the trip held back for beacon validation is no longer
            // needed and the beacon counts as validated.
            bufferedTrip = null
            recorderState.beaconValidated = true
            DriveKitLog.i("DriveKit Trip Analysis", "Buffered trip cancelled")
        }

        // Example: after scans 1, 2 and 3 without a beacon, another scan is scheduled. After scan
        // 4, the next branch runs if a beacon is required, and the last branch runs if not.
        if (recorderState.beaconScanCount < 4 && !recorderState.beaconValidated) {
            // Fewer than 4 scans and no beacon validated yet: schedule another scan
            scheduleBeaconValidation()
        } else if (!recorderState.beaconValidated && TripAnalysisConfig.beaconRequired && recorderState.beaconScanCount >= 4) {
            // All scans done without a beacon while one is required
            stopBeaconScan()
            // The buffered trip is copied to a local first, so the null check and its use read the
            // same value.
            val buffered = bufferedTrip
            if (buffered != null) {
                // Resume with the buffered trip and let the state finish it.
                currentTrip = buffered
                recorderState.beacon = buffered.beacon

                // The buffered trip and its beacon become the current trip, and the current state
                // object then completes it.
                sdkState.finishTrip()
            } else {
                // No buffered trip: cancel the trip.
                sdkState.cancelTrip(CancelTrip.NO_BEACON)
                sharePositionManager?.stop()
            }
        } else {
            // Either a beacon was validated or no beacon is required
            DriveKitLog.i(
                "DriveKit Trip Analysis",
                "${if (!recorderState.beaconValidated && !TripAnalysisConfig.beaconRequired) "Beacon not seen but not required" else "Beacon confirmed, beacon scan is stopped"}"
            )

            // stop scan
            stopBeaconScan()
        }
    }

    fun stopBeaconScan() {
        // Marks the scan paused before unregistering, so any late result is ignored.
        beaconScanPaused = true

        recorderState.beaconScanRunning = false
        BeaconScanner.unregisterListener(
            this,
            DriveKit.applicationContext!!
        )
        // Clears every pending post on the handler, including a queued scan start or timeout.
        handler?.removeCallbacksAndMessages(null)
    }

    fun handleSdkStateChanged(state: SdkState) {
        this.sdkState = state
        // Only STARTING, INACTIVE and RUNNING change `running`; other states such as STOPPING keep
        // the previous value.
        when (state.state) {
            State.STARTING,
            State.INACTIVE -> running = false
            State.RUNNING -> running = true
            else -> {}
        }

        var enumState = state.state
        // The state is passed to the app listener only when the config reports that listener as
        // valid. Crash detection receives every state change.
        if (TripAnalysisConfig.checkListenerValidity()) {
            TripAnalysisConfig.tripListener?.sdkStateChanged(enumState)
        }

        // Forward the state to crash detection.
        CrashDetectionManager.onRecorderState(enumState)

        // Entering STOPPING always creates a fresh buffer that shares the current trip's start
        // time; leaving it discards the buffer.
        if (enumState == State.STOPPING) {
            // Start a new buffer from the current trip's start time
            stoppingBuffer = RecordedSensorData().also {
                it.startTime = this.currentTrip.startTime
            }
        } else {
            stoppingBuffer = null
        }
    }

    private fun startBeaconValidation(manager: RecorderStateManager) {
        DriveKitLog.i("DriveKit Trip Analysis", "Start beacon validation scan")
        // Registering this object with the scanner makes results arrive in `beaconFound`. The scan
        // is then unpaused so those results are handled.
        BeaconScanner.registerListener(
            manager,
            DriveKit.applicationContext!!
        )

        beaconScanPaused = false

        // A scan that finds nothing within 60 s ends through `onBeaconScanTimeout`, and that post
        // is removed as soon as a beacon is handled.
        handler?.let { h ->
            h.postDelayed({ onBeaconScanTimeout() }, 60_000)
        }
    }

    private fun onBeaconScanTimeout() {
        // The scan is restarted and then marked paused, so results from the restarted scan are
        // ignored until the next scheduled scan unpauses it.
        BeaconScanner.restartScan(DriveKit.applicationContext!!)
        beaconScanPaused = true
        DriveKitLog.i("DriveKit Trip Analysis", "Beacon scan time out reached")

        handleBeaconScanResult()
    }

    fun cancelTrip(tripStatus: CancelTrip) {
        DriveKitLog.i("DriveKit Trip Analysis", "Trip cancelled for reason : $tripStatus")

        // User, no-beacon and high-speed cancellations set one stored flag, and
        // beacon-without-speed sets another. Every other reason sets no flag.
        when (tripStatus) {
            CancelTrip.USER,
            CancelTrip.NO_BEACON,
            CancelTrip.HIGHSPEED ->
                DriveKitSharedPreferencesUtils.setBoolean(
                    "drivekit-cancel",
                    true
                )

            CancelTrip.BEACON_NO_SPEED ->
                DriveKitSharedPreferencesUtils.setBoolean(
                    "drivekit-beacon-cancel",
                    true
                )

            else -> {}
        }

        // Notify the backend
        val payload =
            CancelTripPayload(
                tripId,
                tripStatus
            )

        // The response listener is registered under the request id before the request is queued,
        // so a quick reply is not missed.
        val cancelTripListener =
            CancelTripRequestListener(
                CancelTripPayload.CancelTripCallback(
                    payload
                )
            )
        val cancelTripRequestId = TripAnalysisEndpoints.cancelTripRequestId(payload.localTripId)
        NetworkingTaskManager.registerRequestListener(
            cancelTripRequestId, cancelTripListener)

        // The cancellation is sent as a PUT to the cancel-trip endpoint with the payload's request
        // body. It uses the same request id as the listener above.
        NetworkingTaskManager.addRequest(
            Method.PUT,
            TripAnalysisEndpoints.cancelTripUrl(payload.localTripId),
            TripAnalysisEndpoints.cancelTripRequestId(payload.localTripId),
            null,
            null,
            payload.request,
            true)

        // Broadcast the cancellation locally
        val intent = Intent("com.melnebex.sdk.TRIP_ANALYSED")
        // The reason is put in the intent so that local receivers can tell a cancellation apart
        // from an analysed trip.
        intent.putExtra("tripStatusExtra", tripStatus)
        // A failed broadcast is only logged; the waiter below is still woken.
        try {
            LocalBroadcastManager.getInstance(DriveKit.applicationContext!!).sendBroadcast(intent)
        } catch (e: Exception) {
            DriveKitLog.e(
                "DriveKit Trip Analysis",
                "The recorder state manager has failed to send the cancel trip broadcast"
            )
        }

        // `notify` must be called while holding the monitor. Without this call, a thread waiting
        // on `lock` for the cancellation would not wake.
        synchronized(lock) {
            lock.notify()
        }
    }
}
