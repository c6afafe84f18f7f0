/*
 * Follows phone calls by polling the audio mode: a caller must call updateCallState repeatedly
 * with a timestamp, and each call moves from IDLE to RINGING or OFFHOOK and back to IDLE, at which
 * point the finished CallRecord is closed and added to callHistory. While a call is active, the
 * proximity sensor is registered and its latest reading is sampled on each poll. This adds up the
 * time spent near, which becomes the record's near percentage. Once per call, while trip recording
 * runs, the audio route is resolved from the device lists on API 23+ or from the AudioManager
 * flags on older versions. Bluetooth routes are classified asynchronously by a search over bonded
 * devices that writes into currentCall when it completes.
 */
package com.melnebex.drivekit.tripanalysis.service.phonecall

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothUtils
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager

class ProximityCallMonitor() : SensorEventListener {
    /**
     * Null when DriveKit has no application context, in which case every sensor step is skipped
     * through the safe calls.
     */
    private var sensorManager = DriveKit.applicationContext?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val audioManager = DriveKit.applicationContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
    var state = CallState.IDLE
    var currentCall: CallRecord? = null
    val callHistory = mutableListOf<CallRecord>()
    /**
     * Sum of the closed near intervals, in the same units as the dates passed to updateCallState;
     * an interval still open is added only when the call finishes.
     */
    private var accumulatedDuration = 0.0
    /**
     * Null until the first proximity reading of the current call is processed, so that reading
     * sets the initial side without closing any interval.
     */
    private var isNear: Boolean? = null
    /**
     * Start date of the near interval in progress; it is meaningful only while isNear is true.
     */
    private var proximityStartTime = 0.0
    /**
     * Limits route resolution to a single pass per call and is cleared when the call finishes.
     */
    private var routeResolved = false

