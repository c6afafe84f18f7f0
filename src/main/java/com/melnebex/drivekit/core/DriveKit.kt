/*
 * Serves as the SDK's central object: initialize stores the application context, restores the api
 * key, user id, sandbox flag and logging choice from shared preferences, opens the database, and
 * registers the auth and access response listeners with NetworkingTaskManager. initialize must run
 * first, because configureDatabase throws without a context and DriveKitLog needs the context to
 * build its directory. setApiKey and setUserId persist the new value, drop the stored tokens when
 * it changes, and start a login once isConfigured() holds and no token is stored. reset clears the
 * credentials, the logging choice, the zipped log archive and the queued network tasks, then
 * resets the access and user info state.
 */
package com.melnebex.drivekit.core

import android.app.Application
import android.content.Context
import com.melnebex.drivekit.core.access.AccessResponse
import com.melnebex.drivekit.core.access.AccessResponseListener
import com.melnebex.drivekit.core.access.DriveKitAccess
import com.melnebex.drivekit.core.driver.DriveKitUserIdManager
import com.melnebex.drivekit.core.driver.DriveKitUserInfo
import com.melnebex.drivekit.core.driver.GetUserInfoQueryListener
import com.melnebex.drivekit.core.driver.UpdateUserInfoQueryListener
import com.melnebex.drivekit.core.module.DKModuleManager
import com.melnebex.drivekit.core.networking.DriveKitListener
import com.melnebex.drivekit.core.networking.LoginResponse
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.core.networking.UserRegistrationListener
import com.melnebex.drivekit.core.utils.SmartphoneDataUtils
import com.melnebex.drivekit.databaseutils.DriveKitDatabase
import java.io.File

object DriveKit {

    /**
     * Shared with DriveKitCoreConstants, whose URL getters read config.baseUrl on every access.
     */
    internal val config = GlobalConfig()
    val modules = DKModuleManager()
    /**
     * Stays null until initialize runs, so isConfigured() is false and configureDatabase throws
     * before then.
     */
    var applicationContext: Context? = null
        private set

    /**
     * Assigned only through configureDatabase, which builds it once and returns the existing
     * instance on later initialize calls.
     */
    lateinit var driveKitDatabase: DriveKitDatabase
        private set

    /**
     * Throws a plain Exception when initialize has not set applicationContext; otherwise it
     * creates the database lazily, so a second initialize keeps the first instance.
     */
    private fun configureDatabase(): DriveKitDatabase {
        if (applicationContext == null) {
            throw Exception("You must call the initialize() method before configureDatabase()")
        }

        if (!this::driveKitDatabase.isInitialized) {
            driveKitDatabase = DriveKitDatabase(applicationContext!!)
        }
        return driveKitDatabase
    }

    /**
     * Built once with the object and registered under "drivekit-auth"; the listener property
     * setter copies the app's DriveKitListener onto it.
     */
    private val loginRequestListener = UserRegistrationListener(LoginResponse::class.java)

    fun isConfigured(): Boolean {
        return config.isConfigured && applicationContext != null
    }

    fun isTokenValid(): Boolean {
        // Checks only that a non-empty token is stored: its expiry is not checked here.
        return DriveKitSharedPreferencesUtils.getString(DriveKitCoreConstants.token).takeIf { !it.isNullOrEmpty() } != null
    }

    fun isUserConnected(): Boolean {
        return isConfigured() && isTokenValid()
    }

    @JvmOverloads
    fun initialize(
        application: Application,
        listener: DriveKitListener? = null) {

        // Assigning through the property setter also forwards the listener to
        // loginRequestListener.
        this.listener = listener
        applicationContext = application.applicationContext

        // Each value is restored only when its key exists, so absent keys leave the defaults in
        // config untouched.
        if (DriveKitSharedPreferencesUtils.contains(DriveKitCoreConstants.apiKey)) {
            config.apiKey = DriveKitSharedPreferencesUtils.getString(DriveKitCoreConstants.apiKey)
        }
        if (DriveKitSharedPreferencesUtils.contains(DriveKitCoreConstants.userId)) {
            config.userId = DriveKitSharedPreferencesUtils.getString(DriveKitCoreConstants.userId)
        }
        if (DriveKitSharedPreferencesUtils.contains(DriveKitCoreConstants.sandboxMode)) {
            config.setSandboxMode(DriveKitSharedPreferencesUtils.getBoolean(DriveKitCoreConstants.sandboxMode, false))
        }
        // The stored value is the log path, and an empty string means logging was disabled. A
        // missing key means logging was never chosen, so the default "/DriveKit" path is used.
        // This must follow the context assignment above, because buildDirectory dereferences
        // applicationContext.
        if (DriveKitSharedPreferencesUtils.contains(DriveKitCoreConstants.logging)) {
            DriveKitSharedPreferencesUtils.getString(DriveKitCoreConstants.logging).let { logging ->
                if (logging.isNullOrBlank()) {
                    disableLogging()
                } else {
                    enableLogging(logging)
                }
            }
        } else {
            enableLogging()
        }

        DriveKitAccess.initialize()
        DKDeviceIdManager().checkSuiteName()
        // Touch these objects so that they get initialized
        DriveKitUserInfo
        DriveKitUserIdManager
        // Returns the existing instance when the database was already built by an earlier
        // initialize.
        driveKitDatabase = configureDatabase()
        NetworkingTaskManager.registerRequestListener(
            "drivekit-auth", loginRequestListener)
        val accessRequestListener = AccessResponseListener(AccessResponse::class.java)
        NetworkingTaskManager.registerRequestListener("drivekit-access", accessRequestListener )

        DriveKitLog.i(
            DriveKitCoreConstants.TAG,
            "Initialization (OS version=${SmartphoneDataUtils.getOsVersion()}, SDK version=${SmartphoneDataUtils.getSdkVersion()})"
        )
    }

