/*
 * Exercises the challenge module against the StubServer: listing challenges, reading one
 * challenge's detail with its trips, and joining. Each test first calls signIn, which resets the
 * DriveKit singletons, seeds server state and waits for a token. The private helpers wrap each
 * callback API in answer, which waits for the first listener call and returns its arguments as a
 * Pair, a Triple or a single status. Tests can therefore compare results as plain values,
 * including results from the cache and from a downed server.
 */
package com.melnebex.drivekit.challenge

import com.melnebex.StubRunner
import com.melnebex.drivekit.challenge.ChallengeDetailSyncStatus.CHALLENGE_NOT_FOUND
import com.melnebex.drivekit.core.SynchronizationType
import com.melnebex.drivekit.core.SynchronizationType.CACHE
import com.melnebex.drivekit.databaseutils.entity.Challenge
import com.melnebex.drivekit.databaseutils.entity.ChallengeDetail
import com.melnebex.drivekit.databaseutils.entity.Trip
import com.melnebex.drivekit.dbchallengeaccess.DbChallengeAccess
import com.melnebex.drivekit.driverdata.DriveKitDriverData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubRunner::class)
class DriveKitChallengeTest {

    /**
     * One challenge in the server's JSON shape; only id, title and status vary. The integer 10 in
     * conditions is expected to come back stored as the string 10.0.
     */
    private fun challenge(id: String, status: String) = hashMapOf<String, Any>(
        "id" to id, "title" to "T$id", "startDate" to "2024-05-01T00:00:00.000+0000", "conditions" to mapOf("km" to 10),
        "driverConditions" to mapOf<String, Any>(), "groups" to listOf(mapOf("id" to "g", "label" to "G")),
        "themeCode" to 1, "iconCode" to 2, "type" to 3, "registered" to false, "conditionsFilled" to false, "status" to status
    )

    /**
     * DEFAULT asks the server; passing CACHE reads the local store only, which the tests tell
     * apart by the CACHE_DATA_ONLY status.
     */
    private fun list(type: SynchronizationType = SynchronizationType.DEFAULT) =
        answer<Pair<ChallengesSyncStatus, List<Challenge>>> { got ->
            DriveKitChallenge.getChallenges(object : ChallengesQueryListener {
                override fun onResponse(challengesSyncStatus: ChallengesSyncStatus, challenges: List<Challenge>) =
                    got(challengesSyncStatus to challenges)
            }, type)
        }

    private fun detail(id: String, type: SynchronizationType = SynchronizationType.DEFAULT) =
        answer<Triple<ChallengeDetailSyncStatus, ChallengeDetail?, List<Trip>>> { got ->
            DriveKitChallenge.getChallengeDetail(id, object : ChallengeDetailQueryListener {
                override fun onResponse(challengeDetailSyncStatus: ChallengeDetailSyncStatus, challengeDetail: ChallengeDetail?, trips: List<Trip>) =
                    got(Triple(challengeDetailSyncStatus, challengeDetail, trips))
            }, type)
        }

    private fun join(id: String) = answer<JoinChallengeSyncStatus> { got ->
        DriveKitChallenge.joinChallenge(id, object : JoinChallengeQueryListener {
            override fun onResponse(joinChallengeSyncStatus: JoinChallengeSyncStatus) = got(joinChallengeSyncStatus)
        })
    }

    @Test
    fun challengesAreSyncedWithoutArchivedOnesAndCached() {
        // c2 is archived and c3 is a draft, so of the three only c1 is expected in the synced
        // list.
        val server = signIn("challenges" to arrayListOf(challenge("c1", "PENDING"), challenge("c2", "ARCHIVED"), challenge("c3", "DRAFT")))
        // A stored detail for c2 lets the test check that the sync removes the detail of a
        // challenge that is archived.
        DbChallengeAccess.saveChallengeDetail(ChallengeDetail("c2", listOf()))
        var updates = 0
        val listener = object : DriveKitChallengeListener {
            override fun challengesUpdated() { updates++ }
        }
        DriveKitChallenge.addListener(listener)

        val (status, challenges) = list()
        assertEquals(ChallengesSyncStatus.SUCCESS, status)
        assertEquals(listOf("c1"), challenges.map { it.id })
        assertEquals(mapOf("km" to "10.0"), challenges[0].conditions)
        assertNull(DbChallengeAccess.findChallengeDetailById("c2"))
        // The server sync fires challengesUpdated once; the cache read just below must not fire it
        // again.
        assertEquals(1, updates)
        // Pair equality compares status and the whole list, so the cache must hold exactly the
        // synced challenges.
        assertEquals(ChallengesSyncStatus.CACHE_DATA_ONLY to challenges, list(CACHE))

        // With the server down the cached list still comes back with the failed-sync status, and
        // the listener fires a second time.
        server.down = true
        assertEquals(ChallengesSyncStatus.FAILED_TO_SYNC_CHALLENGES_CACHE_ONLY to challenges, list())
        assertEquals(2, updates)
        DriveKitChallenge.removeListener(listener)
    }

    @Test
    fun challengeDetailIsAnsweredWithItsTripsAndAgainLater() {
        signIn(
            "trips" to hashMapOf("d1" to mapOf("itinId" to "d1", "isScored" to true, "itineraryStatistics" to mapOf("distance" to 8.0))),
            "challengeDetails" to hashMapOf("c1" to mapOf("itinIds" to listOf("d1")))
        )
        // Driver data is initialized so that the detail's itinIds, here d1, can be resolved into
        // Trip objects from the server's trips.
        DriveKitDriverData.initialize()
        // Run twice so the second request, with d1 already known, still answers SUCCESS with the
        // same detail and trip.
        repeat(2) {
            val (status, detail, trips) = detail("c1")
            assertEquals(ChallengeDetailSyncStatus.SUCCESS, status)
            assertEquals(listOf("d1"), detail!!.itinIds)
            assertEquals(listOf("d1"), trips.map { it.itinId })
        }
        // A cached read after the syncs answers CACHE_DATA_ONLY for c1.
        assertEquals(ChallengeDetailSyncStatus.CACHE_DATA_ONLY, detail("c1", CACHE).first)
        // An id the server lacks gives CHALLENGE_NOT_FOUND from the server and from the cache;
        // from the cache the detail is null and the trip list empty.
        assertEquals(CHALLENGE_NOT_FOUND, detail("nope").first)
        assertEquals(Triple(CHALLENGE_NOT_FOUND, null, listOf<Trip>()), detail("nope", CACHE))
    }

    @Test
    fun joiningMapsTheServerAnswer() {
        signIn("challenges" to arrayListOf(challenge("c1", "PENDING")))
        // The first join succeeds and registers the driver, so joining c1 again maps to
        // ALREADY_JOINED, while c9, absent from the server, maps to CHALLENGE_NOT_FOUND.
        assertEquals(JoinChallengeSyncStatus.JOIN_SUCCESS, join("c1"))
        assertEquals(JoinChallengeSyncStatus.ALREADY_JOINED, join("c1"))
        assertEquals(JoinChallengeSyncStatus.CHALLENGE_NOT_FOUND, join("c9"))
    }
}
