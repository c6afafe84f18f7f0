/*
 * Local storage for trips and their child rows: advices, contexts, safety events, calls and energy
 * contexts. Every child row carries its trip's itinId as owner. The trip row uses that itinId as
 * both id and owner, so one delete by owner across all tables removes a trip completely. Saves and
 * deletes run inside transactions, and reset clears every table.
 */
package com.melnebex.drivekit.dbtripaccess

import com.melnebex.drivekit.databaseutils.deleteRows
import com.melnebex.drivekit.databaseutils.insertRow
import com.melnebex.drivekit.databaseutils.rows
import com.melnebex.drivekit.databaseutils.transaction
import com.melnebex.drivekit.databaseutils.entity.AdvancedEnergyEstimation
import com.melnebex.drivekit.databaseutils.entity.Call
import com.melnebex.drivekit.databaseutils.entity.DBTrip
import com.melnebex.drivekit.databaseutils.entity.EcoDrivingContext
import com.melnebex.drivekit.databaseutils.entity.FuelEstimationDrivingContext
import com.melnebex.drivekit.databaseutils.entity.SafetyContext
import com.melnebex.drivekit.databaseutils.entity.SafetyEvent
import com.melnebex.drivekit.databaseutils.entity.SpeedLimitContext
import com.melnebex.drivekit.databaseutils.entity.TripAdvice

object DbTripAccess {
    /**
     * Every table listed here is searched by owner in deleteTrip. A new child table must be added
     * here, or its rows outlive their trip.
     */
    private val childTables = listOf(
        "trip_advice", "fuel_context", "safety_context", "eco_context", "safety_event", "trip_call",
        "speed_limit_context", "energy_context"
    )

    /**
     * Runs one query per id. Results follow the order of itinIds, unknown ids add nothing, and a
     * repeated id returns its trip twice.
     */
    class TripsQuery(private val itinIds: List<String>) {
        fun executeTrips(): List<DBTrip> = itinIds.flatMap { rows("trip", DBTrip::class.java, "id = ?", it) }
    }

    fun findTrips(itinIds: List<String>) = TripsQuery(itinIds)

    /**
     * Each trip's previous rows are deleted before it is written, so re-syncing a trip replaces
     * its children instead of duplicating them. Child rows whose itinId matches no trip in trips
     * are appended to whatever is already stored.
     */
    fun saveTrips(
        trips: List<DBTrip>,
        advices: List<TripAdvice>,
        fuelContexts: List<FuelEstimationDrivingContext>,
        safetyContexts: List<SafetyContext>,
        ecoDrivingContexts: List<EcoDrivingContext>,
        safetyEvents: List<SafetyEvent>,
        calls: List<Call>,
        speedLimitContexts: List<SpeedLimitContext>,
        energyContexts: List<AdvancedEnergyEstimation>
    ) = transaction {
        trips.forEach {
            // This delete runs before the insert in the same transaction, so a failure in either
            // part rolls back both.
            deleteTrip(it.itinId)
            // The owner is set to itinId too, so deleteTrip's "owner = ?" filter also removes the
            // trip row itself.
            insertRow("trip", it.itinId, it.itinId, it)
        }
        // adviceId may be null, in which case the advice is stored without its own id.
        advices.forEach { insertRow("trip_advice", it.adviceId, it.itinId, it) }
        fuelContexts.forEach { insertRow("fuel_context", null, it.itinId, it) }
        safetyContexts.forEach { insertRow("safety_context", null, it.itinId, it) }
        ecoDrivingContexts.forEach { insertRow("eco_context", null, it.itinId, it) }
        safetyEvents.forEach { insertRow("safety_event", null, it.itinId, it) }
        calls.forEach { insertRow("trip_call", null, it.itinId, it) }
        speedLimitContexts.forEach { insertRow("speed_limit_context", null, it.itinId, it) }
        energyContexts.forEach { insertRow("energy_context", null, it.itinId, it) }
    }

    fun delete(itinId: String) = transaction { deleteTrip(itinId) }

    fun delete(itinIds: List<String>) = transaction { itinIds.forEach { deleteTrip(it) } }

    /**
     * Clears all nine tables one by one, outside any transaction.
     */
    fun reset() = (childTables + "trip").forEach { deleteRows(it) }

    private fun deleteTrip(itinId: String) = (childTables + "trip").forEach { deleteRows(it, "owner = ?", itinId) }
}