    /**
     * A new key removes the token and refresh token, so registerUser finds no token and logs in
     * again. Re-sending the same key keeps the tokens, and no login happens.
     */
    fun setApiKey(key: String) {
        if(key != config.apiKey) {
            DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.token)
            DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.refreshToken)
        }
        config.apiKey = key

        DriveKitSharedPreferencesUtils.setString(DriveKitCoreConstants.apiKey, key)
        registerUser()
    }

    fun setUserId(userId: String) {
        if(userId != config.userId) {
            DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.token)
            DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.refreshToken)
        }
        config.userId = userId
        DriveKitSharedPreferencesUtils.setString(DriveKitCoreConstants.userId, userId)
        registerUser()
    }

    /**
     * Login runs only when both the api key and the user id make isConfigured() true and the
     * stored token is null or empty.
     */
    private fun registerUser() {
        if(isConfigured()) {
            DriveKitSharedPreferencesUtils.getString(DriveKitCoreConstants.token).also {
                if (it.isNullOrEmpty()) {
                    UserRegistrationListener.login()
                }
            }
        }
    }

    /**
     * Persisted so the next initialize restores the same mode.
     */
    fun enableSandboxMode(enable: Boolean) {
        DriveKitSharedPreferencesUtils.setBoolean(DriveKitCoreConstants.sandboxMode, enable)
        config.setSandboxMode(enable)
    }

    @JvmOverloads
    fun disableLogging(showInConsole: Boolean = true) {
        // An empty string marks logging as disabled for the restore step in initialize.
        DriveKitSharedPreferencesUtils.setString(DriveKitCoreConstants.logging, "")
        DriveKitLog.disableLogging(showInConsole)
    }

    @JvmOverloads
    fun enableLogging(logPath: String = "/DriveKit", showInConsole: Boolean = true) {

        DriveKitSharedPreferencesUtils.setString(DriveKitCoreConstants.logging, logPath)
        DriveKitLog.enableLogging(logPath, showInConsole)
    }

    fun getUserInfo(listener: GetUserInfoQueryListener, synchronizationType: SynchronizationType = SynchronizationType.DEFAULT) {
        DriveKitUserInfo.getUserInfo(listener, synchronizationType)
    }

    fun updateUserId(userId: String){
        DriveKitUserIdManager.updateUserId(userId)
    }

    @JvmOverloads
    fun updateUserInfo(
        firstname: String? = null,
        lastname: String? = null,
        pseudo: String? = null,
        listener: UpdateUserInfoQueryListener
    ) {
        DriveKitUserInfo.updateUserInfo(firstname, lastname, pseudo, listener)
    }

    /**
     * The sandbox flag, the listener and the database are left as they are.
     */
    fun reset() {
        config.userId = null
        config.apiKey = null

        DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.apiKey)
        DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.userId)
        DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.token)
        DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.refreshToken)

        DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.userInfo)
        DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.logging)
        // Only the zip archive is deleted; the monthly log text files stay on disk. Because the
        // logging key was removed above, the next initialize turns logging back on with the
        // default path.
        DriveKitLog.logDirectory?.also { logDirectory ->
            logDirectory.list { _, name ->
                name == DriveKitLog.ZIP_FILENAME
            }?.forEach { filename ->
                File(DriveKitLog.logDirectory, filename).also {
                    if (it.exists()) {
                        it.delete()
                    }
                }
            }
        }
        NetworkingTaskManager.reset()
        DriveKitSharedPreferencesUtils.remove(DriveKitCoreConstants.networkTasks)
        DriveKitAccess.reset()
        DriveKitUserInfo.reset()
        DriveKitLog.i(DriveKitCoreConstants.TAG, "Module has been reset")
    }

    /**
     * Every assignment is mirrored onto loginRequestListener, so login results reach the current
     * listener.
     */
    var listener: DriveKitListener? = null
        set(value) {
            field = value
            loginRequestListener.listener = listener
        }

}
