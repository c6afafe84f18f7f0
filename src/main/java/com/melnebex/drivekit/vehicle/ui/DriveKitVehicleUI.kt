/*
 * Holds the vehicle screen settings in one process-wide object. Each configure, enable or show
 * method overwrites one property, and its getter is public. Defaults stand until a setter runs:
 * every vehicle type, BOTH_CONFIG, no brands, detection modes or actions, every switch off, and no
 * beacon email. Custom fields are the exception: they build up for each group instead of being
 * replaced.
 */
package com.melnebex.drivekit.vehicle.ui

import com.melnebex.drivekit.common.ui.listener.ContentMail
import com.melnebex.drivekit.databaseutils.entity.DetectionMode
import com.melnebex.drivekit.vehicle.enums.VehicleBrand
import com.melnebex.drivekit.vehicle.enums.VehicleType
import com.melnebex.drivekit.vehicle.field.Field
import com.melnebex.drivekit.vehicle.ui.picker.viewmodel.CategoryConfigType
import com.melnebex.drivekit.vehicle.ui.vehicledetail.viewmodel.GroupField
import com.melnebex.drivekit.vehicle.ui.vehicles.viewmodel.VehicleAction

object DriveKitVehicleUI {
    /**
     * Defaults to every VehicleType in declaration order, CAR then TRUCK.
     */
    var vehicleTypes: List<VehicleType> = VehicleType.values().toList()
        private set
    var categoryConfigType = CategoryConfigType.BOTH_CONFIG
        private set
    var brands: List<VehicleBrand> = emptyList()
        private set
    var brandsWithIcons = false
        private set
    var detectionModes: List<DetectionMode> = emptyList()
        private set
    var addVehicleEnabled = false
        private set
    /**
     * Starts at -1. Nothing here checks the value that configureMaxVehicles passes in.
     */
    var maxVehicles = -1
        private set
    var removeBeaconEnabled = false
        private set
    var odometerEnabled = false
        private set
    var vehicleActions: List<VehicleAction> = emptyList()
        private set
    var beaconDetailEmail: ContentMail? = null
        private set
    /**
     * The map reference is fixed, but its content can change and is shared with every reader.
     * Entries stay until initialize clears them.
     */
    val customFields = mutableMapOf<GroupField, List<Field>>()

    /**
     * Clears only the custom fields; every other setting keeps its current value.
     */
    fun initialize() {
        customFields.clear()
    }

    fun configureVehiclesTypes(types: List<VehicleType>) {
        vehicleTypes = types
    }

    fun configureCategoryConfigType(type: CategoryConfigType) {
        categoryConfigType = type
    }

    fun configureBrands(brands: List<VehicleBrand>) {
        this.brands = brands
    }

    fun showBrandsWithIcons(show: Boolean) {
        brandsWithIcons = show
    }

    fun configureDetectionModes(modes: List<DetectionMode>) {
        detectionModes = modes
    }

    fun enableAddVehicle(enable: Boolean) {
        addVehicleEnabled = enable
    }

    fun configureMaxVehicles(max: Int) {
        maxVehicles = max
    }

    fun enableRemoveBeacon(enable: Boolean) {
        removeBeaconEnabled = enable
    }

    fun enableOdometer(enable: Boolean) {
        odometerEnabled = enable
    }

    fun configureVehicleActions(actions: List<VehicleAction>) {
        vehicleActions = actions
    }

    fun configureBeaconDetailEmail(mail: ContentMail) {
        beaconDetailEmail = mail
    }

    fun addCustomFieldsToGroup(group: GroupField, fields: List<Field>) {
        // Appends rather than replaces. Adding [a] and then [b] to ENGINE leaves [a, b], and
        // duplicates are kept.
        customFields[group] = customFields[group].orEmpty() + fields
    }
}
