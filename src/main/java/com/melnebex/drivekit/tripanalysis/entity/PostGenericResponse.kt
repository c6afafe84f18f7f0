/*
 * Serializable data classes for the analysis returned for a posted trip. It holds the itinerary
 * id, comments with error codes, and optional blocks of advice, safety events, fuel, eco-driving,
 * safety, distraction, speeding and energy results. Many blocks split their figures per context,
 * identified by contextId. A nullable field is one the answer may leave out.
 */
package com.melnebex.drivekit.tripanalysis.entity

import java.io.Serializable

/**
 * itinId and comments are declared non-null. Every other block is optional.
 */
data class PostGenericResponse(
    val itinId: String,
    val comments: List<TripComment>,
    val tripAdvicesData: List<TripAdviceData>?,
    val safetyEvents: List<SafetyEventData>?,
    val advancedFuelEstimation: AdvancedFuelEstimation?,
    val advancedEcoDriving: AdvancedEcoDriving?,
    val advancedSafety: AdvancedSafety?,
    val driverDistraction: DriverDistractionData?,
    val speedingStatistics: SpeedingStatisticsData?,
    val advancedEnergyEstimation: List<AdvancedEnergyEstimation>?
) : Serializable

/**
 * One comment from the analysis: a numeric error code with optional text.
 */
data class TripComment(val errorCode: Int, val comment: String?) : Serializable

/**
 * One piece of advice. Its text fields and evaluation may each be absent.
 */
data class TripAdviceData(
    val id: String?, val title: String?, val message: String?, val messageId: String?, val theme: String?,
    val adviceEvaluation: AdviceEvaluationData?
) : Serializable

/**
 * Feedback and evaluation are integer codes, with an optional free-text comment.
 */
data class AdviceEvaluationData(val feedback: Int, val comment: String?, val evaluation: Int) : Serializable

/**
 * One safety event on the route: position, heading, elevation, speed, time and distance, plus
 * integer type and level codes.
 */
data class SafetyEventData(
    val velocity: Double, val value: Double, val type: Int, val time: Double, val longitude: Double, val level: Int,
    val latitude: Double, val heading: Double, val elevation: Double, val distance: Double
) : Serializable

/**
 * Fuel results, one entry per context.
 */
data class AdvancedFuelEstimation(val fuelEstimationContext: List<FuelEstimationContextData>?) : Serializable

/**
 * Distance, duration, CO2 and fuel figures for the context named by contextId.
 */
data class FuelEstimationContextData(
    val contextId: Int, val distance: Double, val duration: Double, val co2Mass: Double, val co2Emission: Double,
    val fuelVolume: Double, val fuelConsumption: Double
) : Serializable

/**
 * Eco-driving results, one entry per context.
 */
data class AdvancedEcoDriving(val ecoDrivingContext: List<EcoDrivingContextData>?) : Serializable

/**
 * Efficiency score and its acceleration, main and deceleration sub-scores for one context.
 */
data class EcoDrivingContextData(
    val contextId: Int, val distance: Double, val duration: Double, val efficiencyScore: Double,
    val scoreAccel: Double, val scoreMain: Double, val scoreDecel: Double
) : Serializable

/**
 * Safety results, one entry per context.
 */
data class AdvancedSafety(val safetyContext: List<SafetyContextData>?) : Serializable

/**
 * Event counts, with a separate critical count for each kind, and a safety score for one context.
 */
data class SafetyContextData(
    val contextId: Int, val distance: Double, val duration: Double, val nbAdh: Int, val nbAccel: Int,
    val nbDecel: Int, val nbAdhCrit: Int, val nbAccelCrit: Int, val nbDecelCrit: Int, val safetyScore: Double
) : Serializable

/**
 * Phone unlock count, durations and distances both absolute and as percentages, scores, and
 * optional per-call details.
 */
data class DriverDistractionData(
    val nbUnlock: Int, val durationUnlock: Double, val durationPercentUnlock: Double, val distanceUnlock: Double,
    val distancePercentUnlock: Double, val score: Double, val scoreUnlock: Double, val scoreCall: Double,
    val calls: List<CallData>?
) : Serializable

/**
 * Each call carries both Int fields (durationS, distanceM) and Double ones (duration, distance),
 * plus status and audio routing details.
 */
data class CallData(
    val start: Double, val end: Double, val durationS: Int, val duration: Double, val distanceM: Int,
    val distance: Double, val status: String, val audioSystem: String, val audioInput: String?,
    val audioOutput: String?, val audioName: String?, val bluetoothClass: Int, val forbidden: Boolean
) : Serializable

/**
 * Totals for the trip, with one entry per speed limit met.
 */
data class SpeedingStatisticsData(
    val distance: Double, val duration: Double, val speedingDistance: Double, val speedingDuration: Double,
    val score: Double, val speedLimitContexts: List<SpeedLimitContextData>
) : Serializable

/**
 * Speeding figures for road stretches with the given speed limit.
 */
data class SpeedLimitContextData(
    val speedLimit: Int, val distance: Double, val duration: Double, val speedingDistance: Double,
    val speedingDuration: Double, val score: Double
) : Serializable
