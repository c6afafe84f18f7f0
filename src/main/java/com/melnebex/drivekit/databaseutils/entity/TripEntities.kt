/*
 * Data shapes for recorded trips and the per-trip detail rows stored alongside them. DBTrip is the
 * mutable record saved under its itinId, and toTrips projects it into the slimmer immutable Trip.
 * The context, event, call and advice classes each carry the owning itinId, which DbTripAccess
 * uses as the owner when it inserts and deletes child rows. TransportationMode converts between
 * the integer code kept on DBTrip and the enum used by Trip and DeclaredTransportationMode.
 */
package com.melnebex.drivekit.databaseutils.entity

import java.util.Date

/**
 * Only itinId is set at construction. Every other property starts null, false or UNKNOWN's code
 * and is assigned afterwards, so readers must tolerate any section being missing.
 */
class DBTrip(val itinId: String) {
    var vehicleId: String? = null
    var unscored: Boolean = false
    var metaData: Map<String, String>? = null
    var arrivalAddress: String? = null
    var departureAddress: String? = null
    var departureCity: String? = null
    var arrivalCity: String? = null
    var startDate: Date? = null
    var endDate: Date? = null
    var tripStatistics: TripStatistics? = null
    /**
     * Kept as the raw integer, which is 0 by default. toTrips decodes it, so an unrecognised code
     * survives storage and only becomes UNKNOWN when read as a Trip.
     */
    var transportationMode: Int = TransportationMode.UNKNOWN.value
    var safety: Safety? = null
    var ecoDriving: EcoDriving? = null
    var fuelEstimation: FuelEstimation? = null
    var driverDistraction: DriverDistraction? = null
    var tireWear: TireWear? = null
    var brakeWear: BrakeWear? = null
    var pollutants: Pollutants? = null
    var logbook: Logbook? = null
    var speedingStatistics: SpeedingStatistics? = null
    var declaredTransportationMode: DeclaredTransportationMode? = null
    var maneuverData: ManeuverData? = null
    var evaluationData: EvaluationData? = null
    var energyEstimation: EnergyEstimation? = null
}

/**
 * Read-only summary of a DBTrip. It drops all scoring sections (safety, ecoDriving, wear,
 * pollutants and so on) and keeps only itinerary fields and statistics.
 */
data class Trip(
    val itinId: String,
    val vehicleId: String?,
    val startDate: Date?,
    val endDate: Date?,
    val departureCity: String?,
    val departureAddress: String?,
    val arrivalCity: String?,
    val arrivalAddress: String?,
    val unscored: Boolean,
    val transportationMode: TransportationMode,
    val tripStatistics: TripStatistics?
)

/**
 * Keeps list order and size. For example, a DBTrip whose transportationMode is 1 becomes a Trip
 * with CAR, and one holding 42 becomes UNKNOWN.
 */
fun List<DBTrip>.toTrips(): List<Trip> = map {
    Trip(it.itinId, it.vehicleId, it.startDate, it.endDate, it.departureCity, it.departureAddress, it.arrivalCity,
        it.arrivalAddress, it.unscored, TransportationMode.getEnum(it.transportationMode), it.tripStatistics)
}

/**
 * value is the integer code used on DBTrip and in the responses. The codes run from 0 to 12 in
 * declaration order.
 */
enum class TransportationMode(val value: Int) {
    UNKNOWN(0), CAR(1), MOTO(2), TRUCK(3), BUS(4), TRAIN(5), BOAT(6), BIKE(7), FLIGHT(8), SKIING(9), ON_FOOT(10),
    IDLE(11), OTHER(12);

    companion object {
        /**
         * Accepts null, which matches no constant and so yields UNKNOWN, as does any code outside
         * 0..12.
         */
        @JvmStatic
        fun getEnum(value: Int?): TransportationMode = entries.find { it.value == value } ?: UNKNOWN
    }
}

enum class CallType { INCOMING, OUTGOING, UNKNOWN }

enum class AudioSystem { UNKNOWN, SPEAKER, LOUDSPEAKER, HEADPHONE, A2DP, HANDSFREE, CAR_AUDIO }

/**
 * Same fields as ItineraryStatisticsResponse, minus transportationMode, which DBTrip keeps in its
 * own property.
 */
data class TripStatistics(
    val tripDuration: Double, val drivingDuration: Double, val idlingDuration: Double,
    val drivingPercentage: Double, val idlingPercentage: Double, val distance: Double, val speedMean: Double,
    val subdispNb: Int, val day: Boolean, val meteo: Int, val weekDay: Boolean
)

data class Safety(
    val safetyScore: Double, val nbAdh: Int, val nbAccel: Int, val nbDecel: Int,
    val nbAdhCrit: Int, val nbAccelCrit: Int, val nbDecelCrit: Int
)

data class EcoDriving(
    val score: Double, val scoreAccel: Double, val scoreMain: Double, val scoreDecel: Double,
    val stdDevAccel: Double, val stdDevMain: Double, val stdDevDecel: Double, val energyClass: Int
)

