/*
 * Checks that trips, vehicles and rankings are stored, replaced and removed correctly through the
 * database access objects. Trip data goes in as sync JSON through
 * TripSyncRequestListener.convertToType and is read back with DbTripAccess, while the rows helper
 * counts the child rows of each trip with raw SQL. Vehicles go through DbVehicleAccess with a
 * counting listener. Rankings are saved directly and read back through the CACHE path of
 * DriveKitDriverAchievement. Each test resets the store it uses before starting, so the expected
 * counts begin from empty.
 */
package com.melnebex.drivekit.databaseutils

import com.melnebex.StubRunner
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.databaseutils.entity.DetectionMode
import com.melnebex.drivekit.databaseutils.entity.Ranking
import com.melnebex.drivekit.databaseutils.entity.RankingType
import com.melnebex.drivekit.databaseutils.entity.TransportationMode
import com.melnebex.drivekit.databaseutils.entity.Vehicle
import com.melnebex.drivekit.databaseutils.entity.VehicleBluetooth
import com.melnebex.drivekit.databaseutils.entity.toTrips
import com.melnebex.drivekit.dbachievementaccess.DbAchievementAccess
import com.melnebex.drivekit.dbtripaccess.DbTripAccess
import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess
import com.melnebex.drivekit.dbvehicleaccess.VehicleUpdateListener
import com.melnebex.drivekit.driverachievement.DriveKitDriverAchievement
import com.melnebex.drivekit.driverachievement.RankingQueryListener
import com.melnebex.drivekit.driverachievement.RankingSyncStatus
import com.melnebex.drivekit.driverachievement.ranking.RankingPeriod
import com.melnebex.drivekit.driverdata.trip.TripSyncCallback
import com.melnebex.drivekit.driverdata.trip.TripSyncRequestListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date

@RunWith(StubRunner::class)
class DriveKitDatabaseTest {

    /**
     * Builds one server trip record with exactly one advice, one safety event, one call and one
     * speed-limit context, so every stored trip owns one row in each child table. Distance and
     * departure city vary so saves and replacements can be told apart, and a distance of 0.0 makes
     * the sync drop the trip.
     */
    private fun trip(id: String, distance: Double, city: String) = """{"itinId":"$id","vehicleId":"v1","isScored":true,
        "itineraryData":{"departureCity":"$city","arrivalCity":"Lyon","startDate":"2024-05-02T08:00:00.000+0000"},
        "itineraryStatistics":{"distance":$distance,"tripDuration":600,"transportationMode":1},
        "tripAdvicesData":[{"id":"a1","title":"t","message":"m","theme":"SAFETY"}],
        "safetyEvents":[{"type":1,"latitude":45.1,"longitude":4.8}],
        "driverDistraction":{"nbUnlock":1,"calls":[{"start":10,"end":70,"status":"INCOMING","audioSystem":"SPEAKER"}]},
        "speedingStatistics":{"distance":9,"speedLimitContexts":[{"speedLimit":50,"distance":3}]}}"""

    /**
     * Counts the rows of a child table whose owner column equals the trip id. The table name is
     * spliced into the SQL, so only the fixed table names listed in this test are passed in.
     */
    private fun rows(table: String, itinId: String) = DriveKit.driveKitDatabase.readableDatabase
        .rawQuery("SELECT COUNT(*) FROM $table WHERE owner = ?", arrayOf(itinId)).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun tripsAreSavedFoundAndDeletedById() {
        DbTripAccess.reset()
        val results = mutableListOf<Boolean>()
        val listener = TripSyncRequestListener()
        // Each sync reports one boolean through this callback, so the four syncs below must leave
        // four true values.
        listener.setCallback(TripSyncCallback { results.add(it) })
        fun sync(updated: String, deleted: String) =
            listener.convertToType("""{"updatedTrips":[$updated],"deletedTrips":[$deleted]}""")

        // t2 has a distance of 0.0, so the query for both ids returns only t1.
        sync(trip("t1", 12.5, "Paris") + "," + trip("t2", 0.0, "Nice"), "")
        var trips = DbTripAccess.findTrips(listOf("t1", "t2")).executeTrips().toTrips()
        assertEquals(listOf("t1"), trips.map { it.itinId })
        assertEquals("Paris", trips[0].departureCity)
        assertEquals(12.5, trips[0].tripStatistics!!.distance, 0.0)
        assertEquals(TransportationMode.CAR, trips[0].transportationMode)
        assertEquals(false, trips[0].unscored)
        // The stored start date must be the instant written in the JSON startDate, with its +0000
        // offset applied.
        assertEquals(Date(1714636800000), trips[0].startDate)
        // One row per child table, matching the single advice, safety event, call and context in
        // the JSON.
        listOf("trip_advice", "safety_event", "trip_call", "speed_limit_context").forEach { assertEquals(it, 1, rows(it, "t1")) }

        // An updated trip replaces the stored one and its rows; one with no distance is removed.
        sync(trip("t1", 8.0, "Rouen") + "," + trip("t3", 3.0, "Metz"), "")
        trips = DbTripAccess.findTrips(listOf("t1", "t3")).executeTrips().toTrips()
        assertEquals(listOf("Rouen", "Metz"), trips.map { it.departureCity })
        // Still 1 after the second save, so the old child rows are replaced and not added to.
        assertEquals(1, rows("trip_call", "t1"))
        sync(trip("t3", 0.0, "Metz"), "")
        assertEquals(0, DbTripAccess.findTrips(listOf("t3")).executeTrips().size)

        // Only the deleted list is filled: t1 must go away together with all of its child rows.
        sync("", "\"t1\"")
        assertEquals(0, DbTripAccess.findTrips(listOf("t1")).executeTrips().size)
        listOf("trip_advice", "safety_event", "trip_call", "speed_limit_context").forEach { assertEquals(it, 0, rows(it, "t1")) }
        assertEquals(listOf(true, true, true, true), results)
    }

