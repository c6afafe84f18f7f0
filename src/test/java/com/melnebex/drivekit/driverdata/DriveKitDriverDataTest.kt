/*
 * Checks that DriveKitDriverData.initialize pulls trips changed on the server since the stored
 * last-update date into the trip table. A first run stores the non-empty trips and saves that date
 * in shared preferences. A second run picks up an edited trip and a deletion stamped after that
 * date, and moves the date forward. Both runs happen in the background, so each check waits with
 * StubRunner.await.
 */
package com.melnebex.drivekit.driverdata

import com.melnebex.StubRunner
import com.melnebex.drivekit.challenge.signIn
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.databaseutils.entity.toTrips
import com.melnebex.drivekit.dbtripaccess.DbTripAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubRunner::class)
class DriveKitDriverDataTest {

    /**
     * updatedAt defaults to 1. The second round passes a value after the stored date so the edit
     * counts as changed.
     */
    private fun trip(id: String, distance: Double, city: String, updatedAt: Long = 1) = mapOf(
        "itinId" to id, "isScored" to true, "updatedAt" to updatedAt, "itineraryData" to mapOf("departureCity" to city),
        "itineraryStatistics" to mapOf("distance" to distance)
    )

    private fun cities() = DbTripAccess.findTrips(listOf("s0", "s1", "s2")).executeTrips().toTrips()
        .associate { it.itinId to it.departureCity }

    @Test
    fun initializeBringsTheChangedServerTripsIntoTheDatabase() {
        // s0 has zero distance, so it is never stored.
        val trips = hashMapOf("s0" to trip("s0", 0.0, "Nowhere"), "s1" to trip("s1", 12.0, "Paris"), "s2" to trip("s2", 3.0, "Nice"))
        val server = signIn("trips" to trips)
        DriveKitDriverData.initialize()
        StubRunner.await { cities().isNotEmpty() }
        assertEquals(mapOf("s1" to "Paris", "s2" to "Nice"), cities())
        val lastUpdate = DriveKitSharedPreferencesUtils.getLong("drivekit-trips-last-update-date")
        assertTrue(lastUpdate > 0)

        // Both the edit and the deletion are stamped one past the stored date, so the next
        // initialize must see them.
        trips["s1"] = trip("s1", 12.0, "Lyon", lastUpdate + 1)
        server.state["deletedTrips"] = hashMapOf("s2" to lastUpdate + 1)
        DriveKitDriverData.initialize()
        // Waits for both changes at once: s2 gone and s1 renamed to Lyon.
        StubRunner.await { cities() == mapOf("s1" to "Lyon") }
        assertTrue(DriveKitSharedPreferencesUtils.getLong("drivekit-trips-last-update-date") > lastUpdate)
    }
}
