/*
 * Extension functions turn the nested result sections of a PostGenericResponse into flat database
 * entities, and each row carries the response's itinId so it can be linked back to one trip. Each
 * function reads one optional section. When that section or its inner list is null, the function
 * returns an empty list instead of null. Values are passed through by position without conversion,
 * except call status and audio system, which are parsed into enums.
 */
package com.melnebex.drivekit.tripanalysis.utils

import com.melnebex.drivekit.databaseutils.entity.AdvancedEnergyEstimation
import com.melnebex.drivekit.databaseutils.entity.AudioSystem
import com.melnebex.drivekit.databaseutils.entity.Call
import com.melnebex.drivekit.databaseutils.entity.CallType
import com.melnebex.drivekit.databaseutils.entity.EcoDrivingContext
import com.melnebex.drivekit.databaseutils.entity.FuelEstimationDrivingContext
import com.melnebex.drivekit.databaseutils.entity.SafetyContext
import com.melnebex.drivekit.databaseutils.entity.SafetyEvent
import com.melnebex.drivekit.databaseutils.entity.SpeedLimitContext
import com.melnebex.drivekit.databaseutils.entity.TripAdvice
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse

/**
 * Advice entries with a null id are dropped by mapNotNull instead of failing, so three entries
 * where one lacks an id yield two TripAdvice rows.
 */
internal fun PostGenericResponse.toTripAdvices(): List<TripAdvice> =
    tripAdvicesData?.mapNotNull { tripAdviceData ->
        tripAdviceData.id?.let { tripAdviceId ->
            TripAdvice(
                tripAdviceId,
                itinId,
                tripAdviceData.title,
                tripAdviceData.message,
                tripAdviceData.messageId,
                tripAdviceData.theme
            )
        }
    } ?: listOf()

/**
 * Every response event becomes exactly one SafetyEvent. Arguments are positional, so a reordered
 * SafetyEvent constructor must be matched here, or values of the same type would swap without a
 * compile error.
 */
internal fun PostGenericResponse.toSafetyEvents(): List<SafetyEvent> =
    safetyEvents?.map { responseSafetyEvent ->
        SafetyEvent(
            itinId,
            responseSafetyEvent.velocity,
            responseSafetyEvent.value,
            responseSafetyEvent.type,
            responseSafetyEvent.time,
            responseSafetyEvent.longitude,
            responseSafetyEvent.level,
            responseSafetyEvent.latitude,
            responseSafetyEvent.heading,
            responseSafetyEvent.elevation,
            responseSafetyEvent.distance
        )
    } ?: listOf()

/**
 * Two nested optional levels are read, and a missing advancedFuelEstimation or a null
 * fuelEstimationContext both give an empty list.
 */
internal fun PostGenericResponse.toFuelEstimationDrivingContexts(): List<FuelEstimationDrivingContext> =
    advancedFuelEstimation?.fuelEstimationContext?.map { fuelEstimationContext ->
        FuelEstimationDrivingContext(
            itinId,
            fuelEstimationContext.contextId,
            fuelEstimationContext.distance,
            fuelEstimationContext.duration,
            fuelEstimationContext.co2Mass,
            fuelEstimationContext.co2Emission,
            fuelEstimationContext.fuelVolume,
            fuelEstimationContext.fuelConsumption,
        )
    } ?: listOf()

/**
 * One row is created per eco-driving context, with the partial scores passed in accel, main, decel
 * order to match the constructor.
 */
internal fun PostGenericResponse.toEcoDrivingContexts(): List<EcoDrivingContext> =
    advancedEcoDriving?.ecoDrivingContext?.map { ecoDrivingContext ->
        EcoDrivingContext(
            itinId,
            ecoDrivingContext.contextId,
            ecoDrivingContext.distance,
            ecoDrivingContext.duration,
            ecoDrivingContext.efficiencyScore,
            ecoDrivingContext.scoreAccel,
            ecoDrivingContext.scoreMain,
            ecoDrivingContext.scoreDecel
        )
    } ?: listOf()

/**
 * The plain counts come first, then their Crit counterparts, then safetyScore, in constructor
 * order.
 */
internal fun PostGenericResponse.toSafetyContexts(): List<SafetyContext> =
    advancedSafety?.safetyContext?.map { safetyContext ->
        SafetyContext(
            itinId,
            safetyContext.contextId,
            safetyContext.distance,
            safetyContext.duration,
            safetyContext.nbAdh,
            safetyContext.nbAccel,
            safetyContext.nbDecel,
            safetyContext.nbAdhCrit,
            safetyContext.nbAccelCrit,
            safetyContext.nbDecelCrit,
            safetyContext.safetyScore
        )
    } ?: listOf()

/**
 * CallType.valueOf and AudioSystem.valueOf throw IllegalArgumentException when a string matches no
 * constant name exactly, including case, and this aborts the whole list, not only that call.
 */
internal fun PostGenericResponse.toCalls(): List<Call> =
    driverDistraction?.calls?.map { distractionCall ->
        Call(
            itinId,
            distractionCall.start,
            distractionCall.end,
            distractionCall.durationS,
            distractionCall.duration,
            distractionCall.distanceM,
            distractionCall.distance,
            CallType.valueOf(distractionCall.status),
            AudioSystem.valueOf(distractionCall.audioSystem),
            distractionCall.audioInput,
            distractionCall.audioOutput,
            distractionCall.audioName,
            distractionCall.bluetoothClass,
            distractionCall.forbidden
        )
    } ?: listOf()

/**
 * One row is created per speed-limit context, keeping total distance and duration beside their
 * speeding portions.
 */
internal fun PostGenericResponse.toSpeedLimitContexts(): List<SpeedLimitContext> =
    speedingStatistics?.speedLimitContexts?.map { speedLimitContext ->
        SpeedLimitContext(
            itinId,
            speedLimitContext.speedLimit,
            speedLimitContext.distance,
            speedLimitContext.duration,
            speedLimitContext.speedingDistance,
            speedLimitContext.speedingDuration,
            speedLimitContext.score
        )
    } ?: listOf()

/**
 * Here advancedEnergyEstimation is itself the list, so one null check is enough to fall back to an
 * empty list.
 */
internal fun PostGenericResponse.toAdvancedEnergyEstimations(): List<AdvancedEnergyEstimation> =
    advancedEnergyEstimation?.map { energyEstimation ->
        AdvancedEnergyEstimation(
            itinId,
            energyEstimation.contextId,
            energyEstimation.distance,
            energyEstimation.duration,
            energyEstimation.energy,
            energyEstimation.energyOpti,
            energyEstimation.energyConsumption,
            energyEstimation.energyOptiConsumption
        )
    } ?: listOf()
