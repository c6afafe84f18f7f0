/*
 * Data shapes for the trip sync response: the trips updated since the last sync and the ids of
 * deleted trips. Each TripResponse mixes response-only classes from this file, database entity
 * classes and trip-analysis entity classes. Changing a field in a shared database entity therefore
 * changes this response shape as well.
 */
package com.melnebex.drivekit.driverdata.trip

import com.melnebex.drivekit.databaseutils.entity.BrakeWear
import com.melnebex.drivekit.databaseutils.entity.EcoDriving
import com.melnebex.drivekit.databaseutils.entity.EnergyEstimation
import com.melnebex.drivekit.databaseutils.entity.EvaluationData
import com.melnebex.drivekit.databaseutils.entity.FuelEstimation
import com.melnebex.drivekit.databaseutils.entity.ManeuverData
import com.melnebex.drivekit.databaseutils.entity.Pollutants
import com.melnebex.drivekit.databaseutils.entity.Safety
import com.melnebex.drivekit.databaseutils.entity.TireWear
import com.melnebex.drivekit.tripanalysis.entity.AdvancedEcoDriving
import com.melnebex.drivekit.tripanalysis.entity.AdvancedEnergyEstimation
import com.melnebex.drivekit.tripanalysis.entity.AdvancedFuelEstimation
import com.melnebex.drivekit.tripanalysis.entity.AdvancedSafety
import com.melnebex.drivekit.tripanalysis.entity.DriverDistractionData
import com.melnebex.drivekit.tripanalysis.entity.SafetyEventData
import com.melnebex.drivekit.tripanalysis.entity.SpeedingStatisticsData
import com.melnebex.drivekit.tripanalysis.entity.TripAdviceData
import java.util.Date

/**
 * deletedTrips holds only itinIds, which match the ids DbTripAccess.delete takes.
 */
data class TripSyncResponse(val updatedTrips: List<TripResponse>, val deletedTrips: List<String>)

/**
 * Every section except itinId is nullable, so any part of a trip may be missing from the response.
 */
data class TripResponse(
    val itinId: String,
    val vehicleId: String?,
    val isScored: Boolean,
    val specificData: Map<String, Any>?,
    val itineraryData: ItineraryDataResponse?,
    val itineraryStatistics: ItineraryStatisticsResponse?,
    val safety: Safety?,
    val ecoDriving: EcoDriving?,
    val fuelEstimation: FuelEstimation?,
    val tripAdvicesData: List<TripAdviceData>?,
    val driverDistraction: DriverDistractionData?,
    val tireWear: TireWear?,
    val brakeWear: BrakeWear?,
    val pollutants: Pollutants?,
    val logbook: LogbookResponse?,
    val safetyEvents: List<SafetyEventData>?,
    val advancedFuelEstimation: AdvancedFuelEstimation?,
    val advancedEcoDriving: AdvancedEcoDriving?,
    val advancedSafety: AdvancedSafety?,
    val speedingStatistics: SpeedingStatisticsData?,
    val declaredTransportationMode: DeclaredTransportationModeResponse?,
    val maneuverData: ManeuverData?,
    val evaluationData: EvaluationData?,
    val energyEstimation: EnergyEstimation?,
    val advancedEnergyEstimation: List<AdvancedEnergyEstimation>?
)

data class ItineraryDataResponse(
    val arrivalAddress: String?, val departureAddress: String?, val departureCity: String?, val arrivalCity: String?,
    val startDate: Date?, val endDate: Date?
)

/**
 * The same fields as TripStatistics plus transportationMode, the integer code that
 * TransportationMode.getEnum decodes, with UNKNOWN for unmatched codes.
 */
data class ItineraryStatisticsResponse(
    val tripDuration: Double, val drivingDuration: Double, val idlingDuration: Double,
    val drivingPercentage: Double, val idlingPercentage: Double, val distance: Double, val speedMean: Double,
    val subdispNb: Int, val day: Boolean, val meteo: Int, val weekDay: Boolean, val transportationMode: Int
)

/**
 * The field is named status here but logbookStatus in the stored Logbook.
 */
data class LogbookResponse(val status: Int, val updateDate: Date?)

/**
 * The mode is the integer code here and passenger is the field name, whereas the stored
 * DeclaredTransportationMode holds the enum and isPassenger.
 */
data class DeclaredTransportationModeResponse(val transportationMode: Int, val comment: String?, val passenger: Boolean?)
