/*
 * Implements the trip analysis module as a singleton that turns app calls into settings, stored
 * values and calls on the recorder, auto-start, beacon, crash feedback and repost managers. Each
 * public setter updates the in-memory TripAnalysisConfig and also writes the same value under a
 * fixed shared preferences key. initialize reads those keys back and re-applies them, so settings
 * survive a restart. Many entry points call checkInitialization first, which throws until
 * initialize has stored the trip notification and the core DriveKit application context exists.
 * Trip reposting is guarded by a shared flag that is released through a listener callback.
 */
package com.melnebex.drivekit.tripanalysis

import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.melnebex.beaconutils.BeaconData
import com.melnebex.beaconutils.BeaconScanner
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.core.module.DKTripAnalysisModule
import com.melnebex.drivekit.core.utils.DiagnosisHelper
import com.melnebex.drivekit.core.utils.PermissionStatus
import com.melnebex.drivekit.core.utils.PermissionType
import com.melnebex.drivekit.databaseutils.entity.Vehicle
import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothData
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothUtils
import com.melnebex.drivekit.tripanalysis.entity.LogbookType
import com.melnebex.drivekit.tripanalysis.entity.TripNotification
import com.melnebex.drivekit.tripanalysis.entity.convertToNewVehicle
import com.melnebex.drivekit.tripanalysis.exception.DriveKitTripAnalysisNotInitialized
import com.melnebex.drivekit.tripanalysis.listener.CheckRepostListener
import com.melnebex.drivekit.tripanalysis.listener.VehicleUpdateConfigListener
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashFeedbackStatus
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashUserFeedbackListener
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashFeedbackConfig
import com.melnebex.drivekit.tripanalysis.networking.PostGenericStorage
import com.melnebex.drivekit.tripanalysis.networking.TripPostManager
import com.melnebex.drivekit.tripanalysis.receiver.BluetoothEventReceiver
import com.melnebex.drivekit.tripanalysis.service.autostart.ActivityRecognitionCallbacks
import com.melnebex.drivekit.tripanalysis.service.autostart.AutoStartManager
import com.melnebex.drivekit.tripanalysis.service.autostart.BeaconAutoStartListener
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashDetectionManager
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackManager
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackSeverity
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackType
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.DKCrashFeedbackListener
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.SensorDataFeedbackSender
import com.melnebex.drivekit.tripanalysis.service.recorder.CancelTrip
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode
import com.melnebex.drivekit.tripanalysis.service.recorder.State
import com.melnebex.drivekit.tripanalysis.service.workinghours.DKWorkingHours
import com.melnebex.drivekit.tripanalysis.service.workinghours.SyncWorkingHoursQueryListener
import com.melnebex.drivekit.tripanalysis.service.workinghours.SyncWorkingHoursStatus
import com.melnebex.drivekit.tripanalysis.service.workinghours.UpdateWorkingHoursQueryListener
import com.melnebex.drivekit.tripanalysis.service.workinghours.WorkingHoursManager
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.util.CollectionUtils
import com.google.android.gms.location.ActivityRecognition
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Calendar

/**
 * Registered as DriveKit.modules.tripAnalysis during initialize; repost checks reach it through
 * the DKTripAnalysisModule interface, which requires checkTripToRepost.
 */
object DriveKitTripAnalysis : DKTripAnalysisModule {

    /**
     * One listener instance is registered with DbVehicleAccess in initialize and is also fired
     * once by hand there, so vehicle-driven settings apply before any vehicle change happens.
     */
    private val vehicleUpdateListener = VehicleUpdateConfigListener()
    /**
     * Set to true when checkTripToRepost starts a pass and cleared only by
     * DriveKitRepostCheckListener, so a second call while a pass is open just logs and returns.
     */
    internal var isCheckTripPostRunning = false
    /**
     * Evaluated once when the object is first used; isCrashDetectionAvailable returns this cached
     * value, while activateCrashDetection asks CrashDetectionManager again on each call.
     */
    private val crashDetectionAvailable = CrashDetectionManager.hasRequiredSensors()

    /**
     * Exposes the shared TripAnalysisConfig object itself, so reads through it always see the
     * latest values written by the setters below.
     */
    val config: TripAnalysisConfig get() = TripAnalysisConfig

    /**
     * May be null when the recorder state holder has no state yet; isTripRunning treats null as
     * running because it only compares against INACTIVE.
     */
    val recorderState: State? get() = RecorderStateManager.sdkState.state

    ////////////////////////////////////////////
    ///////////// Private methods /////////////
    ///////////////////////////////////////////

    private fun checkInitialization() {
        // Configured means initialize has set a trip notification and the core module holds an
        // application context; the exception stops callers that would otherwise touch a null
        // context.
        if (!isConfigured()) {
            throw DriveKitTripAnalysisNotInitialized()
        }
    }