data class FuelEstimation(
    val co2Mass: Double, val co2Emission: Double, val fuelVolume: Double, val fuelConsumption: Double,
    val idleFuelVolume: Double, val idleFuelPercentage: Double, val idleFuelConsumption: Double,
    val idleCo2Emission: Double, val idleCo2Mass: Double, val engineTempStatus: Boolean, val coldFuelVolume: Double
)

data class DriverDistraction(
    val nbUnlock: Int, val durationUnlock: Double, val durationPercentUnlock: Double, val distanceUnlock: Double,
    val distancePercentUnlock: Double, val score: Double, val scoreUnlock: Double, val scoreCall: Double
)

data class TireWear(
    val frontTireWear: Double, val rearTireWear: Double, val frontTireDistance: Double, val rearTireDistance: Double,
    val frontTireAutonomy: Double, val rearTireAutonomy: Double, val frontTireTotalWear: Double,
    val rearTireTotalWear: Double, val frontTireWearRate: Double, val rearTireWearRate: Double
)

data class BrakeWear(
    val frontBrakePadWear: Double, val rearBrakePadWear: Double, val frontBrakeDistance: Double,
    val rearBrakeDistance: Double, val frontBrakeAutonomy: Double, val rearBrakeAutonomy: Double,
    val frontBrakeTotalWear: Double, val rearBrakeTotalWear: Double, val frontBrakeWearRate: Double,
    val rearBrakeWearRate: Double
)

data class Pollutants(val soot: Double, val nox: Double, val hc: Double, val co: Double)

data class Logbook(val logbookStatus: Int, val updateDate: Date?)

data class SpeedingStatistics(
    val distance: Double, val duration: Double, val speedingDistance: Double, val speedingDuration: Double,
    val score: Double
)

/**
 * Holds the decoded enum, unlike DeclaredTransportationModeResponse, which carries the integer
 * code.
 */
data class DeclaredTransportationMode(val mode: TransportationMode, val comment: String?, val isPassenger: Boolean?)

data class ManeuverData(
    val nbStraightReverseDrivings: Int, val nbCurveReverseDrivings: Int, val nbTurns: Int, val nbHillStarts: Int,
    val nbRoundAbouts: Int, val nbEmergencyStops: Int, val nbAngledParkings: Int, val nbParallelParkings: Int,
    val nbBayParkings: Int
)

data class EvaluationData(val evaluation: Int, val comment: String?)

/**
 * The alias makes DBTrip and TripResponse share the trip-analysis EnergyEstimation type, so a
 * change there affects both the stored and the parsed trip.
 */
typealias EnergyEstimation = com.melnebex.drivekit.tripanalysis.entity.EnergyEstimation

/**
 * The data-class equals, hashCode, copy and toString cover only the six constructor properties.
 * Two advices that differ only in feedback, comment or evaluation compare equal, and copy resets
 * those three to their defaults.
 */
data class TripAdvice(
    val adviceId: String?, val itinId: String, val header: String?, val description: String?,
    val itemId: String?, val theme: String?
) {
    /**
     * 0 is the default until set. It is mutable so the advice can be changed after it is built.
     */
    var feedback: Int = 0
    var comment: String? = null
    var evaluation: Int = 0
}

/**
 * One row per event, stored in the safety_event table with itinId as owner.
 * DbTripAccess.deleteTrip removes these rows with their trip.
 */
data class SafetyEvent(
    val itinId: String, val velocity: Double, val value: Double, val type: Int, val time: Double,
    val longitude: Double, val level: Int, val latitude: Double, val heading: Double, val elevation: Double,
    val distance: Double
)

/**
 * The context rows carry a contextId but are inserted with a null row id, so several rows for one
 * trip can coexist.
 */
data class FuelEstimationDrivingContext(
    val itinId: String, val contextId: Int, val distance: Double, val duration: Double, val co2Mass: Double,
    val co2Emission: Double, val fuelVolume: Double, val fuelConsumption: Double
)

data class EcoDrivingContext(
    val itinId: String, val contextId: Int, val distance: Double, val duration: Double,
    val efficiencyScore: Double, val scoreAccel: Double, val scoreMain: Double, val scoreDecel: Double
)

data class SafetyContext(
    val itinId: String, val contextId: Int, val distance: Double, val duration: Double, val nbAdh: Int,
    val nbAccel: Int, val nbDecel: Int, val nbAdhCrit: Int, val nbAccelCrit: Int, val nbDecelCrit: Int,
    val safetyScore: Double
)

/**
 * Both an Int and a Double form of duration and distance are kept side by side. Callers must
 * choose the one they need.
 */
data class Call(
    val itinId: String, val start: Double, val end: Double, val durationS: Int, val duration: Double,
    val distanceM: Int, val distance: Double, val type: CallType, val audioSystem: AudioSystem,
    val audioInput: String?, val audioOutput: String?, val audioName: String?, val bluetoothClass: Int,
    val forbidden: Boolean
)

data class SpeedLimitContext(
    val itinId: String, val speedLimit: Int, val distance: Double, val duration: Double,
    val speedingDistance: Double, val speedingDuration: Double, val score: Double
)

data class AdvancedEnergyEstimation(
    val itinId: String, val contextId: Int, val distance: Double, val duration: Double, val energy: Double,
    val energyOpti: Double, val energyConsumption: Double, val energyOptiConsumption: Double
)