    private var proximitySensor: Sensor? = null
    /**
     * Latest raw sensor value, written by onSensorChanged and consumed only at the next
     * updateCallState poll.
     */
    private var lastProximity: Float? = null
    /**
     * Prevents overlapping Bluetooth searches; only the search callbacks clear it, and the
     * end-of-call reset leaves it unchanged.
     */
    private var scanInProgress = false

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }

    override fun onSensorChanged(event: SensorEvent) {
        lastProximity = event.values[0]
    }

    private fun registerProximitySensor() {
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // The period is given in microseconds, so readings are requested about every 0.5 s.
        proximitySensor?.let { sensor -> sensorManager?.registerListener(this, sensor, 500000)}
    }

    /**
     * Advances the call state machine for one poll at the given date and then updates proximity
     * timing; it does nothing when the audio manager is unavailable.
     */
    fun updateCallState(date: Double) {
        val manager = audioManager ?: return
        var callFinished = false
        when (state) {
            CallState.IDLE -> {
                when (manager.mode) {
                    AudioManager.MODE_RINGTONE -> {
                        registerProximitySensor()
                        currentCall = CallRecord(date, CallDirection.INCOMING)
                        state = CallState.RINGING
                    }

                    AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION, AudioManager.MODE_CALL_SCREENING -> {
                        registerProximitySensor()
                        // The direction stays UNKNOWN because no ringing phase was observed before
                        // the call became active.
                        currentCall = CallRecord(date, CallDirection.UNKNOWN)
                        state = CallState.OFFHOOK
                    }
                }
            }
            CallState.RINGING -> {
                when (manager.mode) {
                    AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION, AudioManager.MODE_CALL_SCREENING -> {
                        state = CallState.OFFHOOK
                    }
                    // Still ringing, so the state is kept.
                    AudioManager.MODE_RINGTONE -> {}
                    else -> {
                        // Dropping the record means an incoming call that never went off-hook is
                        // not added to callHistory, while the shared cleanup below still runs.
                        currentCall = null
                        callFinished = true
                    }
                }
            }
            CallState.OFFHOOK -> {
                when (manager.mode) {
                    // Any active or ringing mode keeps the call going; only the other modes end
                    // it.
                    AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION, AudioManager.MODE_CALL_SCREENING, AudioManager.MODE_RINGTONE -> {

                        // Détection hard-coded via AudioDeviceInfo.type
                        // On ne résout la route audio qu'une fois par appel, quand d'enregistrement de déplacement est actif.
                        // Si l'enregistrement démarre en cours d'appel, la route est résolue à ce moment-là.

                        var inputTypes = "UNKNOWN_TYPE"
                        var outputType = "UNKNOWN_TYPE"
                        var outputProductName: String? = null
                        // Route resolution can happen on a later poll if recording starts
                        // mid-call, because routeResolved stays false until then.
                        if (!routeResolved && RecorderStateManager.running) {
                            currentCall?.let { call ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    val outputDevices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
                                    val inputDevices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
                                    // Keeps only external routes; the SPEAKER_SAFE type exists
                                    // only from API 30, so it is compared only on R and above.
                                    val outputDevicesFiltered = outputDevices.filter { device ->
                                        device.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER &&
                                                device.type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE &&
                                                device.type != AudioDeviceInfo.TYPE_TELEPHONY &&
                                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                                                        || device.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE) }

                                    // With no external output, the loudspeaker flag decides
                                    // between LOUDSPEAKER and SPEAKER.
                                    if (outputDevicesFiltered.isEmpty()) {
                                        // No priority device -> device intégré (speaker / handset)
                                        if (manager.isSpeakerphoneOn == true) {
                                            call.setAudioSystem(audioSystem = CallAudioSystem.LOUDSPEAKER, bluetoothMajorClass = -1)
                                        } else {
                                            call.setAudioSystem(audioSystem = CallAudioSystem.SPEAKER, bluetoothMajorClass = -1)
                                        }
                                        // type du haut-parleur intégré (TYPE_BUILTIN_SPEAKER)
                                        outputType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER.toString()
                                    } else {
                                        // Bluetooth takes priority over a wired headset when both
                                        // are present.
                                        val bluetoothDevice = findBluetoothDevice(devices = outputDevicesFiltered)
                                        if (bluetoothDevice != null) {
                                            // The audio system for Bluetooth is set later by the
                                            // search callbacks, not here.
                                            startBluetoothSearch()
                                            outputType = bluetoothDevice.type.toString()
                                            outputProductName = bluetoothDevice.productName.toString()
                                        } else {
                                            // casque filaire (TYPE_WIRED_HEADPHONES / TYPE_WIRED_HEADSET)
                                            val wiredHeadset = outputDevicesFiltered.find {
                                                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                            }
                                            if (wiredHeadset != null) {
                                                outputType = wiredHeadset.type.toString()
                                                outputProductName = wiredHeadset.productName.toString()
                                                call.setAudioSystem(audioSystem = CallAudioSystem.HEADPHONE, bluetoothMajorClass = -1)
                                            }
                                        }
                                        // When no audio system has been recorded yet, every
                                        // remaining output type is stored, joined with "|"; for
                                        // example types 8 and 22 give "8|22" in both fields.
                                        if (call.audioSystem == CallAudioSystem.UNKNOWN && outputDevicesFiltered.isNotEmpty()) {
                                            var outputTypes = ""
                                            var outputTypesAsName = ""
                                            outputDevicesFiltered.forEach { device ->
                                                outputTypes += device.type.toString() + "|"
                                                outputTypesAsName += device.type.toString() + "|"
                                            }
                                            outputType = outputTypes.removeSuffix("|")
                                            outputProductName = outputTypesAsName.removeSuffix("|")
                                        }
                                    }
                                    inputTypes = describeDeviceTypes(inputDevices)
                                } else {

                                    // Android < 6 (API < 23) : routes non adressables, on se rabat sur les flags booléens AudioManager.
                                    when {
                                        // Checked in order: A2DP, then SCO, wired headset,
                                        // loudspeaker, and otherwise the earpiece; outputType and
                                        // inputTypes stay "UNKNOWN_TYPE" on this path.
                                        manager.isBluetoothA2dpOn -> startBluetoothSearch()
                                        manager.isBluetoothScoOn -> startBluetoothSearch()

                                        manager.isWiredHeadsetOn -> call.setAudioSystem(audioSystem = CallAudioSystem.HEADPHONE, bluetoothMajorClass = -1)
                                        manager.isSpeakerphoneOn -> call.setAudioSystem(audioSystem = CallAudioSystem.LOUDSPEAKER, bluetoothMajorClass = -1)
                                        else -> call.setAudioSystem(audioSystem = CallAudioSystem.SPEAKER, bluetoothMajorClass = -1)
                                    }
                                }
                                call.inputTypes = inputTypes
                                call.outputType = outputType
                                call.outputProductName = outputProductName
                                // This is set even when a Bluetooth search is still pending, so
                                // the route is not resolved again for this call.
                                routeResolved = true
                            }
                        }
                    }
                    else -> {
                        callFinished = true
                    }
                }
            }
            else -> {}
        }

        if (callFinished) {
            if (isNear == true) {
                // Closes the open near interval; for example, near since 100 and finishing at 130
                // adds 30.
                accumulatedDuration += date - proximityStartTime
            }
            currentCall?.let { call ->
                val endDate = date
                // Share of the call spent near, truncated; for example, start 0, end 120 and 30
                // near give 25. A zero-length call yields 0 instead of dividing by zero.
                val percentage = if (endDate == call.startTime) 0 else ((accumulatedDuration / (endDate - call.startTime)) * 100).toInt()
                call.endTime = endDate
                call.nearPercentage = percentage
            }
            currentCall?.let {
                callHistory.add(it)
            }

            // Resets all per-call state so that the next call starts clean.
            state = CallState.IDLE
            currentCall = null
            accumulatedDuration = 0.0
            isNear = null
            lastProximity = null
            proximityStartTime = 0.0
            routeResolved = false

            // Removes this listener from every sensor it was registered on, stopping readings
            // until the next call is registered.
            sensorManager?.unregisterListener(this)
        }

        // On the poll that finishes a call, state is already IDLE, so no reading is processed.
        if (state != CallState.IDLE) {
            lastProximity?.toDouble()?.let { distance ->
                val near = distance <= 2.0
                if (isNear == null) {
                    if (near) {
                        proximityStartTime = date
                    }
                    isNear = near
                } else if (isNear != near) {
                    if (near) {
                        proximityStartTime = date
                    } else {
                        // A change from near to far closes the interval that started at
                        // proximityStartTime.
                        accumulatedDuration += date - proximityStartTime
                    }
                    isNear = near
                }
            }
        }
    }

    /**
     * Returns the first A2DP or SCO output, or null when there is none.
     */
    private fun findBluetoothDevice(devices: List<AudioDeviceInfo>): AudioDeviceInfo? =
            devices.find { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }

    private fun startBluetoothSearch() {
        if (!scanInProgress && BluetoothUtils.hasBluetoothPermissions()) {
            scanInProgress = true

            val pairedDevices: Set<BluetoothDevice> = BluetoothAdapter.getDefaultAdapter().bondedDevices
            val bondedDevices = pairedDevices.toList()
            // The callbacks update whatever call is current when they fire; if the call has
            // already ended, currentCall is null and the result is dropped.
            BluetoothDeviceSearch(
                    bondedDevices,
                    object : DeviceSearchCallback {
                        override fun onDeviceFound(bluetoothDevice: BluetoothDevice) {
                            val (audioSystem, majorDeviceClass) = classifyBluetoothDevice(bluetoothDevice)
                            currentCall?.setAudioSystem(audioSystem = audioSystem, bluetoothMajorClass = majorDeviceClass)
                            scanInProgress = false
                        }

                        override fun onNoDeviceFound() {
                            // Without a matching device, the route falls back to A2DP with no
                            // major class.
                            currentCall?.setAudioSystem(audioSystem = CallAudioSystem.A2DP, bluetoothMajorClass = -1)
                            scanInProgress = false
                        }
                    }
            ).start()
        }
    }

    companion object {
        /**
         * Maps the device class to a call audio system, with A2DP for any unlisted class, and
         * returns it together with the major class.
         */
        fun classifyBluetoothDevice(device: BluetoothDevice): Pair<CallAudioSystem, Int> {
            val audioSystem = when (device.bluetoothClass.deviceClass) {
                BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE -> CallAudioSystem.HANDSFREE
                BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES,
                BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET -> CallAudioSystem.HEADPHONE
                BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO -> CallAudioSystem.CAR_AUDIO
                else -> CallAudioSystem.A2DP
            }
            // The second value is the major class of the device, e.g. AUDIO_VIDEO for a handsfree.
            return Pair(audioSystem, device.bluetoothClass.majorDeviceClass)
        }

        /**
         * Joins the device type codes with "|"; for example, types 7 and 15 give "7|15", and an
         * empty list gives "UNKNOWN_TYPE".
         */
        private fun describeDeviceTypes(devices: List<AudioDeviceInfo>): String =
            if (devices.isEmpty()) "UNKNOWN_TYPE"
            else devices.fold("") { acc, d -> "$acc${d.type}|" }.removeSuffix("|")
    }
}