    @Test
    fun vehiclesAreListedAndListenersToldOfAChange() {
        var told = 0
        var replaced = 0
        DbVehicleAccess.registerListener("test", object : VehicleUpdateListener {
            override fun onVehicleUpdated() { replaced++ }
        })
        // Same key as the first listener, so this one replaces it: only `told` moves and
        // `replaced` stays 0.
        DbVehicleAccess.registerListener("test", object : VehicleUpdateListener {
            override fun onVehicleUpdated() { told++ }
        })
        val vehicles = listOf(
            Vehicle("car", "Car", DetectionMode.BLUETOOTH, VehicleBluetooth("00:11:22:33:44:55", "Kit")),
            Vehicle("van", "Van", DetectionMode.GPS)
        )
        // Each save and the reset notify once each: `told` is 1 here, 2 after the next save and 3
        // after the reset.
        DbVehicleAccess.saveVehicles(vehicles)
        assertEquals(vehicles, DbVehicleAccess.findVehicles())
        assertEquals(1, told)
        // Saving one vehicle leaves only that vehicle, so a save replaces the whole list instead
        // of merging into it.
        DbVehicleAccess.saveVehicles(vehicles.take(1))
        assertEquals(listOf("car"), DbVehicleAccess.findVehicles().map { it.vehicleId })
        DbVehicleAccess.reset()
        assertEquals(0, DbVehicleAccess.findVehicles().size)
        assertEquals(3, told)
        assertEquals(0, replaced)
    }

    @Test
    fun cachedRankingIsFoundByTypePeriodAndGroup() {
        DbAchievementAccess.reset()
        DbAchievementAccess.saveRanking(Ranking(RankingType.SAFETY, RankingPeriod.WEEKLY.value, "All", 3, 10, listOf()))
        // Same type, period and group as the line above, so this save overwrites it and only rank
        // 2 of 11 survives.
        DbAchievementAccess.saveRanking(Ranking(RankingType.SAFETY, RankingPeriod.WEEKLY.value, "All", 2, 11, listOf()))
        DbAchievementAccess.saveRanking(Ranking(RankingType.SAFETY, RankingPeriod.MONTHLY.value, "All", 7, 40, listOf()))
        val found = mutableListOf<Ranking>()
        val listener = object : RankingQueryListener {
            // The `!!` makes any null ranking delivered here end the test with an exception, so
            // only calls that find a cached ranking may reach this listener.
            override fun onResponse(status: RankingSyncStatus, ranking: Ranking?) { found.add(ranking!!) }
        }
        // With no period or group given, this call must land on the WEEKLY "All" entry (2, 11),
        // not on the MONTHLY one.
        DriveKitDriverAchievement.getRanking(RankingType.SAFETY, listener, synchronizationType = SynchronizationType.CACHE)
        // Nothing is cached for group "Team" or for ECO_DRIVING, and the assertion below expects
        // neither call to add to `found`.
        DriveKitDriverAchievement.getRanking(RankingType.SAFETY, listener, "Team", synchronizationType = SynchronizationType.CACHE)
        DriveKitDriverAchievement.getRanking(RankingType.ECO_DRIVING, listener, synchronizationType = SynchronizationType.CACHE)
        assertEquals(listOf(2 to 11), found.map { it.driverRank to it.nbDrivers })
        // No ALL_TIME ranking was saved, so the lookup returns null.
        assertNull(DbAchievementAccess.findRankingByTypeAndPeriodAndGroupName(RankingType.SAFETY, "ALL_TIME", "All"))
    }
}
