/*
 * Local storage of the driver's vehicles, plus a registry of named listeners told about each save.
 * Saving replaces the whole vehicle table in a transaction and then notifies every listener. reset
 * goes through the same path, so listeners also hear about a reset.
 */
package com.melnebex.drivekit.dbvehicleaccess

import com.melnebex.drivekit.databaseutils.deleteRows
import com.melnebex.drivekit.databaseutils.entity.Vehicle
import com.melnebex.drivekit.databaseutils.insertRow
import com.melnebex.drivekit.databaseutils.rows
import com.melnebex.drivekit.databaseutils.transaction

interface VehicleUpdateListener {
    fun onVehicleUpdated()
}

object DbVehicleAccess {
    /**
     * Keyed by name, so registering again under the same name replaces the old listener.
     * LinkedHashMap keeps the position of the first registration, and notification follows that
     * order.
     */
    private val listeners = LinkedHashMap<String, VehicleUpdateListener>()

    fun registerListener(name: String, listener: VehicleUpdateListener) {
        listeners[name] = listener
    }

    fun findVehicles(): List<Vehicle> = rows("vehicle", Vehicle::class.java)

    /**
     * Listeners are called only after the transaction block has returned, so they read the new
     * vehicle list.
     */
    fun saveVehicles(vehicles: List<Vehicle>) {
        transaction {
            deleteRows("vehicle")
            vehicles.forEach { insertRow("vehicle", it.vehicleId, null, it) }
        }
        // The values are copied to a list first, so a listener that registers another listener
        // during the callback doesn't change the map while it is being iterated.
        listeners.values.toList().forEach { it.onVehicleUpdated() }
    }

    /**
     * An empty save clears the table and still notifies every listener.
     */
    fun reset() = saveVehicles(listOf())
}
