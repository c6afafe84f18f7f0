/*
 * Turns a trip synchronization response into local database rows and reports success or failure to
 * one registered callback. onResponse walks each updated trip and removes its stored copy. It
 * converts the trip with toTripData into a DBTrip plus child rows keyed by its itinId, and merges
 * those into per-type lists that are saved in a single DbTripAccess.saveTrips call. Trips listed
 * as deleted are then removed, the sync time is stored in shared preferences, and the callback
 * gets true. onErrorResponse only logs and reports false, leaving the database and the stored sync
 * time unchanged.
 */
package com.melnebex.drivekit.driverdata.trip

import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.databaseutils.entity.AdvancedEnergyEstimation
import com.melnebex.drivekit.databaseutils.entity.AudioSystem
import com.melnebex.drivekit.databaseutils.entity.BrakeWear
import com.melnebex.drivekit.databaseutils.entity.Call
import com.melnebex.drivekit.databaseutils.entity.CallType
import com.melnebex.drivekit.databaseutils.entity.DBTrip
import com.melnebex.drivekit.databaseutils.entity.DeclaredTransportationMode
import com.melnebex.drivekit.databaseutils.entity.DriverDistraction
import com.melnebex.drivekit.databaseutils.entity.EcoDriving
import com.melnebex.drivekit.databaseutils.entity.EcoDrivingContext
import com.melnebex.drivekit.databaseutils.entity.EnergyEstimation
import com.melnebex.drivekit.databaseutils.entity.EvaluationData
import com.melnebex.drivekit.databaseutils.entity.FuelEstimation
import com.melnebex.drivekit.databaseutils.entity.FuelEstimationDrivingContext
import com.melnebex.drivekit.databaseutils.entity.Logbook
import com.melnebex.drivekit.databaseutils.entity.ManeuverData
import com.melnebex.drivekit.databaseutils.entity.Pollutants
import com.melnebex.drivekit.databaseutils.entity.Safety
import com.melnebex.drivekit.databaseutils.entity.SafetyContext
import com.melnebex.drivekit.databaseutils.entity.SafetyEvent
import com.melnebex.drivekit.databaseutils.entity.SpeedLimitContext
import com.melnebex.drivekit.databaseutils.entity.SpeedingStatistics
import com.melnebex.drivekit.databaseutils.entity.TireWear
import com.melnebex.drivekit.databaseutils.entity.TransportationMode
import com.melnebex.drivekit.databaseutils.entity.TripAdvice
import com.melnebex.drivekit.databaseutils.entity.TripStatistics
import com.melnebex.drivekit.dbtripaccess.DbTripAccess
import com.google.gson.Gson
import java.util.Date

/**
 * Request listener built with TripSyncResponse as its response class, so onResponse expects that
 * type. The callback field is the only state kept between calls.
 */
internal class TripSyncRequestListener : RequestListener(TripSyncResponse::class.java) {

    /**
     * Receiver of the sync outcome. Only setCallback writes it, and neither response handler
     * clears it.
     */
    private var callback: TripSyncCallback? = null

