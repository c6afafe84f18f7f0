/*
 * Holds the trip display settings in one process-wide object. Until a setter runs, it shows safety
 * data and every map item in declaration order, with no header and every switch off.
 */
package com.melnebex.drivekit.ui

import com.melnebex.drivekit.common.ui.component.triplist.TripData
import com.melnebex.drivekit.driverdata.model.CustomHeader
import com.melnebex.drivekit.driverdata.model.CustomMapScreen
import com.melnebex.drivekit.driverdata.model.CustomTripInfo
import com.melnebex.drivekit.ui.tripdetail.viewmodel.MapItem

object DriverDataUI {
    var tripData: TripData = TripData.SAFETY
        private set
    var mapItems: List<MapItem> = MapItem.values().toList()
        private set
    var header: CustomHeader? = null
        private set
    /**
     * Unlike the other properties, these two can be assigned directly from outside.
     */
    var customMapScreen: CustomMapScreen? = null
    var customTripInfo: CustomTripInfo? = null
    var vehicleFilterEnabled = false
        private set
    var alternativeTripsEnabled = false
        private set
    var deleteTripEnabled = false
        private set

    /**
     * Replaces both values at once. The list is kept as given, so its order and any items left out
     * are what readers of mapItems get.
     */
    fun initialize(tripData: TripData, mapItems: List<MapItem>) {
        this.tripData = tripData
        this.mapItems = mapItems
    }

    fun customizeHeader(header: CustomHeader) {
        this.header = header
    }

    fun enableVehicleFilter(enable: Boolean) {
        vehicleFilterEnabled = enable
    }

    fun enableAlternativeTrips(enable: Boolean) {
        alternativeTripsEnabled = enable
    }

    fun enableDeleteTrip(enable: Boolean) {
        deleteTripEnabled = enable
    }
}
