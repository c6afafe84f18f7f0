/*
 * Tests the DriveKit core module under StubRunner against the StubServer: stored configuration,
 * login with token refresh, connection state, file logging, reset, access rights, device id, user
 * info and user id, the persisted request queue, and reverse geocoding. Each test starts from
 * DriveKit.reset and an empty server, and DriveKitListener callbacks are recorded as strings in
 * events, which tests await or compare. Helpers start a listener call and poll with
 * StubRunner.await until its answer is set. offline cuts the network for a block by sending every
 * JVM proxy lookup to a local socket that drops each connection. PlacesGeocoder replaces Geocoder
 * with a table of known addresses.
 */
package com.melnebex.drivekit.core

import android.app.Application
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Environment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.reflect.TypeToken
import com.melnebex.StubRunner
import com.melnebex.drivekit.core.access.AccessRightListener
import com.melnebex.drivekit.core.access.AccessType
import com.melnebex.drivekit.core.access.DriveKitAccess
import com.melnebex.drivekit.core.driver.DriveKitUserInfo
import com.melnebex.drivekit.core.driver.GetUserInfoQueryListener
import com.melnebex.drivekit.core.driver.UpdateUserIdStatus
import com.melnebex.drivekit.core.driver.UpdateUserInfoQueryListener
import com.melnebex.drivekit.core.driver.UserInfo
import com.melnebex.drivekit.core.driver.UserInfoGetStatus
import com.melnebex.drivekit.core.geocoder.DKAddress
import com.melnebex.drivekit.core.geocoder.DKLocation
import com.melnebex.drivekit.core.geocoder.DKReverseGeocoderListener
import com.melnebex.drivekit.core.geocoder.ReverseGeocoder
import com.melnebex.drivekit.core.networking.DriveKitListener
import com.melnebex.drivekit.core.networking.NetworkTask
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.Calendar
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.concurrent.thread

