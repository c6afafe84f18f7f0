/*
 * Picks the database's vehicles by detection mode, with one public method for each mode.
 */
package com.melnebex.tripmanager.vehicle;

import com.melnebex.drivekit.databaseutils.entity.DetectionMode;
import com.melnebex.drivekit.databaseutils.entity.Vehicle;
import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess;

import java.util.ArrayList;
import java.util.List;

/** The driver's vehicles in the database, by the way each is detected. */
public class VehicleManager {

    public static List<Vehicle> getConfiguredVehiclesWithBeacon() {
        return vehiclesDetectedBy(DetectionMode.BEACON);
    }

    public static List<Vehicle> getConfiguredVehiclesWithBluetooth() {
        return vehiclesDetectedBy(DetectionMode.BLUETOOTH);
    }

    /**
     * Goes through every vehicle from findVehicles and keeps those whose mode equals the one asked
     * for. Returns a new list in findVehicles order, empty when none match.
     */
    private static List<Vehicle> vehiclesDetectedBy(DetectionMode mode) {
        List<Vehicle> vehicles = new ArrayList<>();
        for (Vehicle vehicle : DbVehicleAccess.INSTANCE.findVehicles()) {
            if (vehicle.getDetectionMode() == mode) {
                vehicles.add(vehicle);
            }
        }
        return vehicles;
    }
}
