/*
 * Two Robolectric tests of module setup and reset. The first runs with RecordingApp as the
 * application and reads the settings that the vehicle, driver data and common UI modules hold
 * after app start. It then calls the analytics listener and checks that the calls end up in
 * RecordingApp's tracked list, and finally syncs driver names after signIn. The second test saves
 * a record in each module's store and sets two last-update preferences, calls resetSDK, and
 * expects all of them to be cleared.
 */
package com.melnebex.drivekit.vehicle

import com.melnebex.MelneBexApplication
import com.melnebex.StubRunner
import com.melnebex.config.DriveKitConfig
import com.melnebex.drivekit.challenge.signIn
import com.melnebex.drivekit.common.ui.DriveKitUI
import com.melnebex.drivekit.common.ui.analytics.DKAnalyticsEvent
import com.melnebex.drivekit.common.ui.analytics.DKAnalyticsEventKey
import com.melnebex.drivekit.common.ui.component.triplist.TripData
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.driver.DriveKitUserInfo
import com.melnebex.drivekit.databaseutils.entity.*
import com.melnebex.drivekit.dbachievementaccess.DbAchievementAccess
import com.melnebex.drivekit.dbchallengeaccess.DbChallengeAccess
import com.melnebex.drivekit.dbcoachingaccess.DbCoachingAccess
import com.melnebex.drivekit.dbtripaccess.DbTripAccess
import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess
import com.melnebex.drivekit.driverdata.utils.names.UserInfoManager
import com.melnebex.drivekit.ui.DriverDataUI
import com.melnebex.drivekit.ui.tripdetail.viewmodel.MapItem
import com.melnebex.drivekit.vehicle.enums.VehicleType
import com.melnebex.drivekit.vehicle.field.DeclaredYearField
import com.melnebex.drivekit.vehicle.ui.DriveKitVehicleUI
import com.melnebex.drivekit.vehicle.ui.vehicledetail.viewmodel.GroupField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * An application that records analytics calls in a list. Screens add only their name and events
 * add only their properties map, so the event itself and the screen class are not kept.
 */
class RecordingApp : MelneBexApplication() {
    val tracked = mutableListOf<Any?>()
    override fun trackScreen(name: String, screenClass: String) { tracked.add(name) }
    override fun trackEvent(event: DKAnalyticsEvent, properties: Map<DKAnalyticsEventKey, *>?) { tracked.add(properties) }
}

@RunWith(StubRunner::class)
class ModulesConfigTest {

    @Test
    @Config(application = RecordingApp::class)
    fun appStartLeavesTheModuleSettingsReadable() {
        assertEquals(listOf(VehicleType.CAR, VehicleType.TRUCK), DriveKitVehicleUI.vehicleTypes)
        assertEquals(DetectionMode.entries, DriveKitVehicleUI.detectionModes)
        assertTrue(DriveKitVehicleUI.addVehicleEnabled && DriveKitVehicleUI.odometerEnabled)
        // single() fails unless the GENERAL group holds exactly one field, and !! fails if that
        // group is absent.
        assertTrue(DriveKitVehicleUI.customFields[GroupField.GENERAL]!!.single() is DeclaredYearField)
        // Stores the names as user-info JSON and calls reset before the mail body is built. The
        // body is then expected to hold the first and last name joined by a space.
        DriveKitSharedPreferencesUtils.setString("drivekit-user-info", """{"firstname":"Ann","lastname":"Lee"}""")
        DriveKitUserInfo.reset()
        assertTrue(DriveKitVehicleUI.beaconDetailEmail!!.getMailBody().contains("Ann Lee"))

        // Comparing pairs checks trip data and map items in one assertion. Every MapItem entry is
        // expected, in declaration order.
        assertEquals(TripData.SAFETY to MapItem.entries, DriverDataUI.tripData to DriverDataUI.mapItems)
        assertTrue(DriverDataUI.vehicleFilterEnabled && DriverDataUI.deleteTripEnabled)

        val app = org.robolectric.RuntimeEnvironment.getApplication() as RecordingApp
        assertTrue(DriveKitUI.colors != null && DriveKitUI.fonts != null)
        DriveKitUI.analyticsListener!!.trackScreen("trips", "TripsActivity")
        DriveKitUI.analyticsListener!!.trackEvent(DKAnalyticsEvent.TRIP_OPEN, mapOf(DKAnalyticsEventKey.ITIN_ID to "i1"))
        // The expected list is what RecordingApp records when the listener passes both calls on:
        // the screen name, then the properties map.
        assertEquals(listOf("trips", mapOf(DKAnalyticsEventKey.ITIN_ID to "i1")), app.tracked)

        signIn()
        UserInfoManager.synchronize("Bob", "Ray", "b")
        // The test waits for the synchronized first name through StubRunner.await instead of
        // asserting it right after the call.
        StubRunner.await { UserInfoManager.getFirstname() == "Bob" }
    }

    @Test
    fun resetClearsEveryModule() {
        // Saves one record per module, each looked up again after the reset by its id or query.
        // Both timestamps are set to 5, so the reset has something to clear.
        DbChallengeAccess.saveChallengeDetail(ChallengeDetail("r", listOf()))
        DbCoachingAccess.saveCoachingMessages(listOf(CoachingMessage("r", null, null, null, null, null, false, null, null,
            DKCoachingType.OTHER, DKCoachingTheme.OTHER, DKReportType.NONE)))
        DbAchievementAccess.saveBadges(listOf(Badge("k", listOf(), BadgeCategory.SAFETY)))
        DbAchievementAccess.saveRanking(Ranking(RankingType.SAFETY, "WEEKLY", "All", 1, 1, listOf()))
        DbVehicleAccess.saveVehicles(listOf(Vehicle("v")))
        DbTripAccess.saveTrips(listOf(DBTrip("r")), listOf(), listOf(), listOf(), listOf(), listOf(), listOf(), listOf(), listOf())
        DriveKitSharedPreferencesUtils.setLong("drivekit-messages-last-update-date", 5)
        DriveKitSharedPreferencesUtils.setLong("drivekit-trips-last-update-date", 5)

        DriveKitConfig.getInstance().resetSDK()
        assertEquals(null, DbChallengeAccess.findChallengeDetailById("r"))
        // Joining every list lets one assertion require all of them to be empty.
        assertEquals(listOf<Any>(), DbCoachingAccess.findAllMessages(true) + DbAchievementAccess.findAllBadges() +
            DbVehicleAccess.findVehicles() + DbTripAccess.findTrips(listOf("r")).executeTrips())
        assertEquals(null, DbAchievementAccess.findRankingByTypeAndPeriodAndGroupName(RankingType.SAFETY, "WEEKLY", "All"))
        // Each value was 5 before the reset. The assertion only requires their sum to be 0.
        assertEquals(0L, DriveKitSharedPreferencesUtils.getLong("drivekit-messages-last-update-date") +
            DriveKitSharedPreferencesUtils.getLong("drivekit-trips-last-update-date"))
    }
}