@RunWith(StubRunner::class)
class DriveKitCoreTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()
    /**
     * Callbacks as strings: error:TYPE, connected, disconnected, or STATUS:userId, so
     * userIdUpdateStatus entries can be found by their colon.
     */
    private val events = mutableListOf<String>()
    /**
     * Run on each onConnected, so a test can capture state at the moment of connection, as the
     * reset test does with the queue.
     */
    private var whenConnected: () -> Unit = {}
    private val listener = object : DriveKitListener {
        override fun onAuthenticationError(errorType: RequestError) { events += "error:$errorType" }
        override fun onConnected() { events += "connected"; whenConnected() }
        override fun onDisconnected() { events += "disconnected" }
        override fun userIdUpdateStatus(status: UpdateUserIdStatus, userId: String?) { events += "$status:$userId" }
    }

    @Before
    fun setUp() {
        // Each test begins signed out with empty server state, then sends DriveKit callbacks into
        // events.
        DriveKit.reset()
        server.clear()
        DriveKit.listener = listener
    }

    /**
     * Server-side users keyed as apiKey:userId, such as k:u, each a map of fields like firstname;
     * the supplier gives an empty map when absent.
     */
    private fun users() = server.state<MutableMap<String, MutableMap<String, String>>>("drivekit.users") { HashMap() }
    /**
     * Access tokens mapped to apiKey:userId; emptying it makes the current token get 401 on its
     * next request.
     */
    private fun tokens() = server.state<MutableMap<String, String>>("drivekit.tokens") { HashMap() }
    /**
     * Counts served log entries that begin with the given text, such as method, path and status.
     */
    private fun served(request: String) = server.served.count { it.startsWith(request) }

    /**
     * Adds the key to the accepted set first, since setting key and user id starts a login; then
     * waits for onConnected.
     */
    private fun login(key: String = "k", user: String = "u") {
        server.state<MutableSet<String>>("drivekit.apiKeys") { HashSet() }.add(key)
        DriveKit.setApiKey(key)
        DriveKit.setUserId(user)
        StubRunner.await { "connected" in events }
    }

    private fun userInfo(type: SynchronizationType = SynchronizationType.DEFAULT): Pair<UserInfoGetStatus, UserInfo?> {
        // The listener stores its result here and the await polls it, so the non-null assertion on
        // return holds once the wait ends.
        var answer: Pair<UserInfoGetStatus, UserInfo?>? = null
        DriveKit.getUserInfo(object : GetUserInfoQueryListener {
            override fun onResponse(status: UserInfoGetStatus, userInfo: UserInfo?) { answer = status to userInfo }
        }, type)
        StubRunner.await { answer != null }
        return answer!!
    }

    private fun updateUserInfo(firstname: String? = null, lastname: String? = null): Boolean {
        var answer: Boolean? = null
        DriveKit.updateUserInfo(firstname, lastname, listener = object : UpdateUserInfoQueryListener {
            override fun onResponse(status: Boolean) { answer = status }
        })
        StubRunner.await { answer != null }
        return answer!!
    }

    private fun updateUserId(id: String): String {
        // Clearing events first leaves the userIdUpdateStatus of this call as the one entry with a
        // colon; single fails if more than one arrives.
        events.clear()
        DriveKit.updateUserId(id)
        StubRunner.await { events.any { ':' in it } }
        return events.single { ':' in it }
    }

    /**
     * Reads the persisted NetworkTask list from preferences and returns the identifiers in stored
     * order.
     */
    private fun queued(): List<String> = DriveKitSharedPreferencesUtils.getSerializableList<List<NetworkTask>>(
        "drivekit-network-tasks", object : TypeToken<List<NetworkTask>>() {}.type).map { it.identifier }

    /** Every HTTP connection of the JVM goes through a proxy that hangs up: no network. */
    private fun offline(block: () -> Unit) {
        // Port 0 takes any free port; the daemon thread accepts and closes each connection until
        // the socket closes, which ends the loop.
        val dead = ServerSocket(0)
        thread(isDaemon = true) { while (!dead.isClosed) try { dead.accept().close() } catch (e: IOException) { } }
        val original = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI is sent through an HTTP proxy on the loopback address at the dropping
            // socket's port.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), dead.localPort)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        // The default selector is restored and the socket closed in finally, even if the block
        // throws.
        try { block() } finally { ProxySelector.setDefault(original); dead.close() }
    }

    @Test
    fun initializeRestoresTheStoredConfigAndRegistersListeners() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Stored key, user, sandbox flag and logging value that initialize must load into
        // DriveKit.config and DriveKitLog.
        DriveKitSharedPreferencesUtils.setString("drivekit-api-key", "k1")
        DriveKitSharedPreferencesUtils.setString("drivekit-user-id", "u1")
        DriveKitSharedPreferencesUtils.setBoolean("drivekit-sandbox-mode", true)
        DriveKitSharedPreferencesUtils.setString("drivekit-logging", "")
        // Unregistering both listeners first means the later checks prove initialize registers
        // them again.
        NetworkingTaskManager.unregisterRequestListener("drivekit-auth")
        NetworkingTaskManager.unregisterRequestListener("drivekit-access")

        DriveKit.initialize(app, listener)

        assertEquals("k1", DriveKit.config.apiKey)
        assertEquals("u1", DriveKit.config.userId)
        // With the sandbox flag set the base URL uses the develop host; once cleared below it uses
        // the service host.
        assertTrue(DriveKit.config.baseUrl.endsWith("/develop.api.example"))
        assertFalse(DriveKitLog.isLoggingEnabled)
        assertTrue(NetworkingTaskManager.isRequestListenerRegistered("drivekit-auth"))
        assertTrue(NetworkingTaskManager.isRequestListenerRegistered("drivekit-access"))
        assertNotNull(DriveKit.driveKitDatabase)

        DriveKitSharedPreferencesUtils.setBoolean("drivekit-sandbox-mode", false)
        // With the logging key removed, initialize turns logging on and stores /DriveKit as its
        // value.
        DriveKitSharedPreferencesUtils.remove("drivekit-logging")
        DriveKit.initialize(app, listener)
        assertTrue(DriveKit.config.baseUrl.endsWith("/service.api.example"))
        assertTrue(DriveKitLog.isLoggingEnabled)
        assertEquals("/DriveKit", DriveKitSharedPreferencesUtils.getString("drivekit-logging"))
    }

    @Test
    fun loginStoresTokensRefreshesOn401AndReportsFailures() {
        // wrong is not in the accepted key set, so login fails with UNAUTHENTICATED and no token
        // is stored.
        DriveKit.setApiKey("wrong")
        DriveKit.setUserId("u")
        StubRunner.await { events.isNotEmpty() }
        assertEquals(listOf("error:UNAUTHENTICATED"), events)
        assertNull(DriveKitSharedPreferencesUtils.getString("drivekit-token"))

        events.clear()
        login("k", "u")
        val token = DriveKitSharedPreferencesUtils.getString("drivekit-token")
        // tokens maps each token to apiKey:userId, so the part after the colon is the signed-in
        // user.
        assertEquals("u", tokens()[token]?.substringAfter(':'))
        assertNotNull(DriveKitSharedPreferencesUtils.getString("drivekit-refresh-token"))

        tokens().clear() // the token expired: the request is answered 401, the token refreshed and the request sent again
        users()["k:u"]!!["firstname"] = "Ada"
        userInfo() // answered first with the 401
        // The retried request's answer is awaited through the stored user info, which must show
        // the new first name.
        StubRunner.await { DriveKitUserInfo.userInfo?.firstname == "Ada" }
        assertNotEquals(token, DriveKitSharedPreferencesUtils.getString("drivekit-token"))
        // Exactly one refresh, one 401 on the names request, and one successful retry of it.
        assertEquals(1, served("POST /service.api.example/v2/drivekit/auth/refresh -> 200"))
        assertEquals(1, served("GET /service.api.example/v2/drivekit/driver/names -> 401"))
        assertEquals(1, served("GET /service.api.example/v2/drivekit/driver/names -> 200"))

        // With both access and refresh tokens gone, the refresh fails too, and the SDK reports
        // onDisconnected and treats the token as invalid.
        tokens().clear()
        server.state<MutableMap<String, String>>("drivekit.refreshTokens") { HashMap() }.clear()
        DriveKitAccess.updateAccessRights()
        StubRunner.await { "disconnected" in events }
        assertFalse(DriveKit.isTokenValid())
    }

    @Test
    fun connectionStateAndSandboxHost() {
        // Before any key or user is set nothing counts as configured or connected.
        assertFalse(DriveKit.isConfigured())
        assertFalse(DriveKit.isUserConnected())
        login()
        assertTrue(DriveKit.isConfigured() && DriveKit.isTokenValid() && DriveKit.isUserConnected())
        // Overwriting the stored token makes isTokenValid and isUserConnected false while key and
        // user stay set.
        DriveKitSharedPreferencesUtils.setString("drivekit-token", "")
        assertFalse(DriveKit.isTokenValid() || DriveKit.isUserConnected())

        // In sandbox mode a new user id logs in on the develop host; finally switches it back so
        // later requests go to the service host.
        DriveKit.enableSandboxMode(true)
        try {
            events.clear()
            DriveKit.setUserId("u2")
            StubRunner.await { "connected" in events }
            assertEquals(1, served("POST /develop.api.example/v2/drivekit/auth/login -> 200"))
        } finally {
            DriveKit.enableSandboxMode(false)
        }
    }

    @Test
    fun loggingWritesTheMonthFileAndZipsItBehindTheFileProvider() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val dir = File(app.getExternalFilesDir(null), "DriveKit").apply { mkdirs() }
        // An old month's log file in the DriveKit folder, which enableLogging is expected to
        // delete.
        val old = File(dir, "log-2000-1.txt").apply { writeText("old") }
        DriveKit.enableLogging()
        assertFalse(old.exists())

        DriveKitLog.i("Tag", "hello")
        DriveKitLog.e("Tag", "broken")
        val now = Calendar.getInstance()
        // Calendar.MONTH counts from 0, so one is added: the first month of a year gives a name
        // ending -1.txt.
        val file = File(dir, "log-${now.get(Calendar.YEAR)}-${now.get(Calendar.MONTH) + 1}.txt")
        val lines = file.readLines()
        // Each line reads LEVEL : ... : tag : message, with INFO from i and ERROR from e.
        assertTrue(lines.any { it.startsWith("INFO : ") && it.endsWith(" : Tag : hello") })
        assertTrue(lines.last().startsWith("ERROR : ") && lines.last().endsWith(" : Tag : broken"))

        // getLogUriFile zips the month file into dk-logs.zip and returns a URI under the
        // com.melnebex.provider authority.
        val uri = DriveKitLog.getLogUriFile(app)!!
        assertEquals("com.melnebex.provider", uri.authority)
        ZipFile(File(dir, "dk-logs.zip")).use { zip -> assertNotNull(zip.getEntry(file.name)) }

        // After disableLogging nothing more is appended, no URI is returned and the stored logging
        // value is emptied.
        DriveKit.disableLogging()
        DriveKitLog.i("Tag", "not written")
        assertEquals(lines.size, file.readLines().size)
        assertNull(DriveKitLog.getLogUriFile(app))
        assertEquals("", DriveKitSharedPreferencesUtils.getString("drivekit-logging"))
    }

    @Test
    fun resetClearsTheSessionAndEmptiesTheQueue() {
        login()
        // Stored user info gives reset one more key to delete.
        DriveKitSharedPreferencesUtils.setString("drivekit-user-info", "{\"firstname\":\"A\"}")
        DriveKitAccess.updateAccessRights() // in flight when reset cancels it
        DriveKit.reset()

        assertNull(DriveKit.config.apiKey)
        assertNull(DriveKit.config.userId)
        // Every listed key, prefixed drivekit-, must be gone after reset, including the queued
        // network tasks.
        for (key in listOf("api-key", "user-id", "token", "refresh-token", "user-info", "logging", "network-tasks")) {
            assertFalse(key, DriveKitSharedPreferencesUtils.contains("drivekit-$key"))
        }
        assertFalse(DriveKit.isUserConnected())

        events.clear()
        var queueAtConnection: List<String>? = null
        // The queue is read at the next onConnected: an empty list shows the cancelled access
        // request neither stayed queued nor blocked the login.
        whenConnected = { queueAtConnection = queued() }
        login() // the queue is neither stuck on the cancelled request nor holding it
        assertEquals(emptyList<String>(), queueAtConnection)
    }

    @Test
    fun accessRightsAreFetchedStoredAndTold() {
        var told = 0
        val accessListener = object : AccessRightListener {
            override fun onAccessRightsUpdated() { told++ }
        }
        DriveKitAccess.addAccessRightListener(accessListener)
        // The server grants CRASH_DETECTION, so login fetches access rights and tells the listener
        // once.
        server.state["drivekit.access"] = arrayListOf("CRASH_DETECTION")
        login()
        assertEquals(1, told)
        assertTrue(DriveKitAccess.hasAccess(AccessType.CRASH_DETECTION))

        server.state["drivekit.access"] = arrayListOf<String>()
        DriveKitAccess.updateAccessRights()
        StubRunner.await { told == 2 }
        assertFalse(DriveKitAccess.hasAccess(AccessType.CRASH_DETECTION))
        assertEquals(1, served("GET /service.api.example/v2/drivekit/access -> 200"))

        DriveKitAccess.initialize() // restored from storage, without a request
        assertFalse(DriveKitAccess.hasAccess(AccessType.CRASH_DETECTION))
        assertEquals(1, served("GET /service.api.example/v2/drivekit/access"))

        // After removal the update still applies, as hasAccess turns true, but told stays at 2.
        DriveKitAccess.removeAccessRightListener(accessListener)
        server.state["drivekit.access"] = arrayListOf("CRASH_DETECTION")
        DriveKitAccess.updateAccessRights()
        StubRunner.await { DriveKitAccess.hasAccess(AccessType.CRASH_DETECTION) }
        assertEquals(2, told)
    }

    @Test
    fun deviceIdAndSensorReliability() {
        val manager = DKDeviceIdManager()
        // The id starts Android/manufacturer/model/SDK level/ and repeated reads give the same
        // value.
        val id = manager.deviceId
        assertTrue(id.startsWith("Android/${Build.MANUFACTURER}/${Build.MODEL}/${Build.VERSION.SDK_INT}/"))
        assertEquals(id, manager.deviceId)

        // Listing this id as broken on the server makes login mark the sensors unreliable.
        server.state["drivekit.brokenDeviceIds"] = arrayListOf(id)
        login()
        assertFalse(manager.sensorsReliable)

        val prefs = app.getSharedPreferences("dk_device", 0)
        // Other device info in suite_name of dk_device makes the next initialize see a change: the
        // old id moves to previousDeviceId, an id for this device is made again, and the sensors
        // count as reliable.
        prefs.edit().putString("suite_name", "Android/Old/Phone/30").commit()
        val oldId = manager.deviceId
        DriveKit.initialize(app, listener) // the device info changed since the id was made
        assertEquals(oldId, manager.previousDeviceId)
        assertEquals(id, manager.deviceId)
        assertTrue(manager.sensorsReliable)
    }

    @Test
    fun userInfoFromTheServerFromTheCacheAndUpdated() {
        login()
        // Fields on the server's user k:u, fetched by the DEFAULT sync below.
        users()["k:u"]!!.putAll(mapOf("firstname" to "Ada", "pseudo" to "ada"))
        val (status, info) = userInfo()
        assertEquals(UserInfoGetStatus.SUCCESS, status)
        assertEquals("Ada", info?.firstname)

        // Changing the server copy shows that a CACHE read returns only what was stored locally.
        users()["k:u"]!!["firstname"] = "Changed on the server"
        val (cacheStatus, cached) = userInfo(SynchronizationType.CACHE)
        assertEquals(UserInfoGetStatus.CACHE_DATA_ONLY, cacheStatus)
        assertEquals("Ada", cached?.firstname)

        // Updating only lastname keeps the cached firstname and pseudo, so the cache merges the
        // update into the stored info.
        assertTrue(updateUserInfo(lastname = "Lovelace"))
        assertEquals("Lovelace", users()["k:u"]!!["lastname"])
        val (_, merged) = userInfo(SynchronizationType.CACHE)
        assertEquals(listOf("Ada", "Lovelace", "ada"), listOf(merged?.firstname, merged?.lastname, merged?.pseudo))

        // With the server down the update answers false, and a DEFAULT read falls back to the
        // cache with the failed-sync status.
        server.down = true
        assertFalse(updateUserInfo(firstname = "B"))
        val (failed, kept) = userInfo()
        assertEquals(UserInfoGetStatus.FAILED_TO_SYNC_USER_INFO_CACHE_ONLY, failed)
        assertEquals("Ada", kept?.firstname)
    }

    @Test
    fun updateUserIdOnTheServerAndByBroadcast() {
        login()
        // A user already at k:taken makes the change refused with ALREADY_USED and a null user id,
        // and the config keeps u.
        users()["k:taken"] = HashMap()
        assertEquals("ALREADY_USED:null", updateUserId("taken"))
        assertEquals("u", DriveKit.config.userId)

        assertEquals("UPDATED:u2", updateUserId("u2"))
        assertEquals("u2", DriveKit.config.userId)
        assertEquals("u2", DriveKitSharedPreferencesUtils.getString("drivekit-user-id"))
        assertTrue(users().containsKey("k:u2"))

        events.clear()
        // events is compared without waiting, so both statuses arrive synchronously in call order:
        // a blank id is INVALID_USER_ID, and asking for the current id u2 is FAILED_TO_UPDATE.
        DriveKit.updateUserId(" ")
        DriveKit.updateUserId("u2")
        assertEquals(listOf("INVALID_USER_ID: ", "FAILED_TO_UPDATE:u2"), events)

        // A local broadcast with the new-user-id action and the userId extra switches the user id
        // and stores it too.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("com.melnebex.sdk.NEW_USER_ID_RECEIVED").putExtra("userId-key-extra", "u3"))
        StubRunner.await { DriveKit.config.userId == "u3" }
        assertEquals("u3", DriveKitSharedPreferencesUtils.getString("drivekit-user-id"))
    }

    @Test
    fun queuedRequestsPersistWaitForTheNetworkAndGoOutInOrder() {
        login()
        val failures = mutableListOf<Any>()
        // Offline, both calls report failure, false and the cache-only status, yet stay in the
        // persisted queue in call order, and no PUT reaches the server.
        offline {
            DriveKit.updateUserInfo("Ada", listener = object : UpdateUserInfoQueryListener {
                override fun onResponse(status: Boolean) { failures += status }
            })
            DriveKit.getUserInfo(object : GetUserInfoQueryListener {
                override fun onResponse(status: UserInfoGetStatus, userInfo: UserInfo?) { failures += status }
            })
            StubRunner.await { failures.size == 2 }
        }
        assertEquals(listOf(false, UserInfoGetStatus.FAILED_TO_SYNC_USER_INFO_CACHE_ONLY), failures)
        // Stored in this order, as a restart restores them
        assertEquals(listOf("drivekit-update-user-info", "drivekit-get-user-info"), queued())
        assertEquals(0, served("PUT "))

        // The queue runs as the unique WorkManager job DriveKit worker network; marking its
        // constraints met runs it, which empties the queue and sends the PUT before the GET.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DriveKit worker network").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        StubRunner.await { queued().isEmpty() }
        val sent = server.served.filter { "/driver/names" in it }
        assertEquals(listOf("PUT", "GET"), sent.map { it.substringBefore(' ') })
        assertEquals("Ada", users()["k:u"]!!["firstname"])
    }

    @Test
    fun tasksQueuedWhileARequestIsInFlightAreKept() {
        login()
        users()["k:taken"] = HashMap()
        DriveKit.updateUserId("taken") // in flight, and refused for good, when the user info is asked
        // The refused user-id update does not hold back the user-info request, which still
        // succeeds.
        assertEquals(UserInfoGetStatus.SUCCESS, userInfo().first)

        events.clear()
        DriveKit.getUserInfo(object : GetUserInfoQueryListener {
            override fun onResponse(status: UserInfoGetStatus, userInfo: UserInfo?) { events += "info" }
        })
        DriveKit.setUserId("u2") // its login goes to the head of the queue while the user info is in flight
        // Both the info answer and the new login's connection are awaited; info comes first, and
        // the names GET has been served twice, once above and once here.
        StubRunner.await { "connected" in events && queued().isEmpty() }
        assertEquals(listOf("info", "connected"), events)
        assertEquals(2, served("GET /service.api.example/v2/drivekit/driver/names"))
    }

    @Test
    @Config(shadows = [PlacesGeocoder::class])
    fun reverseGeocoding() {
        // PlacesGeocoder returns this address only for the exact pair 48.85, 2.35.
        PlacesGeocoder.places[48.85 to 2.35] = Address(Locale.FRANCE).apply {
            setAddressLine(0, "1 Rue de Rivoli")
            setAddressLine(1, "75004 Paris")
            subLocality = "Le Marais"
            adminArea = "Île-de-France"
        }
        val address = ReverseGeocoder.getAddress(app, 48.85, 2.35)!!
        // city is taken from subLocality here, and address joins each address line followed by a
        // newline.
        assertEquals("Le Marais", address.city)
        assertEquals("1 Rue de Rivoli\n75004 Paris\n", address.address)
        // (0, 0) makes the shadow throw, and getAddress answers null.
        assertNull(ReverseGeocoder.getAddress(app, 0.0, 0.0))

        var got: List<DKAddress?>? = null
        // For a batch, a location without a result gives a null entry at its position; got is read
        // without waiting, so the listener runs before getAddresses returns.
        ReverseGeocoder.getAddresses(app, listOf(DKLocation(10.0, 10.0), DKLocation(48.85, 2.35)),
            object : DKReverseGeocoderListener {
                override fun onResponse(addresses: List<DKAddress>) { got = addresses }
            })
        assertEquals(listOf(null, "Le Marais"), got!!.map { it?.city })
    }
}

/** Robolectric's Geocoder with a few known places; (0, 0) fails as with no network. */
@Implements(Geocoder::class)
class PlacesGeocoder {
    /**
     * Replaces Geocoder.getFromLocation: an exact lookup in places, capped at maxResults, empty
     * when the pair is unknown.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        if (latitude == 0.0 && longitude == 0.0) throw IOException("no network")
        return listOfNotNull(places[latitude to longitude]).take(maxResults)
    }

    companion object {
        /**
         * Held in the companion, so every shadow instance and test shares it; keys match only
         * exact Double pairs.
         */
        val places = mutableMapOf<Pair<Double, Double>, Address>()
    }
}