    /**
     * Maps one TripResponse onto a DBTrip and collects every child row for it, each built with the
     * trip's itinId so the rows stay linked. Sections follow two patterns. Some are assigned as
     * trip.x = response.x?.let { ... }, which stores null when the section is absent. Others
     * assign inside response.x?.let, which leaves the DBTrip field at whatever its constructor
     * set. Absent list sections simply yield empty lists.
     */
    private fun toTripData(response: TripResponse): DBTripData {
        val trip = DBTrip(response.itinId)
        trip.vehicleId = response.vehicleId
        // Stored inverted: a response with isScored false gives unscored true.
        trip.unscored = !response.isScored

        // Each value of specificData is serialized on its own to a JSON string with Gson, so
        // metaData maps the original keys to JSON text. For example, a nested object value is
        // stored as its JSON form under the same key.
        response.specificData?.let { specificData ->
            val metadata = HashMap<String, String>()
            specificData.keys.forEach { key ->
                metadata[key] = Gson().toJson(specificData[key])
            }
            trip.metaData = metadata
        }

        // Missing address or city strings are stored as empty strings rather than null, but only
        // when itineraryData itself is present. Without it, these fields and both dates keep their
        // defaults.
        response.itineraryData?.let { data ->
            data.arrivalAddress?.let { trip.arrivalAddress = it } ?: run { trip.arrivalAddress = "" }
            data.departureAddress?.let {trip.departureAddress = it} ?: run { trip.departureAddress = "" }
            data.departureCity?.let {trip.departureCity = it} ?: run { trip.departureCity = "" }
            data.arrivalCity?.let {trip.arrivalCity = it} ?: run { trip.arrivalCity = "" }
            trip.endDate = data.endDate
            trip.startDate = data.startDate
        }

        response.itineraryStatistics?.let { data ->
            trip.tripStatistics = TripStatistics(
                tripDuration = data.tripDuration,
                drivingDuration = data.drivingDuration,
                idlingDuration = data.idlingDuration,
                drivingPercentage = data.drivingPercentage,
                idlingPercentage = data.idlingPercentage,
                distance = data.distance,
                speedMean = data.speedMean,
                subdispNb = data.subdispNb,
                day = data.day,
                meteo = data.meteo,
                weekDay = data.weekDay
            )
            // The stored transportation mode is the value of the enum returned by
            // TransportationMode.getEnum, whereas declaredTransportationMode below keeps the enum
            // itself.
            trip.transportationMode = TransportationMode.getEnum(data.transportationMode).value
        }
        // From here through logbook, a section the response omits overwrites the trip field with
        // null.
        trip.safety = response.safety?.let { data ->
            Safety(
                safetyScore = data.safetyScore,
                nbAdh = data.nbAdh,
                nbAccel = data.nbAccel,
                nbDecel = data.nbDecel,
                nbAdhCrit = data.nbAdhCrit,
                nbAccelCrit = data.nbAccelCrit,
                nbDecelCrit = data.nbDecelCrit
            )
        }

        trip.ecoDriving = response.ecoDriving?.let { data ->
            EcoDriving(
                score = data.score,
                scoreAccel = data.scoreAccel,
                scoreMain = data.scoreMain,
                scoreDecel = data.scoreDecel,
                stdDevAccel = data.stdDevAccel,
                stdDevMain = data.stdDevMain,
                stdDevDecel = data.stdDevDecel,
                energyClass = data.energyClass
            )
        }

        trip.fuelEstimation = response.fuelEstimation?.let { data ->
            FuelEstimation(
                co2Mass = data.co2Mass,
                co2Emission = data.co2Emission,
                fuelVolume = data.fuelVolume,
                fuelConsumption = data.fuelConsumption,
                idleFuelVolume = data.idleFuelVolume,
                idleFuelPercentage = data.idleFuelPercentage,
                idleFuelConsumption = data.idleFuelConsumption,
                idleCo2Emission = data.idleCo2Emission,
                idleCo2Mass = data.idleCo2Mass,
                engineTempStatus = data.engineTempStatus,
                coldFuelVolume = data.coldFuelVolume
            )
        }

        // Each advice gets itinId from the trip. Its feedback, comment and evaluation are filled
        // only when the advice carries an evaluation; otherwise they keep the TripAdvice defaults.
        val tripAdvices = mutableListOf<TripAdvice>()
        response.tripAdvicesData?.forEach { adviceData ->
            val tripAdvice = TripAdvice(
                adviceId = adviceData.id,
                itinId = trip.itinId,
                header = adviceData.title,
                description = adviceData.message,
                itemId = adviceData.messageId,
                theme = adviceData.theme
            )
            adviceData.adviceEvaluation?.let { data ->
                tripAdvice.feedback = data.feedback
                tripAdvice.comment = data.comment
                tripAdvice.evaluation = data.evaluation
            }
            tripAdvices.add(tripAdvice)
        }

        trip.driverDistraction = response.driverDistraction?.let { data ->
            DriverDistraction(
                nbUnlock = data.nbUnlock,
                durationUnlock = data.durationUnlock,
                durationPercentUnlock = data.durationPercentUnlock,
                distanceUnlock = data.distanceUnlock,
                distancePercentUnlock = data.distancePercentUnlock,
                score = data.score,
                scoreUnlock = data.scoreUnlock,
                scoreCall = data.scoreCall
            )
        }

        trip.tireWear = response.tireWear?.let { data ->
            TireWear(
                frontTireWear = data.frontTireWear,
                rearTireWear = data.rearTireWear,
                frontTireDistance = data.frontTireDistance,
                rearTireDistance = data.rearTireDistance,
                frontTireAutonomy = data.frontTireAutonomy,
                rearTireAutonomy = data.rearTireAutonomy,
                frontTireTotalWear = data.frontTireTotalWear,
                rearTireTotalWear = data.rearTireTotalWear,
                frontTireWearRate = data.frontTireWearRate,
                rearTireWearRate = data.rearTireWearRate
            )
        }

        trip.brakeWear = response.brakeWear?.let { data ->
            BrakeWear(
                frontBrakePadWear = data.frontBrakePadWear,
                rearBrakePadWear = data.rearBrakePadWear,
                frontBrakeDistance = data.frontBrakeDistance,
                rearBrakeDistance = data.rearBrakeDistance,
                frontBrakeAutonomy = data.frontBrakeAutonomy,
                rearBrakeAutonomy = data.rearBrakeAutonomy,
                frontBrakeTotalWear = data.frontBrakeTotalWear,
                rearBrakeTotalWear = data.rearBrakeTotalWear,
                frontBrakeWearRate = data.frontBrakeWearRate,
                rearBrakeWearRate = data.rearBrakeWearRate
            )
        }

        trip.pollutants = response.pollutants?.let { data ->
            Pollutants(
                soot = data.soot,
                nox = data.nox,
                hc = data.hc,
                co = data.co
            )
        }

        trip.logbook = response.logbook?.let { data ->
            Logbook(
                    logbookStatus = data.status,
                    updateDate = data.updateDate
            )
        }

        // Safety events are built with positional arguments, so the order here must follow the
        // SafetyEvent constructor's parameter order.
        val safetyEventsList = mutableListOf<SafetyEvent>()
        response.safetyEvents?.forEach { event ->
            safetyEventsList.add(
                    SafetyEvent(
                            trip.itinId,
                            event.velocity,
                            event.value,
                            event.type,
                            event.time,
                            event.longitude,
                            event.level,
                            event.latitude,
                            event.heading,
                            event.elevation,
                            event.distance
                    )
            )
        }
        val fuelEstimationContexts = mutableListOf<FuelEstimationDrivingContext>()
        // Contexts come from a nested list, so a missing advanced section and a missing context
        // list both leave this list empty. The eco-driving and safety contexts below follow the
        // same rule.
        response.advancedFuelEstimation?.fuelEstimationContext?.forEach { context ->
            fuelEstimationContexts.add(
                    FuelEstimationDrivingContext(
                            trip.itinId,
                            context.contextId,
                            context.distance,
                            context.duration,
                            context.co2Mass,
                            context.co2Emission,
                            context.fuelVolume,
                            context.fuelConsumption
                    )
            )
        }

        val ecoDrivingContexts = mutableListOf<EcoDrivingContext>()
        response.advancedEcoDriving?.ecoDrivingContext?.forEach { context ->
            ecoDrivingContexts.add(
                    EcoDrivingContext(
                            trip.itinId,
                            context.contextId,
                            context.distance,
                            context.duration,
                            context.efficiencyScore,
                            context.scoreAccel,
                            context.scoreMain,
                            context.scoreDecel
                    )
            )
        }
        val safetyContexts = mutableListOf<SafetyContext>()
        response.advancedSafety?.safetyContext?.forEach { context ->
            safetyContexts.add(
                    SafetyContext(
                            trip.itinId,
                            context.contextId,
                            context.distance,
                            context.duration,
                            context.nbAdh,
                            context.nbAccel,
                            context.nbDecel,
                            context.nbAdhCrit,
                            context.nbAccelCrit,
                            context.nbDecelCrit,
                            context.safetyScore
                    )
            )
        }
        // Calls are read from inside driverDistraction, so a trip without that section has no call
        // rows. status and audioSystem must exactly match a constant name of CallType and
        // AudioSystem, because enum valueOf throws IllegalArgumentException for any other string,
        // and that exception leaves toTripData.
        val callsList = mutableListOf<Call>()
        response.driverDistraction?.calls?.forEach { callData ->
            callsList.add(
                    Call(
                        trip.itinId,
                        callData.start,
                        callData.end,
                        callData.durationS,
                        callData.duration,
                        callData.distanceM,
                        callData.distance,
                        CallType.valueOf(callData.status),
                        AudioSystem.valueOf(callData.audioSystem),
                        callData.audioInput,
                        callData.audioOutput,
                        callData.audioName,
                        callData.bluetoothClass,
                        callData.forbidden
                    )
            )
        }

        // Speed limit contexts exist only inside speedingStatistics. When that section is absent,
        // this list stays empty and trip.speedingStatistics keeps its default.
        val speedLimitContexts = mutableListOf<SpeedLimitContext>()
        response.speedingStatistics?.let { data ->
            trip.speedingStatistics = SpeedingStatistics(
                    distance = data.distance,
                    duration = data.duration,
                    speedingDistance = data.speedingDistance,
                    speedingDuration = data.speedingDuration,
                    score = data.score
            )

            data.speedLimitContexts.forEach { context ->
                speedLimitContexts.add(
                        SpeedLimitContext(
                                trip.itinId,
                                context.speedLimit,
                                context.distance,
                                context.duration,
                                context.speedingDistance,
                                context.speedingDuration,
                                context.score
                        )
                )
            }
        }

        // From here on, absent sections leave the corresponding trip field untouched instead of
        // setting it to null.
        response.declaredTransportationMode?.let { data ->
            trip.declaredTransportationMode = DeclaredTransportationMode(
                mode = TransportationMode.getEnum(data.transportationMode),
                comment = data.comment,
                isPassenger = data.passenger
            )
        }

        response.maneuverData?.let { data ->
            trip.maneuverData = ManeuverData(
                nbStraightReverseDrivings = data.nbStraightReverseDrivings,
                nbCurveReverseDrivings = data.nbCurveReverseDrivings,
                nbTurns = data.nbTurns,
                nbHillStarts = data.nbHillStarts,
                nbRoundAbouts = data.nbRoundAbouts,
                nbEmergencyStops = data.nbEmergencyStops,
                nbAngledParkings = data.nbAngledParkings,
                nbParallelParkings = data.nbParallelParkings,
                nbBayParkings = data.nbBayParkings
            )
        }

        response.evaluationData?.let { data ->
            trip.evaluationData = EvaluationData(
                    evaluation = data.evaluation,
                    comment = data.comment
            )
        }

        response.energyEstimation?.let { data ->
            trip.energyEstimation = EnergyEstimation(
                    energy = data.energy,
                    energyOpti = data.energyOpti,
                    energyConsumption = data.energyConsumption,
                    energyOptiConsumption = data.energyOptiConsumption
            )
        }

        val advancedEnergyEstimations = mutableListOf<AdvancedEnergyEstimation>()
        response.advancedEnergyEstimation?.forEach { context ->
            advancedEnergyEstimations.add(
                    AdvancedEnergyEstimation(
                            itinId = trip.itinId,
                            contextId = context.contextId,
                            distance = context.distance,
                            duration = context.duration,
                            energy = context.energy,
                            energyOpti = context.energyOpti,
                            energyConsumption = context.energyConsumption,
                            energyOptiConsumption = context.energyOptiConsumption
                    )
            )
        }

        // One DBTripData per trip; onResponse flattens these into batch lists before saving.
        return DBTripData(trip, tripAdvices, fuelEstimationContexts, safetyContexts, ecoDrivingContexts, safetyEventsList,
                callsList, speedLimitContexts, advancedEnergyEstimations)
    }
    /**
     * Registers the receiver of the next result and tells the caller whether a request should be
     * started. It returns true only when no callback was held before, but it always replaces the
     * stored one. For example, setCallback(a) returns true; a later setCallback(b) returns false,
     * and b, not a, receives the pending result. Since neither handler clears the field, passing
     * null is the only way to make the next call return true again.
     */
    fun setCallback(callback: TripSyncCallback?): Boolean {
        val canLaunchRequest = this.callback == null
        this.callback = callback
        return canLaunchRequest
    }

