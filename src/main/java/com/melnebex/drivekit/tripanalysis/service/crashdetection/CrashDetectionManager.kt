/*
 * Watches sensor and location data during a trip to detect a possible crash, build a report around
 * it and send it for server analysis. start() arms detection, opens a fresh buffer session and
 * registers a sensor listener, whose events and onLocationUpdate() calls fill that session. A
 * linear-acceleration peak held for 40 ms moves the state from Armed to Triggered; once enough
 * time has passed after the peak, the buffers are captured and buildCrashIfReady() assembles a
 * CrashDetectionData from buildParameters, buildGps and buildMovements. The crash is sent right
 * away or queued until onRecorderState() reports a crash state, and each server response can open
 * a feedback alert. All state lives in this singleton, and stop() discards the session and any
 * queued crashes.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.melnebex.drivekit.core.DKDeviceIdManager
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.access.AccessType
import com.melnebex.drivekit.core.access.DriveKitAccess
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.core.sensor.SensorType
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.entity.CrashDetectionCallState
import com.melnebex.drivekit.tripanalysis.entity.CrashDetectionData
import com.melnebex.drivekit.tripanalysis.entity.Gps
import com.melnebex.drivekit.tripanalysis.entity.GyroscopeData
import com.melnebex.drivekit.tripanalysis.entity.Movements
import com.melnebex.drivekit.tripanalysis.entity.Parameters
import com.melnebex.drivekit.tripanalysis.entity.SensorEventData
import com.melnebex.drivekit.tripanalysis.entity.TripPoint
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackManager
import com.melnebex.drivekit.tripanalysis.service.phonecall.CallAudioSystem
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.State
import com.melnebex.drivekit.tripanalysis.service.sensor.SensorHub
import com.melnebex.drivekit.tripanalysis.service.sensor.SensorListener
import com.melnebex.drivekit.tripanalysis.utils.GyroStatistics
import com.melnebex.drivekit.tripanalysis.utils.MathUtils
import com.melnebex.drivekit.tripanalysis.utils.SensorStatistics
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

object CrashDetectionManager {
    /**
     * Holds the two outputs of buildCallStates: one 0/1 flag per location sample, and one
     * audio-system name per run of calls.
     */
    private data class PhoneCallState(
        val callingInProgress: List<Short>,
        val audioSystems: MutableList<String>
    )

    internal interface CrashResponseListener {
        fun onResponse(response: CrashDetectionResponse?)
    }

    /**
     * Idle when no session exists, Armed while looking for a peak, and Triggered (carrying the
     * peak time) while waiting for post-peak data.
     */
    private var state: CrashDetectionState = CrashDetectionState.Idle
    /**
     * Set by start() and cleared by stop(); buildParameters dereferences it with !!, so building a
     * crash after stop() throws.
     */
    private var localTripId: String? = null
    /**
     * Kept so stop() can unregister the same listener instance that start() registered.
     */
    private var sensorListener: SensorListener? = null
    /**
     * Guards pendingCrashes, which is used from the sensor path, onRecorderState and stop().
     */
    private val lock = Any()
    /**
     * Crashes built while the recorder was not in a crash state; they wait here for
     * onRecorderState.
     */
    private val pendingCrashes = mutableListOf<CrashDetectionData>()
    /**
     * Decides whether buildCrashIfReady sends a crash at once or queues it. It is recomputed at
     * each trigger and otherwise only ever set to true.
     */
    private var sendImmediately = false
    /**
     * Created fresh by each start() and set to null by stop(), so it is non-null only while
     * detection runs; the setter is private, so other code can only read it.
     */
    internal var session: CrashDetectionBuffers? = null
        private set

    fun start(localTripId: String) {
        // A second start() while detection is already running does nothing, so the current session
        // and listener are kept.
        if (state != CrashDetectionState.Idle) return
        // Detection runs only if it is enabled in config, the account has crash-detection access
        // and the device's sensors are marked reliable; otherwise the state stays Idle.
        if (!TripAnalysisConfig.crashDetection ||
            !DriveKitAccess.hasAccess(AccessType.CRASH_DETECTION) ||
            !DKDeviceIdManager().sensorsReliable
        ) return

        DriveKitLog.i("DriveKit Trip Analysis", "Start CrashDetection")

        CrashDetectionManager.localTripId = localTripId
        session = CrashDetectionBuffers()
        state = CrashDetectionState.Armed

        val listener = object : SensorListener {
            override fun onSensorEvent(
                accelerometerData: SensorEventData?,
                linearAccelerationData: SensorEventData?,
                gyroscopeData: SensorEventData?,
                pressureData: SensorEventData?,
                accelerometerNoised: Int?,
                timestamp: Long
            ) {
                // Events missing accelerometer, linear acceleration or pressure data are dropped
                // whole, including any gyroscope data they carry.
                if (accelerometerData != null && linearAccelerationData != null && pressureData != null)
                    CrashDetectionManager.onSensorEvent(
                        accelerometerData,
                        linearAccelerationData,
                        gyroscopeData,
                        pressureData,
                        accelerometerNoised,
                        timestamp
                    )
            }

            override fun getSamplingRate(): Int = 100

            // Requests five sensor types, although hasRequiredSensors checks only two of them.
            override fun getSensorTypes(): Set<SensorType> = setOf(
                SensorType.ACCELEROMETER,
                SensorType.LINEAR_ACCELERATION,
                SensorType.GYROSCOPE,
                SensorType.PRESSURE,
                SensorType.QUATERNION,
            )
        }

        sensorListener = listener
        SensorHub.register(listener)
    }

    fun stop() {
        if (state == CrashDetectionState.Idle) return

        DriveKitLog.i("DriveKit Trip Analysis", "Stop CrashDetection")

        // Clears any partly measured peak, so the next start() has to cross the threshold again
        // from scratch.
        AccelerationFilter.reset()

        session = null
        localTripId = null
        state = CrashDetectionState.Idle
        // Queued crashes that were never sent are thrown away here.
        sensorListener?.let { SensorHub.unregister(it) }
        synchronized(lock) {
            pendingCrashes.clear()
        }
    }

    /**
     * Called with recorder states; only states in CrashStates have any effect here.
     */
    fun onRecorderState(state: State) {
        if (CrashStates.states().contains(state)) {
            // From now on, later crashes go out at once instead of being queued.
            sendImmediately = true
            // The access and config checks are repeated here, so queued crashes stay queued if
            // detection has since been disabled.
            if (
                TripAnalysisConfig.crashDetection &&
                DriveKitAccess.hasAccess(AccessType.CRASH_DETECTION) &&
                DKDeviceIdManager().sensorsReliable
            ) {
                synchronized(lock) {
                    if (pendingCrashes.isNotEmpty()) {
                        for (crash in pendingCrashes) {
                            // Sending happens while the lock is held, so the list cannot change
                            // during the loop and clear() removes exactly what was sent.
                            sendCrashData(crash)
                        }
                        pendingCrashes.clear()
                    }
                }
            }
        }
    }

    /**
     * Checks only the accelerometer and linear acceleration sensors; gyroscope and pressure may
     * still be missing when this returns true.
     */
    fun hasRequiredSensors(): Boolean {
        // Throws if DriveKit has no application context yet.
        val sensorManager =
            DriveKit.applicationContext!!.getSystemService(Context.SENSOR_SERVICE)
                    as SensorManager

        val accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val linearAccel = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

        return if (accel == null || linearAccel == null) {
            DriveKitLog.e("DriveKit Trip Analysis", "Accelerometer and/or Linear Acceleration sensor not available")
            false
        } else {
            true
        }
    }

    private fun onSensorEvent(
        accelerometerData: SensorEventData,
        linearAccelerationData: SensorEventData,
        gyroscopeData: SensorEventData?,
        pressuresData: SensorEventData?,
        accelerometerNoised: Int?,
        timestamp: Long
    ) {
        // Buffers are filled in Armed and Triggered alike. The pre-peak window (5 s for
        // accelerations) exists only because collection runs all the time, not just after a
        // trigger.
        session?.apply {
            this.timestamps.add(timestamp)
            this.sensorEvents.add(accelerometerData)
            // toShort keeps only the low 16 bits of the Int, and a null value adds no entry, so
            // this list can be shorter than timestamps.
            accelerometerNoised?.let { this.probabilities.add(it.toShort()) }
            // Gyroscope events build up here until the next onLocationUpdate groups them into one
            // batch.
            gyroscopeData?.let { this.pendingSensorEvents.add(it) }
            pressuresData?.let { this.secondarySensorEvents.add(it) }
        }

        when (state) {
            CrashDetectionState.Idle -> return
            CrashDetectionState.Armed -> {
                // A peak is detected once the linear acceleration stays above the threshold for at least 40 ms
                val peakDetected = when (state) {
                    is CrashDetectionState.Idle, is CrashDetectionState.Triggered -> false
                    is CrashDetectionState.Armed -> {
                        // peakStartTime records the wall-clock time of delivery, not the event
                        // timestamp. Dropping below the threshold clears it, so the 40 ms must be
                        // unbroken: if events arrive 10 ms apart, the first sample above sets the
                        // start and the fifth one above triggers.
                        if (AccelerationMath.norm(linearAccelerationData) >= AccelerationFilter.threshold) {
                            val peakStartTime = AccelerationFilter.peakStartTime
                            if (peakStartTime != null) {
                                System.currentTimeMillis() - peakStartTime >= 40.0
                            } else {
                                AccelerationFilter.peakStartTime = System.currentTimeMillis()
                                false
                            }
                        } else {
                            AccelerationFilter.reset()
                            false
                        }
                    }
                }
                if (peakDetected) {
                    // Records whether the recorder is already in a crash state at the moment of
                    // the peak.
                    sendImmediately = CrashStates.states().contains(RecorderStateManager.sdkState.state)
                    // The trigger time becomes the peak timestamp for every window built later.
                    state = CrashDetectionState.Triggered(System.currentTimeMillis())
                }
            }

            is CrashDetectionState.Triggered -> {
                // The flag can only be raised while waiting, so a recorder state reached after the
                // peak still lets this crash be sent at once.
                if (!sendImmediately && CrashStates.states().contains(RecorderStateManager.sdkState.state)) {
                    sendImmediately = true
                }

                // This local shadows the property, so state.timestamp below is the stored trigger
                // time.
                val state = this.state as CrashDetectionState.Triggered
                val now = System.currentTimeMillis()
                // Returns if stop() removed the session during the wait.
                val session = this.session ?: return

                // Waits more than 20 s because the GPS window ends 20 s after the peak second. For
                // a peak at 12_345 ms the window ends at 32_000, so by 32_346 every location
                // update in it has been buffered.
                if (now - state.timestamp > 20_000 && session.inputs == null) {
                    session.inputs = CrashDetectionInputs(
                        lowRateTimestamps = session.lowRateTimestamps.read(),
                        tripPoints = session.tripPoints.read(),
                        elevationSamples = session.elevationSamples.read(),
                        callStates = session.callStates.read(),
                        altitudeSamples = session.altitudeSamples.read()
                    )
                }

                // The rotation window has the same 20 s end as the GPS window, so it needs the
                // same wait.
                if (now - state.timestamp > 20_000 && session.rotationsBuffer == null) {
                    session.rotationsBuffer = RotationsBuffer(
                        rotations = session.gyroscopeSamples.read()
                    )
                }

                // The acceleration window ends only 10 s after the peak, so this capture happens
                // before the two above. Each capture happens once, because the null check skips it
                // later.
                if (now - state.timestamp > 10_000 && session.crashState == null) {
                    session.crashState = CrashState(
                        timestamps = session.timestamps.read(),
                        accelerometerSamples = session.sensorEvents.read(),
                        secondarySamples = session.secondarySensorEvents.read(),
                        probabilities = session.probabilities.read()
                    )
                }

                // Only after all three captures exist does detection re-arm and build the crash,
                // so a new peak during the wait is not checked.
                if (session.inputs != null &&
                    session.crashState != null &&
                    session.rotationsBuffer != null
                ) {
                    // Re-arming happens before building, so the next sensor event already runs
                    // peak detection again.
                    this.state = CrashDetectionState.Armed
                    buildCrashIfReady(state.timestamp)
                }
            }
        }
    }

    /**
     * Gyroscope events collected since the previous location update are grouped into one
     * GyroscopeData stamped with the current time. elevationSample is stored in elevationSamples
     * and altitudeSample in altitudeSamples, and buildGps reads them back as elevations and
     * altitudes2.
     */
    fun onLocationUpdate(
        tripPoint: TripPoint,
        elevationSample: Double,
        callState: CrashDetectionCallState,
        altitudeSample: Double
    ) {
        session?.apply {
            val now = System.currentTimeMillis()

            // The batch is handed over and a new list started, so the stored batch keeps its events.
            val newSamples = GyroscopeData(
                timestamp = now,
                gyroscopeSensorEventList = this.pendingSensorEvents
            )

            // A new list replaces the old one, so later gyroscope events do not end up in the
            // batch just stored.
            this.pendingSensorEvents = mutableListOf()

            this.gyroscopeSamples.add(newSamples)
            // All five buffers get one entry per call, so a given index refers to the same
            // location update in each; buildGps relies on this.
            this.lowRateTimestamps.add(now)

            this.tripPoints.add(tripPoint)
            this.elevationSamples.add(elevationSample)
            this.callStates.add(callState)
            this.altitudeSamples.add(altitudeSample)
        }
    }

    /**
     * Returns the location samples whose lowRateTimestamps fall within 20 s either side of the
     * peak second, rounded for output, with call states condensed by buildCallStates.
     */
    internal fun buildGps(peakTimestamp: Long, savedGpsBuffers: CrashDetectionInputs): Gps {
        val timeSpans = mutableListOf<Float>()
        val latitudes = mutableListOf<Double>()
        val longitudes = mutableListOf<Double>()
        val speeds = mutableListOf<Float>()
        val headings = mutableListOf<Float>()
        val accuracies = mutableListOf<Float>()
        val altitudes = mutableListOf<Float>()
        val elevations = mutableListOf<Short>()
        val altitudes2 = mutableListOf<Short>()
        var previousTimeStamp: Long? = null

        // Rounds down to whole seconds: a peak of 12_345 ms gives 12_000, so the window runs from
        // -8_000 to 32_000.
        val currentTimeStamp = (peakTimestamp / 1000) * 1000
        val startTime = currentTimeStamp - 20_000
        val endTime = currentTimeStamp + 20_000

        val callStates = mutableListOf<CrashDetectionCallState>()

        for ((index, timestamp) in savedGpsBuffers.lowRateTimestamps.withIndex()) {
            if (isInRange(timestamp, startTime, endTime)) {
                // previousTimeStamp is set only by the first sample in the window, so each later
                // span is measured from that sample, not from its neighbour. Samples at 1_000,
                // 2_000 and 3_234 give 0, 1.0 and 2.23.
                previousTimeStamp?.let { previous ->
                    val diff = timestamp - previous
                    // Milliseconds become seconds rounded to two decimals with HALF_EVEN; a diff
                    // of 1_234 gives 1.23.
                    val diffInSec = BigDecimal((diff / 1000f).toDouble()).setScale(2, RoundingMode.HALF_EVEN).toFloat()
                    timeSpans.add(diffInSec)
                } ?: run {
                    previousTimeStamp = timestamp
                    timeSpans.add(0f)
                }

                // Uses the same index as lowRateTimestamps, which is safe because onLocationUpdate
                // appends to every list together.
                val tripPoint = savedGpsBuffers.tripPoints[index]
                latitudes.add(MathUtils.round(tripPoint.latitude, 6))
                longitudes.add(MathUtils.round(tripPoint.longitude, 6))
                speeds.add(MathUtils.round(tripPoint.speed, 2).toFloat())
                headings.add(MathUtils.round(tripPoint.heading, 3).toFloat())
                accuracies.add(MathUtils.round(tripPoint.accuracy, 2).toFloat())
                altitudes.add(MathUtils.round(tripPoint.elevation, 1).toFloat())

                callStates.add(savedGpsBuffers.callStates[index])
                // toInt cuts off the fraction (123.9 becomes 123) and toShort keeps the low 16
                // bits.
                elevations.add(savedGpsBuffers.elevationSamples[index].toInt().toShort())
                altitudes2.add(savedGpsBuffers.altitudeSamples[index].toInt().toShort())
            }
        }

        val phoneData = buildCallStates(callStates)

        return Gps(
            timeSpans = timeSpans,
            latitudes = latitudes,
            longitudes = longitudes,
            speeds = speeds,
            headings = headings,
            accuracies = accuracies,
            altitudes = altitudes,
            elevations = elevations,
            callStates = phoneData.callingInProgress,
            audioSystem = phoneData.audioSystems,
            altitudes2 = altitudes2
        )
    }

    /**
     * Builds the motion part of the report: accelerometer samples from 5 s before to 10 s after
     * the peak, secondary samples turned into angles, and one rotation figure per gyroscope batch
     * within 20 s either side of the peak second.
     */
    private fun buildMovements(peakTimestamp: Long, crashState: CrashState, savedRotations: RotationsBuffer): Movements {
        val timeDeltas = mutableListOf<Short>()
        val accelerations0X = mutableListOf<Short>()
        val accelerations0Y = mutableListOf<Short>()
        val accelerations0Z = mutableListOf<Short>()
        val secondarySamples = mutableListOf<SensorEventData>()

        val rotationsSamples = mutableListOf<List<SensorEventData>>()

        val probabilities = mutableListOf<Short>()
        var previousTimeStamp: Long? = null

        // This window starts from the exact peak millisecond, while the rotation window starts
        // from the peak rounded down to a second.
        val accelerationStartTime = peakTimestamp - 5_000
        val accelerationEndTime = peakTimestamp + 10_000
        val currentTimeStamp = (peakTimestamp / 1000) * 1000
        val rotationStartTime = currentTimeStamp - 20_000
        val rotationEndTime = currentTimeStamp + 20_000

        for ((index, timestamp) in crashState.timestamps.withIndex()) {
            if (isInRange(timestamp, accelerationStartTime, accelerationEndTime)) {
                // As in buildGps, each delta is the offset from the first sample in the window,
                // not from the previous sample.
                previousTimeStamp?.let { previous ->
                    val delta = timestamp - previous
                    // Capped at 32_000 ms so it fits in a Short; a 15 s window stays well below
                    // the cap.
                    val safeDelta = min(delta, 32_000L).toInt().toShort()
                    timeDeltas.add(safeDelta)
                } ?: run {
                    previousTimeStamp = timestamp
                    timeDeltas.add(0)
                }

                // Converts m/s² to thousandths of g: 9.81 becomes 1000 and 19.62 becomes 2000, and
                // SensorStatistics clamps the result to the Short range.
                accelerations0X.add(SensorStatistics.toClampedShort(crashState.accelerometerSamples[index].x / 9.81f * 1000f))
                accelerations0Y.add(SensorStatistics.toClampedShort(crashState.accelerometerSamples[index].y / 9.81f * 1000f))
                accelerations0Z.add(SensorStatistics.toClampedShort(crashState.accelerometerSamples[index].z / 9.81f * 1000f))

                // These lists share the timestamp index but may be shorter, so the size check
                // prevents going out of range.
                if (index < crashState.secondarySamples.size) {
                    secondarySamples.add(crashState.secondarySamples[index])
                }

                if (index < crashState.probabilities.size) {
                    probabilities.add(crashState.probabilities[index])
                }
            }
        }

        // Each GyroscopeData is one batch stamped by onLocationUpdate, so it is kept or dropped as
        // a whole.
        for (rotation in savedRotations.rotations) {
            if (isInRange(rotation.timestamp, rotationStartTime, rotationEndTime)) {
                rotationsSamples.add(rotation.gyroscopeSensorEventList)
            }
        }

        // The secondary samples become the accelerations1 series through quaternion-to-Euler
        // conversion.
        val linearAccelerationsTriple = buildAccelerationTriples(secondarySamples)
        val speeds = buildSpeeds(rotationsSamples)

        return Movements(
            timeDeltas = timeDeltas,
            accelerations0X = accelerations0X,
            accelerations0Y = accelerations0Y,
            accelerations0Z = accelerations0Z,
            accelerations1X = linearAccelerationsTriple.first,
            accelerations1Y = linearAccelerationsTriple.second,
            accelerations1Z = linearAccelerationsTriple.third,
            speeds = speeds,
            probabilities = probabilities
        )
    }

    /**
     * Gives one value per gyroscope batch: the batch's axisDeviationSum times 10, rounded, so
     * 1.234 becomes 12.
     */
    private fun buildSpeeds(rotationsSamples: MutableList<List<SensorEventData>>): List<Short> {
        val speeds = mutableListOf<Short>()
        for (rotation in rotationsSamples) {
            val speed = GyroStatistics.axisDeviationSum(rotation)
            speeds.add((speed * 10).roundToInt().toShort())
        }
        return speeds
    }

    /**
     * Reads each sample's x, y, z and w as a quaternion and emits its three Euler angles as whole
     * degrees, one list per angle.
     */
    private fun buildAccelerationTriples(accelerationsSamples: List<SensorEventData>): Triple<List<Short>, List<Short>, List<Short>> {
        val accelerations1X = mutableListOf<Short>()
        val accelerations1Y = mutableListOf<Short>()
        val accelerations1Z = mutableListOf<Short>()

        for (accelerations in accelerationsSamples) {
            val eulerAngles =
                GyroStatistics.quaternionToEulerAngles(
                    accelerations.x,
                    accelerations.y,
                    accelerations.z,
                    accelerations.w
                )
            accelerations1X.add(SensorStatistics.radiansToDegreesShort(eulerAngles.first))
            accelerations1Y.add(SensorStatistics.radiansToDegreesShort(eulerAngles.second))
            accelerations1Z.add(SensorStatistics.radiansToDegreesShort(eulerAngles.third))
        }

        return Triple(accelerations1X, accelerations1Y, accelerations1Z)
    }

    /**
     * Emits one 0 or 1 per sample, plus one audio-system name per uninterrupted run of calls,
     * taking the last non-null system seen in that run. NO_CALL, CALLING(A), CALLING(null),
     * NO_CALL, CALLING(B) gives [0,1,1,0,1] and [A, B]. A string that is not a CallAudioSystem name
     * makes valueOf throw.
     */
    private fun buildCallStates(callStates: List<CrashDetectionCallState>): PhoneCallState {
        val values = mutableListOf<Short>()
        val systems = mutableListOf<String>()
        var system: CallAudioSystem = CallAudioSystem.UNKNOWN
        var hasCall = false

        for (callState in callStates) {
            when (callState) {
                CrashDetectionCallState.NO_CALL -> {
                    values.add(0)
                    if (hasCall) {
                        systems.add(system.name)
                    }
                    // Clearing the system here keeps a later call run from inheriting this run's
                    // audio system.
                    system = CallAudioSystem.UNKNOWN
                    hasCall = false
                }
                is CrashDetectionCallState.CALLING -> {
                    values.add(1)
                    callState.audioSystem?.let { system = CallAudioSystem.valueOf(it) }
                    hasCall = true
                }
            }
        }

        // Flushes a call run still in progress at the last sample.
        if (hasCall) {
            systems.add(system.name)
        }

        return PhoneCallState(
            callingInProgress = values,
            audioSystems = systems
        )
    }

    /**
     * Formats the peak time and RecorderStateManager.tripStartDate as local time with milliseconds
     * and a numeric zone offset, using the device's default locale.
     */
    fun buildParameters(peakTimestamp: Long): Parameters {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
        return Parameters(
            localTripId = localTripId!!,
            date = simpleDateFormat.format(Date(peakTimestamp)),
            tripDate = simpleDateFormat.format(Date(RecorderStateManager.tripStartDate))
        )
    }

    /**
     * Both ends are inclusive.
     */
    private fun isInRange(value: Long, start: Long, end: Long): Boolean = start <= value && value <= end

    /**
     * Quietly does nothing unless the session and all three captures are present.
     */
    private fun buildCrashIfReady(peakTimestamp: Long) {
        val session = session ?: return
        val inputs = session.inputs ?: return
        if (session.crashState == null) return
        val rotationsBuffer = session.rotationsBuffer ?: return

        val crash = CrashDetectionData(
            parameters = buildParameters(peakTimestamp),
            gps = buildGps(peakTimestamp, inputs),
            movements = buildMovements(peakTimestamp, session.crashState!!, rotationsBuffer),
            tripMetaData = DriveKitTripAnalysis.getTripMetaData()
        )

        // Clearing the captures lets the next trigger capture new data instead of reusing these.
        session.inputs = null
        session.rotationsBuffer = null
        session.crashState = null

        // Clears peak timing so the next crash needs a new 40 ms run above the threshold.
        AccelerationFilter.reset()

        // Crashes sent at once skip the pending list and the lock.
        if (sendImmediately) {
            sendCrashData(crash)
        } else {
            synchronized(lock) {
                pendingCrashes.add(crash)
                DriveKitLog.i(
                    "DriveKit Trip Analysis",
                    "New crash detection in pending : ${crash.parameters.date}"
                )
            }
        }
    }

    /**
     * The request listener is unregistered once a response arrives. A null response produces no
     * feedback. A crash arriving while feedback is running is queued under
     * CrashFeedbackManager.pendingListLock instead of starting feedback.
     */
    internal fun sendCrashData(crashDetectionData: CrashDetectionData) {
        CrashDetectionResponseListener.sendCrashData(
            crashDetectionData,
            object : CrashResponseListener {
                override fun onResponse(crashDetectionResponse: CrashDetectionResponse?) {
                    NetworkingTaskManager.unregisterRequestListener(
                        CrashDetectionResponseListener.getRequestTag(crashDetectionData)
                    )

                    if (crashDetectionResponse != null) {
                        val crashInfo = DKCrashInfo(
                            crashDetectionResponse.crashId,
                            crashDetectionResponse.date,
                            crashDetectionResponse.status,
                            crashDetectionResponse.probability,
                            crashDetectionResponse.latitude,
                            crashDetectionResponse.longitude,
                            crashDetectionResponse.velocity
                        )
                        // When feedback is already showing, the new crash waits in the feedback
                        // manager's list instead of opening a second alert.
                        if (CrashFeedbackManager.feedbackStarted) {
                            synchronized(CrashFeedbackManager.pendingListLock) {
                                DriveKitLog.i(
                                    "DriveKit Trip Analysis",
                                    "Crash Feedback already running, added to pending list"
                                )
                                CrashFeedbackManager.pendingCrashes.add(crashInfo)
                            }
                            return
                        }
                        CrashFeedbackManager.showFeedbackAlert(crashInfo)
                    }
                }
            }
        )
    }
}
