/*
 * Holds the process-wide trip analysis settings as mutable fields with defaults. Derived views
 * merge the user-set and vehicle-derived beacons and Bluetooth devices and combine the two auto
 * start flags. cleanConfig puts every setting except the notification and listener back to its
 * default.
 */
package com.melnebex.drivekit.tripanalysis

import com.melnebex.beaconutils.BeaconData
import com.melnebex.drivekit.databaseutils.entity.Vehicle
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothData
import com.melnebex.drivekit.tripanalysis.entity.TripNotification
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashFeedbackConfig

/** In-memory settings of the trip analysis module; DriveKitTripAnalysis stores and restores them. */
object TripAnalysisConfig {
    var tripNotification: TripNotification? = null
    var tripListener: TripListener? = null
    /**
     * The user's own auto start choice. It starts a trip only together with vehicleAutoStart.
     */
    var autostart = false
    /**
     * VehicleUpdateConfigListener recomputes this from the stored vehicles, and it stays true when
     * there are no vehicles.
     */
    var vehicleAutoStart = true
    var crashDetection = false
    var crashFeedbackConfig: DKCrashFeedbackConfig? = null
    var beaconRequired = false
    var enableSharePosition = false
    /**
     * When true, VehicleUpdateConfigListener rebuilds the vehicle beacon and Bluetooth lists and
     * vehicleAutoStart from the stored vehicles.
     */
    var vehiclesConfigTakeover = false
    var monitorPotentialTripStart = false
    var vehicleId: String? = null
    var vehicle: Vehicle? = null
    var stopTimeOut = 240
    var autoCancelTripMaxSpeed = 200.0
    var beacons: List<BeaconData> = emptyList()
    /**
     * Filled from vehicles and kept apart from beacons, so each source can be replaced without
     * touching the other.
     */
    var beaconsVehicles: List<BeaconData> = emptyList()
    var bluetoothDevices: List<BluetoothData> = emptyList()
    /**
     * Vehicle-derived counterpart of bluetoothDevices, kept separate for the same reason.
     */
    var bluetoothDevicesVehicles: List<BluetoothData> = emptyList()

    /**
     * Both flags must hold. For example, autostart true with vehicleAutoStart false, when all
     * vehicles are disabled, gives false.
     */
    val autoStartActivate: Boolean get() = autostart && vehicleAutoStart
    /**
     * Plain concatenation keeps duplicates, so a beacon listed both by the user and by a vehicle
     * appears twice.
     */
    val allBeacons: List<BeaconData> get() = beacons + beaconsVehicles
    val allBluetoothDevices: List<BluetoothData> get() = bluetoothDevices + bluetoothDevicesVehicles

    /**
     * The only check is that a listener is set.
     */
    fun checkListenerValidity(): Boolean = tripListener != null

    /** Back to the defaults; the notification and the listener given to initialize stay. */
    fun cleanConfig() {
        // These defaults must match the declarations above, for example stopTimeOut 240 and
        // autoCancelTripMaxSpeed 200.0, or a reset would differ from a fresh start.
        autostart = false
        vehicleAutoStart = true
        crashDetection = false
        crashFeedbackConfig = null
        beaconRequired = false
        enableSharePosition = false
        vehiclesConfigTakeover = false
        monitorPotentialTripStart = false
        vehicleId = null
        vehicle = null
        stopTimeOut = 240
        autoCancelTripMaxSpeed = 200.0
        beacons = emptyList()
        beaconsVehicles = emptyList()
        bluetoothDevices = emptyList()
        bluetoothDevicesVehicles = emptyList()
    }
}