    /**
     * Failure path: logs the HTTP status, error type and message, then reports false. Stored trips
     * and the last-update time are not touched.
     */
    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e(
            "DriveKit Driver Data",
            "Failed to synchronize trips with status code : $httpStatusCode, errorType : $errorType and message : $message"
        )
        callback?.onResult(false)
    }

    /**
     * Success path. The response must be a TripSyncResponse, since the as cast throws for anything
     * else. Rows for all kept trips are gathered into these lists first so they can be written
     * with one saveTrips call.
     */
    @Suppress("ComplexMethod")
    override fun onResponse(response: Any?) {
        val tripSyncResponse = response as TripSyncResponse

        val trips = mutableListOf<DBTrip>()
        val tripAdvices = mutableListOf<TripAdvice>()
        val fuelEstimationContexts = mutableListOf<FuelEstimationDrivingContext>()
        val safetyContexts = mutableListOf<SafetyContext>()
        val ecoDrivingContexts = mutableListOf<EcoDrivingContext>()
        val safetyEvents = mutableListOf<SafetyEvent>()
        val calls = mutableListOf<Call>()
        val speedLimitContexts = mutableListOf<SpeedLimitContext>()
        val advancedEnergyEstimations = mutableListOf<AdvancedEnergyEstimation>()

        // Every updated trip is deleted locally before the check. A trip whose statistics are
        // missing, or whose distance is 0, therefore ends up removed rather than kept in its old
        // form. Example: an update with distance 0.0 deletes the stored trip and adds nothing.
        tripSyncResponse.updatedTrips.forEach { tripResponse ->
            DbTripAccess.delete(tripResponse.itinId)
            // Only trips with a positive distance are saved again
            tripResponse.itineraryStatistics?.let { itineraryStatistics ->
                if(itineraryStatistics.distance > 0) {
                    // toTripData runs only for kept trips. If it throws for one trip, the
                    // deletions already made for earlier trips stay, saveTrips is not reached and
                    // the callback is not called.
                    toTripData(tripResponse).run {
                        trips.add(this.trip)
                        tripAdvices.addAll(this.advices)
                        fuelEstimationContexts.addAll(this.fuelEstimationContext)
                        safetyContexts.addAll(this.safetyContext)
                        ecoDrivingContexts.addAll(this.ecoDrivingContext)
                        safetyEvents.addAll(this.safetyEvents)
                        calls.addAll(this.calls)
                        speedLimitContexts.addAll(this.speedLimitContext)
                        advancedEnergyEstimations.addAll(this.advancedEnergyEstimations)
                    }
                }
            }
        }
        // Skipped when no trip passed the distance check, so an empty batch never reaches
        // saveTrips.
        if (trips.isNotEmpty()) {
            DbTripAccess.saveTrips(
                trips,
                tripAdvices,
                fuelEstimationContexts,
                safetyContexts,
                ecoDrivingContexts,
                safetyEvents,
                calls,
                speedLimitContexts,
                advancedEnergyEstimations
            )
        }
        // Runs after saving, so an itinId that appears in both updatedTrips and deletedTrips ends
        // up deleted.
        if (tripSyncResponse.deletedTrips.isNotEmpty()) {
            DbTripAccess.delete(tripSyncResponse.deletedTrips)
        }
        // Records the device's current time in milliseconds, not a server time. This happens on
        // every successful response, even one with no updated or deleted trips.
        DriveKitSharedPreferencesUtils.setLong("drivekit-trips-last-update-date", Date().time)

        // Called last, after all database writes and the timestamp update have returned.
        callback?.onResult(true)
    }

    /**
     * Holds a single trip together with all rows that reference its itinId.
     */
    data class DBTripData(
        val trip: DBTrip,
        val advices: List<TripAdvice>,
        val fuelEstimationContext: List<FuelEstimationDrivingContext>,
        val safetyContext: List<SafetyContext>,
        val ecoDrivingContext: List<EcoDrivingContext>,
        val safetyEvents: List<SafetyEvent>,
        val calls: List<Call>,
        val speedLimitContext: List<SpeedLimitContext>,
        val advancedEnergyEstimations: List<AdvancedEnergyEstimation>
    )
}