    /**
     * Finds trip files waiting to be reposted that no live WorkManager job covers, and schedules a
     * repost for each one. A file is rescheduled when no work is tagged with its filename, or when
     * any tagged work is FAILED, BLOCKED or CANCELLED. Work that is ENQUEUED, RUNNING or SUCCEEDED
     * leaves the file alone.
     */
    private fun checkOrphansRepostTripsFiles() {
        val tripFilenames = PostGenericStorage.listRepostFiles()
        if (!tripFilenames.isNullOrEmpty()) {
            // Each filename is also the WorkManager tag, so repost work has to be scheduled with
            // that tag for this lookup to find it.
            tripFilenames.forEach { tripFilename ->
                val repostWorkInfoFuture =
                    WorkManager.getInstance().getWorkInfosByTag(tripFilename)
                try {
                    var shouldScheduleRepost = false
                    // get() on the returned future blocks the calling thread until WorkManager
                    // answers. Any exception from this lookup or from scheduling is caught, and
                    // the loop goes on to the next file.
                    val workResult: List<WorkInfo> = repostWorkInfoFuture.get()
                    if (workResult.size == 0) {
                        shouldScheduleRepost = true
                    } else {
                        for (workInfo: WorkInfo in workResult) {
                            // One bad state among several tagged jobs is enough. For example,
                            // states [SUCCEEDED, CANCELLED] still lead to one scheduleRepost call.
                            if (workInfo.state == WorkInfo.State.FAILED ||
                                workInfo.state == WorkInfo.State.BLOCKED ||
                                workInfo.state == WorkInfo.State.CANCELLED ) {
                                shouldScheduleRepost = true
                            }
                        }
                    }
                    if (shouldScheduleRepost) {
                        TripPostManager.scheduleRepost(tripFilename)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Throws DriveKitTripAnalysisNotInitialized like checkInitialization. Otherwise it ties the
     * beacon auto-start listener to the scanner based on whether any beacons are configured.
     */
    private fun configureBeaconScanner(beacons: List<BeaconData>?) {
        if (!isConfigured()) {
            throw DriveKitTripAnalysisNotInitialized()
        }

        // With no beacons, the listener is only removed, so beacon scanning no longer drives
        // auto-start.
        if (beacons.isNullOrEmpty()) {
            BeaconScanner.unregisterListener(BeaconAutoStartListener, DriveKit.applicationContext!!)
        } else {
            // Unregistering first means a repeated call, such as each setBeacons, leaves a single
            // registration instead of stacking another.
            BeaconScanner.unregisterListener(BeaconAutoStartListener, DriveKit.applicationContext!!)
            BeaconScanner.registerListener(BeaconAutoStartListener, DriveKit.applicationContext!!)
        }
    }

    /**
     * Logs the permission state at the end of initialize, giving a one-line snapshot for
     * diagnosing why trips are not detected. It reads the permissions and changes nothing.
     */
    private fun logPermissionsState() {
        val context = DriveKit.applicationContext!!

        val isLocationValid =
            DiagnosisHelper.getPermissionStatus(
                context,
                PermissionType.LOCATION) == PermissionStatus.VALID
        val isActivityValid =
            DiagnosisHelper.getPermissionStatus(
                context,
                PermissionType.ACTIVITY) == PermissionStatus.VALID
        val isNearbyValid =
            DiagnosisHelper.getPermissionStatus(
                context,
                PermissionType.NEARBY) == PermissionStatus.VALID
        // For this check, VALID means the app is exempt from battery optimizations, which is why
        // the log field is called "ignored".
        val isBatteryOptimizationIgnored =
            DiagnosisHelper.getBatteryOptimizationsStatus(context) == PermissionStatus.VALID

        DriveKitLog.i(
            TAG,
            "Initialization " +
                    "(isLocationValid=$isLocationValid | " +
                    "isActivityValid=$isActivityValid | " +
                    "isNearbyValid=$isNearbyValid | " +
                    "isBatteryOptimizationIgnored=$isBatteryOptimizationIgnored)"
        )
    }

    /**
     * Listens for ACL connect and disconnect broadcasts on the application context, which lets
     * BluetoothEventReceiver react to links with paired car devices.
     */
    private fun registerBluetoothReceiver() {
        val bluetoothIntentFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }

        // A new receiver instance is registered on every initialize call.
        DriveKit.applicationContext!!.registerReceiver(BluetoothEventReceiver(), bluetoothIntentFilter)
        DriveKitLog.i(TAG, "BluetoothEventReceiver successfully registered")
    }

    /**
     * Notification channels exist only from API 26 (O). Below that the channel id is not used here
     * and nothing is created.
     */
    private fun createChannelNotification(notification: TripNotification) {
        val id = notification.channelId

        // IMPORTANCE_LOW shows the trip notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(id, notification.channelName, NotificationManager.IMPORTANCE_LOW)
            val manager = DriveKit.applicationContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    //===============================================================
    class FeedbackListenerWrapper(private val listener: CrashUserFeedbackListener) :
        CrashUserFeedbackListener {
        /**
         * Passes the status straight to the caller's listener; sendUserFeedback hands this wrapper
         * to SensorDataFeedbackSender instead of the caller's object.
         */
        override fun onFeedbackSent(status: CrashFeedbackStatus) {
            listener.onFeedbackSent(status)
        }
    }

    // Releases the repost check lock once the check is done.
    private class DriveKitRepostCheckListener : CheckRepostListener {
        override fun onCheckRepostFinished() {
            DriveKitTripAnalysis.isCheckTripPostRunning = false
        }
    }

    /**
     * Gson needs a subclass of TypeToken to keep the generic type at runtime. These three
     * subclasses give the map and list types used to read metadata, beacons and Bluetooth devices
     * back from storage.
     */
    private class MetaDataTypeToken : TypeToken<HashMap<String, String>>()

    private class BeaconListTypeToken : TypeToken<List<BeaconData>>()

    private class BluetoothDeviceListTypeToken : TypeToken<List<BluetoothData>>()

    //===============================================================

    /////////////////////////////////////
    ///////////// Interface /////////////
    /////////////////////////////////////

    /**
     * @return list of [BluetoothData] that have been paired with the smartphone.
     * If no permission is granted or Bluetooth is disabled, this list is empty.
     */
    fun getBluetoothPairedDevices(): List<BluetoothData> {
        /**
         * Beyond the documented cases, a device with no Bluetooth adapter also yields an empty
         * list. Every empty result is a new ArrayList, so callers may modify it.
         */
        return if (BluetoothUtils.hasBluetoothPermissions()) {
            val bluetoothManager =
                DriveKit.applicationContext!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter

            if(bluetoothAdapter!=null){
                // The empty check and the read call bondedDevices twice; only the second result is
                // converted.
                if (!CollectionUtils.isEmpty(bluetoothAdapter.bondedDevices)) {
                    val bondedDevices = bluetoothAdapter.bondedDevices
                    BluetoothUtils.toBluetoothDataList(bondedDevices)
                } else {
                    DriveKitLog.i(TAG, "No devices paired to the smartphone yet")
                    arrayListOf()
                }
            } else{
                arrayListOf()
            }

        } else {
            arrayListOf()
        }
    }

    /**
     * Retrieve working hours.
     *
     * @param listener SyncWorkingHoursQueryListener override this method in order to receive the Working Hours
     * @param syncType Synchronization type (default: DEFAULT)
     *
     */
    @JvmOverloads
    fun getWorkingHours(
        listener: SyncWorkingHoursQueryListener,
        syncType: SynchronizationType = SynchronizationType.DEFAULT
    ) {
        // DEFAULT defers to WorkingHoursManager.syncWorkingHours. CACHE answers at once with
        // SUCCESS and whatever WorkingHoursManager already holds. Any other type does nothing, and
        // the listener is never called.
        when (syncType) {
            SynchronizationType.DEFAULT -> WorkingHoursManager.syncWorkingHours(listener)
            SynchronizationType.CACHE -> listener.onResponse(
                SyncWorkingHoursStatus.SUCCESS,
                WorkingHoursManager.getWorkingHours()
            )
            else -> {}
        }
    }

    /**
     * Registers the module and then restores every stored setting. Each key is applied only if it
     * exists, so a fresh install keeps TripAnalysisConfig's own defaults. The notification must be
     * stored before the restore steps, because activateAutoStart, activateCrashDetection and
     * enableCrashFeedback all call checkInitialization.
     */
    fun initialize(tripNotification: TripNotification, tripListener: TripListener? = null) {
        // Registering first lets core DriveKit reach this module, for example checkTripToRepost,
        // even while initialization is still running.
        DriveKit.modules.tripAnalysis = this
        TripAnalysisConfig.tripNotification = tripNotification
        TripAnalysisConfig.tripListener = tripListener

        // Restoring auto-start also rebuilds the activity recognition client, using the vehicle
        // and potential-trip flags as they are in TripAnalysisConfig at this point.
        if (DriveKitSharedPreferencesUtils.contains("drivekit-autostart")) {
            TripAnalysisConfig.autostart =
                DriveKitSharedPreferencesUtils.getBoolean("drivekit-autostart", false)
            activateAutoStart(TripAnalysisConfig.autostart)
        }

        if (DriveKitSharedPreferencesUtils.contains("drivekit-crash-detection")) {
            TripAnalysisConfig.crashDetection =
                DriveKitSharedPreferencesUtils.getBoolean("drivekit-crash-detection", false)
            activateCrashDetection(TripAnalysisConfig.crashDetection)
        }

        // A stored feedback config re-enables crash feedback, and enableCrashFeedback also forces
        // crash detection on, whatever the crash detection value restored just above.
        if (DriveKitSharedPreferencesUtils.contains("drivekit-crash-detection-user-feedback-config")) {
            val crashFeedbackConfig = DriveKitSharedPreferencesUtils
                .getSerializable(
                    "drivekit-crash-detection-user-feedback-config",
                    DKCrashFeedbackConfig::class.java
                )
                    as
                    DKCrashFeedbackConfig
            TripAnalysisConfig.crashFeedbackConfig = crashFeedbackConfig
            enableCrashFeedback(crashFeedbackConfig)
        }

        if (DriveKitSharedPreferencesUtils.contains("drivekit-beacon-required")) {
            TripAnalysisConfig.beaconRequired =
                DriveKitSharedPreferencesUtils.getBoolean("drivekit-beacon-required", false)
        }

        if (DriveKitSharedPreferencesUtils.contains("drivekit-share-position")) {
            TripAnalysisConfig.enableSharePosition =
                DriveKitSharedPreferencesUtils.getBoolean("drivekit-share-position", false)
        }

        if (DriveKitSharedPreferencesUtils.contains("drivekit-vehicle-id")) {
            TripAnalysisConfig.vehicleId =
                DriveKitSharedPreferencesUtils.getString("drivekit-vehicle-id")
        }
        if (DriveKitSharedPreferencesUtils.contains("drivekit-vehicle")) {
            TripAnalysisConfig.vehicle =
                DriveKitSharedPreferencesUtils.getSerializable(
                    "drivekit-vehicle",
                    Vehicle::class.java
                ) as Vehicle
        }

        // The 240 default applies only if the stored value cannot be read as an int. Values saved
        // by setStopTimeOut are already within 120 to 480.
        if (DriveKitSharedPreferencesUtils.contains("drivekit-time-out")) {
            TripAnalysisConfig.stopTimeOut =
                DriveKitSharedPreferencesUtils.getInt("drivekit-time-out", 240)
        }


        // Both lists are read when either key exists, so a missing one comes back from
        // getSerializableList. The scanner is then configured from TripAnalysisConfig.allBeacons.
        if (DriveKitSharedPreferencesUtils.contains("drivekit-beacons") || DriveKitSharedPreferencesUtils.contains("drivekit-vehicles-beacons")) {
            val beaconsTypeToken = BeaconListTypeToken()
            TripAnalysisConfig.beacons =
                DriveKitSharedPreferencesUtils.getSerializableList(
                    "drivekit-beacons",
                    beaconsTypeToken.type
                )
            TripAnalysisConfig.beaconsVehicles =
                DriveKitSharedPreferencesUtils.getSerializableList(
                    "drivekit-vehicles-beacons",
                    beaconsTypeToken.type
                )

            configureBeaconScanner(TripAnalysisConfig.allBeacons)
        }

        if (DriveKitSharedPreferencesUtils.contains("drivekit-bluetooth-devices") || DriveKitSharedPreferencesUtils.contains("drivekit-vehicles-bluetooth-devices")) {
            val bluetoothDeviceTypeToken = BluetoothDeviceListTypeToken()
            TripAnalysisConfig.bluetoothDevices =
                DriveKitSharedPreferencesUtils.getSerializableList(
                    "drivekit-bluetooth-devices",
                    bluetoothDeviceTypeToken.type
                )
            TripAnalysisConfig.bluetoothDevicesVehicles =
                DriveKitSharedPreferencesUtils.getSerializableList(
                    "drivekit-vehicles-bluetooth-devices",
                    bluetoothDeviceTypeToken.type
                )
        }

        if (DriveKitSharedPreferencesUtils.contains("drivekit-vehicles-config-takeover")) {
            TripAnalysisConfig.vehiclesConfigTakeover =
                    DriveKitSharedPreferencesUtils.getBoolean("drivekit-vehicles-config-takeover", false)
        }

        // Restoring through the setter clamps the stored value again and writes it back. The float
        // storage means the double comes back with float precision.
        if (DriveKitSharedPreferencesUtils.contains("drivekit-auto-cancel-trip-max-speed")) {
            setAutoCancelTripMaxSpeed(
                DriveKitSharedPreferencesUtils.getFloat("drivekit-auto-cancel-trip-max-speed")
                    .toDouble()
            )
        }
        if (DriveKitSharedPreferencesUtils.contains("drivekit-monitor-potential-trip-start")) {
            setMonitorPotentialTripStart(
                DriveKitSharedPreferencesUtils.getBoolean("drivekit-monitor-potential-trip-start", false)
            )
        }

        // The listener is registered under a fixed name and then called once by hand, so current
        // vehicle data takes effect without waiting for a database change.
        DbVehicleAccess.registerListener("DriveKitTripAnalysis", vehicleUpdateListener)
        vehicleUpdateListener.onVehicleUpdated()

        // Register bluetooth receiver
        registerBluetoothReceiver()
        // These steps run after all settings are restored, so the receiver, auto-start and repost
        // check see the final configuration. logPermissionsState runs last.
        AutoStartManager.connect()
        createChannelNotification(tripNotification)
        checkOrphansRepostTripsFiles()
        logPermissionsState()
    }

    /**
     * Used by checkInitialization and configureBeaconScanner. It stays false until initialize has
     * run and core DriveKit holds an application context.
     */
    fun isConfigured(): Boolean {
        return TripAnalysisConfig.tripNotification != null
                && DriveKit.applicationContext != null
    }

    /**
     * Public form that changes only the app-level switch. It keeps the current vehicle and
     * potential-trip-start flags from TripAnalysisConfig.
     */
    fun activateAutoStart(activate: Boolean) {
        activateAutoStart(activate,TripAnalysisConfig.vehicleAutoStart,TripAnalysisConfig.monitorPotentialTripStart)
    }

    //exemple configurations:
    //autostart = true, vehicle = false -> autoStart should be false
    //autostart = false, vehicle = true -> autoStart should be false
    //autostart = true, vehicle = true -> autoStart should be true

    internal fun activateAutoStart(activate: Boolean,vehicleActivate: Boolean,potentialTripStart: Boolean) {
        // Throws if the module is not initialized, so this cannot run before initialize has stored
        // the notification.
        checkInitialization()

        TripAnalysisConfig.autostart = activate
        DriveKitSharedPreferencesUtils.setBoolean("drivekit-autostart", activate)
        // Only the app-level value is persisted. The vehicle flag is combined here each time and
        // is not stored under the auto-start key.
        val autoStartActivate = activate && vehicleActivate
        // Without an application context, the flag and the stored value still change, but activity
        // recognition is not set up again.
        DriveKit.applicationContext?.let {
            ActivityRecognitionCallbacks.autoStartEnabled = autoStartActivate
            ActivityRecognitionCallbacks.potentialTripStartEnabled = potentialTripStart
            // The static flags are set before connect so the callbacks read the new values once
            // the client connects. Every call builds and connects a fresh GoogleApiClient.
            GoogleApiClient.Builder(it)
                .addConnectionCallbacks(ActivityRecognitionCallbacks)
                .addOnConnectionFailedListener(ActivityRecognitionCallbacks)
                .addApi(ActivityRecognition.API).build().connect()
        }
    }


    /**
     * Stores the flag. Turning it on does nothing more here; turning it off, or lacking the
     * required sensors, stops CrashDetectionManager right away.
     */
    fun activateCrashDetection(activate: Boolean) {
        checkInitialization()

        TripAnalysisConfig.crashDetection = activate
        DriveKitSharedPreferencesUtils.setBoolean("drivekit-crash-detection", activate)
        // Sensors are checked again on each call rather than read from the cached
        // crashDetectionAvailable.
        if(!activate || !CrashDetectionManager.hasRequiredSensors()){
            CrashDetectionManager.stop()
        }
    }

    /**
     * Does not call checkInitialization; the recorder state handles the cancel with reason USER.
     */
    fun cancelTrip() {
        RecorderStateManager.sdkState.cancelTrip(CancelTrip.USER)
    }

    /**
     * A null id clears both the in-memory value and the stored key, so the next initialize does
     * not bring the old vehicle id back.
     */
    fun setVehicleId(id: String?) {
        TripAnalysisConfig.vehicleId = id
        id?.let {
            DriveKitSharedPreferencesUtils.setString("drivekit-vehicle-id", it)
        } ?: run {
            DriveKitSharedPreferencesUtils.remove("drivekit-vehicle-id")
        }
    }

    fun setVehiclesConfigTakeover(vehiclesConfigTakeOver: Boolean) {
        TripAnalysisConfig.vehiclesConfigTakeover = vehiclesConfigTakeOver
        DriveKitSharedPreferencesUtils.setBoolean("drivekit-vehicles-config-takeover", vehiclesConfigTakeOver)
    }

    /**
     * Replaces the app-supplied beacon list and reconfigures the scanner from allBeacons, which
     * also reflects any vehicle beacons.
     */
    fun setBeacons(beacons: List<BeaconData>) {
        TripAnalysisConfig.beacons = beacons
        DriveKitSharedPreferencesUtils.setSerializableList("drivekit-beacons", beacons)
        configureBeaconScanner(TripAnalysisConfig.allBeacons)
    }

    /**
     * Vehicle-side counterpart of setBeacons, called from inside the module. It uses its own
     * storage key so neither list overwrites the other.
     */
    internal fun setBeaconsVehicles(beacons: List<BeaconData>) {
        TripAnalysisConfig.beaconsVehicles = beacons
        DriveKitSharedPreferencesUtils.setSerializableList("drivekit-vehicles-beacons", beacons)
        configureBeaconScanner(TripAnalysisConfig.allBeacons)
    }

    /**
     * Stores only the list. The Bluetooth receiver is not re-registered, since it was set up once
     * in initialize.
     */
    fun setBluetoothDevices(devices: List<BluetoothData>) {
        TripAnalysisConfig.bluetoothDevices = devices
        DriveKitSharedPreferencesUtils.setSerializableList("drivekit-bluetooth-devices", devices)
    }

    internal fun setBluetoothDevicesVehicles(bluetoothDevices: List<BluetoothData>) {
        TripAnalysisConfig.bluetoothDevicesVehicles = bluetoothDevices
        DriveKitSharedPreferencesUtils.setSerializableList("drivekit-vehicles-bluetooth-devices", bluetoothDevices)
    }

    /**
     * Values outside 50.0 to 1500.0 are clamped and an error is logged. For example, 30.0 is
     * stored as 50.0 and 2000.0 is stored as 1500.0. 120.0 passes through unchanged with no log.
     */
    fun setAutoCancelTripMaxSpeed(value: Double) {
        val finalValue = value.coerceIn(50.0, 1500.0)

        if (value != finalValue) {
            DriveKitLog.e(
                TAG,
                "autoCancelTripMaxSpeed value ($value) must be " +
                        "between 50.0 inclusive " +
                        "and 1500.0 inclusive. " +
                        "It has been forced to $finalValue"
            )
        }

        TripAnalysisConfig.autoCancelTripMaxSpeed = finalValue
        DriveKitSharedPreferencesUtils.setFloat("drivekit-auto-cancel-trip-max-speed", finalValue.toFloat())
    }

    fun setBeaconRequired(required: Boolean) {
        TripAnalysisConfig.beaconRequired = required
        DriveKitSharedPreferencesUtils.setBoolean("drivekit-beacon-required", required)
    }

    /**
     * Metadata is stored as one JSON string of string keys and values. Returns null when nothing
     * is stored, and never returns an empty map after the update and delete methods below.
     */
    fun getTripMetaData(): HashMap<String, String>? {
        return if (DriveKitSharedPreferencesUtils.contains("drivekit-meta-data")) {
            val mapType = MetaDataTypeToken().type
            val metaDataStringValue = DriveKitSharedPreferencesUtils.getString(
                "drivekit-meta-data"
            )
            // Each call builds a new map from JSON, so changing the returned map has no effect
            // until it is passed back to setTripMetaData.
            Gson().fromJson(metaDataStringValue, mapType)
        } else {
            null
        }
    }

    /**
     * Null deletes the stored metadata. Any other map, even an empty one, is stored as JSON,
     * replacing all earlier keys.
     */
    fun setTripMetaData(tripMetaData: HashMap<String, String>?) {
        if (tripMetaData == null) {
            deleteTripMetaData()
        } else {
            val mapValue = Gson().toJson(tripMetaData)
            DriveKitSharedPreferencesUtils.setString(
                "drivekit-meta-data",
                mapValue
            )
        }
    }

    fun deleteTripMetaData() {
        DriveKitSharedPreferencesUtils.remove("drivekit-meta-data")
    }

    /**
     * Reflects the sensors found when the object was first used; it does not say whether crash
     * detection is turned on.
     */
    fun isCrashDetectionAvailable(): Boolean {
        return crashDetectionAvailable
    }

    /**
     * Always persisted. Activity recognition is rebuilt with the new value only when
     * TripAnalysisConfig.autoStartActivate is false.
     */
    fun setMonitorPotentialTripStart(value: Boolean) {
        TripAnalysisConfig.monitorPotentialTripStart = value
        DriveKitSharedPreferencesUtils.setBoolean("drivekit-monitor-potential-trip-start", value)
        // The rebuild goes through the internal activateAutoStart, so it runs checkInitialization
        // and can throw before initialize.
        if(!TripAnalysisConfig.autoStartActivate){
            activateAutoStart(TripAnalysisConfig.autostart,TripAnalysisConfig.vehicleAutoStart,value)
        }
    }

    fun getMonitorPotentialTripStart(): Boolean {
        return TripAnalysisConfig.monitorPotentialTripStart
    }

    fun getAutoCancelTripMaxSpeed(): Double {
        return TripAnalysisConfig.autoCancelTripMaxSpeed
    }

    fun enableSharePosition(enable: Boolean) {
        TripAnalysisConfig.enableSharePosition = enable
        DriveKitSharedPreferencesUtils.setBoolean("drivekit-share-position", enable)
    }
    
    /**
     * Runs at most one repost pass at a time. The pass first cancels queued repost workers, then
     * reposts every stored trip file starting at index 0. The running flag is cleared only through
     * DriveKitRepostCheckListener.
     */
    override fun checkTripToRepost() {
        if (!isCheckTripPostRunning) {
            isCheckTripPostRunning = true
            // This listener clears isCheckTripPostRunning. If its callback never runs, every later
            // call only logs that a check is already running.
            val checkRepostListener = DriveKitRepostCheckListener()

            // Cancel the post-repost work already running.
            WorkManager.getInstance()
                .cancelAllWorkByTag("drivekit-repost-trip-worker-tag")

            // Listing happens after the cancel, so files whose workers were just cancelled are
            // included in this pass.
            val tripFilenames = PostGenericStorage.listRepostFiles()
            if (!tripFilenames.isNullOrEmpty()) {
                PostGenericStorage.repostTrips(
                    tripFilenames,
                    0,
                    PostGenericStorage.CheckRepostListenerAdapter(checkRepostListener)
                )
            }
            else{
                DriveKitLog.i(TAG, "No trip to repost")
                // With nothing to repost, the callback is called directly so the flag does not
                // stay set.
                checkRepostListener.onCheckRepostFinished()
            }
        }
        else{
            DriveKitLog.i(TAG, "CheckTripToRepost is already running")
        }
    }
    
    /**
     * Returns the module to a clean state. Auto-start is switched back on, a running trip is
     * cancelled with reason RESET, and the config is cleared. The scanner is emptied, trip files
     * and stored trip flags are deleted, and auto-start is disconnected. The first call runs
     * checkInitialization, so reset throws before initialize.
     */
    fun reset() {
        // Runs before cleanConfig, so the vehicle and potential-trip flags it passes come from the
        // config being reset.
        activateAutoStart(true)
        RecorderStateManager.sdkState.cancelTrip(CancelTrip.RESET)

        // Reinit config
        TripAnalysisConfig.cleanConfig()
        // An empty list only unregisters the beacon listener, whatever beacons the cleared config
        // held.
        configureBeaconScanner(emptyList())

        DriveKitSharedPreferencesUtils.remove("drivekit-temporary-trip")

        // Deletes every file in the app's files directory whose name contains "trip", including
        // files that belong to other features if their names match.
        val fileList = DriveKit.applicationContext!!.filesDir.list { _, name -> name.contains("trip") }
        fileList?.let {
            for (curr in fileList) {
                val file = File(DriveKit.applicationContext!!.filesDir, curr)
                if (file.exists()){
                    file.delete()
                }
            }
        }

        DriveKitSharedPreferencesUtils.remove("drivekit-cancel")
        DriveKitSharedPreferencesUtils.remove("drivekit-beacon-cancel")
        DriveKitSharedPreferencesUtils.remove("drivekit-is-valid")
        DriveKitSharedPreferencesUtils.remove("drivekit-working-hours")

        // Disconnecting comes after the stored flags are removed. initialize calls
        // AutoStartManager.connect again.
        AutoStartManager.disconnect()

        DriveKitLog.i(TAG, "Module has been reset")
    }

    /**
     * Stored as a serialized object under drivekit-vehicle and restored by initialize.
     */
    fun setVehicle(vehicle: Vehicle) {
        TripAnalysisConfig.vehicle = vehicle
        DriveKitSharedPreferencesUtils.setSerializable("drivekit-vehicle", vehicle)
    }

    @Deprecated(
        "Please use the new Vehicle model",
        replaceWith = ReplaceWith("Vehicle", "com.melnebex.drivekit.databaseutils.entity.Vehicle")
    )
    /**
     * Converts the old vehicle model and stores it through the current setVehicle, so both forms
     * end up in the same storage key.
     */
    fun setVehicle(vehicle: com.melnebex.drivekit.tripanalysis.entity.Vehicle) {
        setVehicle(convertToNewVehicle(vehicle))
    }

    /**
     * Clamped to 120 to 480 with no log. For example, 60 becomes 120, 600 becomes 480 and 300
     * stays 300.
     */
    fun setStopTimeOut(timeOut: Int) {
        val finalValue = timeOut.coerceIn(120, 480)
        TripAnalysisConfig.stopTimeOut = finalValue
        DriveKitSharedPreferencesUtils.setInt("drivekit-time-out", finalValue)
    }

    /**
     * Throws if this module is not initialized. If it is, but core DriveKit reports it is not
     * configured, the call returns without starting anything.
     */
    fun startTrip() {
        checkInitialization()

        if (DriveKit.isConfigured()) {
            RecorderStateManager.sdkState.startRecording(StartMode.MANUAL)
        }
    }

    fun stopTrip() {
        RecorderStateManager.sdkState.stop()
    }

    /**
     * True for any state other than INACTIVE, including a null recorder state.
     */
    fun isTripRunning(): Boolean {
        return recorderState != State.INACTIVE
    }

    /**
     * Classifies the current moment with the stored working hours; the result can be null.
     */
    fun getLogbookTripType(): LogbookType? {
        val currentCalendar = Calendar.getInstance()
        return WorkingHoursManager.getLogbookType(currentCalendar)
    }

    /**
     * Reads the stored map, or starts an empty one, and sets the key. A null value removes the key
     * instead. If the map ends up empty, the stored entry is deleted, so getTripMetaData returns
     * null rather than an empty map.
     */
    fun updateTripMetaData(key: String, value: String?) {
        val existingMetaData = getTripMetaData() ?: hashMapOf()

        value?.let {
            existingMetaData[key] = value
        } ?: run {
            existingMetaData.remove(key)
        }

        // For example, removing the only key {"a":"1"} deletes the stored entry instead of saving
        // "{}".
        if (existingMetaData.isEmpty()) {
            deleteTripMetaData()
        } else {
            setTripMetaData(existingMetaData)
        }
    }

    /**
     * Does nothing when no metadata is stored. Otherwise it removes the key and, like
     * updateTripMetaData, deletes the entry when no keys remain.
     */
    fun deleteTripMetaData(key: String) {
        getTripMetaData()?.let { allMetaData ->
            allMetaData.remove(key)
            if (allMetaData.isEmpty()) {
                deleteTripMetaData()
            } else {
                setTripMetaData(allMetaData)
            }
        }
    }

    /**
     * Forwards to WorkingHoursManager. The listener is passed first there, the reverse of this
     * method's parameter order.
     */
    fun updateWorkingHours(workingHours: DKWorkingHours, listener: UpdateWorkingHoursQueryListener){
        WorkingHoursManager.updateWorkingHours(listener, workingHours)
    }
    /**
     * Enabling feedback always turns crash detection on and stores that choice, because
     * activateCrashDetection persists its flag.
     */
    fun enableCrashFeedback(config: DKCrashFeedbackConfig) {
        checkInitialization()
        activateCrashDetection(true)
        CrashFeedbackManager.setFeedbackConfig(config)
    }
    /**
     * Stopping the timers after changing the timeout means no running timer keeps the old
     * duration.
     */
    fun setCrashFeedbackTimer(timeInSeconds: Int) {
        CrashFeedbackManager.timeoutSeconds = timeInSeconds
        CrashFeedbackManager.stopFeedbackTimers()
    }

    /**
     * Sends the user's verdict on the crash held by CrashFeedbackManager. Without a pending crash,
     * the listener gets FAILED at once. Otherwise sensor data is collected, and the wrapped
     * listener reports the outcome.
     */
    fun sendUserFeedback(
        feedbackType: CrashFeedbackType,
        severity: CrashFeedbackSeverity,
        listener: CrashUserFeedbackListener
    ) {
        val crashInfo = CrashFeedbackManager.getPendingCrash()

        if (crashInfo == null) {
            DriveKitLog.e(TAG, "Could not send user feedback : crashInfo is null")
            listener.onFeedbackSent(CrashFeedbackStatus.FAILED)
            return
        }

        // The caller's listener is wrapped in FeedbackListenerWrapper before being handed to the
        // sender.
        val feedbackSender = SensorDataFeedbackSender(
            crashInfo = crashInfo,
            feedbackType = feedbackType,
            severity = severity,
            listener = FeedbackListenerWrapper(listener)
        )

        CrashFeedbackManager.collectSensorData(feedbackSender)
    }
    /**
     * Stops the feedback timers and leaves the pending crash and the feedback config as they are.
     */
    fun stopCrashFeedbackTimer() {
        CrashFeedbackManager.stopFeedbackTimers()
    }
    fun disableCrashFeedback() {
        // The stored config goes too, so the next initialize does not re-enable feedback.
        TripAnalysisConfig.crashFeedbackConfig = null
        DriveKitSharedPreferencesUtils.remove("drivekit-crash-detection-user-feedback-config")
        CrashFeedbackManager.clearPendingFeedback()
    }
    /**
     * Stores the listener in crashFeedbackListener; passing null clears it.
     */
    fun setCrashFeedbackListener(listener: DKCrashFeedbackListener?) {
        crashFeedbackListener = listener
    }

    /**
     * Holds the listener given to setCrashFeedbackListener. It is internal, so other module
     * classes can read it, and it is not persisted across initialize.
     */
    internal var crashFeedbackListener: DKCrashFeedbackListener? = null
    /////////////////////////////////////////////
    ///////////// End of interface /////////////
    ///////////////////////////////////////////

    /**
     * Constant value used by DriveKit Trip Analysis
     */
    const val TAG = "DriveKit Trip Analysis"
}
