/*
 * Rebuilds trip start settings from the stored vehicles whenever they change. Beacon vehicles
 * become beacon data and Bluetooth vehicles become device data. The vehicle auto start flag is
 * then recomputed, and auto start is applied again with the current settings.
 */
package com.melnebex.drivekit.tripanalysis.listener

import com.melnebex.beaconutils.BeaconData
import com.melnebex.drivekit.databaseutils.entity.DetectionMode
import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess
import com.melnebex.drivekit.dbvehicleaccess.VehicleUpdateListener
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothData

/**
 * With vehiclesConfigTakeover, the stored vehicles decide the beacons and Bluetooth devices that
 * start a trip, and auto start stays on only while one vehicle has a detection mode.
 */
class VehicleUpdateConfigListener : VehicleUpdateListener {
    override fun onVehicleUpdated() {
        // Without takeover, vehicle lists set earlier are left as they were.
        if (!TripAnalysisConfig.vehiclesConfigTakeover) return
        val vehicles = DbVehicleAccess.findVehicles()
        // A beacon-mode vehicle with no stored beacon is dropped by mapNotNull.
        DriveKitTripAnalysis.setBeaconsVehicles(vehicles.filter { it.detectionMode == DetectionMode.BEACON }
            .mapNotNull { v -> v.beacon?.let { BeaconData(it.proximityUuid, it.major, it.minor) } })
        // A Bluetooth-mode vehicle with no stored device is dropped the same way.
        DriveKitTripAnalysis.setBluetoothDevicesVehicles(vehicles.filter { it.detectionMode == DetectionMode.BLUETOOTH }
            .mapNotNull { v -> v.bluetooth?.let { BluetoothData(it.macAddress, it.name) } })
        // True when there are no vehicles or any vehicle's mode is not DISABLED. For example, two
        // vehicles that are both DISABLED give false.
        TripAnalysisConfig.vehicleAutoStart = vehicles.isEmpty() || vehicles.any { it.detectionMode != DetectionMode.DISABLED }
        // Applied again with the current settings so the new vehicle flag takes effect at once.
        DriveKitTripAnalysis.activateAutoStart(
            TripAnalysisConfig.autostart, TripAnalysisConfig.vehicleAutoStart, TripAnalysisConfig.monitorPotentialTripStart
        )
    }
}
