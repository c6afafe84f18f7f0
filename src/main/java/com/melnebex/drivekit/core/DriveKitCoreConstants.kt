/*
 * Builds the backend endpoint URLs and holds the shared preference keys under which DriveKit
 * persists credentials, settings, user info and queued network tasks. It also holds the separate
 * device-id preference names and the request identifiers used with NetworkingTaskManager.
 */
package com.melnebex.drivekit.core

object DriveKitCoreConstants {

    //🌐 Base Url

    val loginUrl get() = DriveKit.config.baseUrl + "/v2/drivekit/auth/login"
    /**
     * These URLs are read from config.baseUrl at each use, so they follow the sandbox switch.
     */
    val refreshTokenUrl get() = DriveKit.config.baseUrl + "/v2/drivekit/auth/refresh"
    /**
     * Each getter rebuilds the string, so the value reflects config.baseUrl at the time of the
     * call.
     */
    val accessUrl: String get() = DriveKit.config.baseUrl + "/v2/drivekit/access"
    /**
     * Reading and updating user info use the same path, and their requests are told apart by the
     * identifiers below.
     */
    val updateUserInfoUrl: String get() = DriveKit.config.baseUrl + "/v2/drivekit/driver/names"
    val getUserInfoUrl: String get() = DriveKit.config.baseUrl + "/v2/drivekit/driver/names"
    val updateUserIdUrl: String get() = DriveKit.config.baseUrl + "/v2/drivekit/driver/userid"

    // SharedPreferencesUtils
    const val sandboxMode = "drivekit-sandbox-mode"
    /**
     * The value is the log directory path, and an empty string means logging is disabled.
     */
    const val logging = "drivekit-logging"
    const val userId = "drivekit-user-id"
    const val apiKey = "drivekit-api-key"
    const val refreshToken = "drivekit-refresh-token"
    const val token = "drivekit-token"
    const val accessRights = "drivekit-access-rights"
    const val networkTasks = "drivekit-network-tasks"
    const val userInfo = "drivekit-user-info"

    /**
     * These name a separate preferences file and its keys for device-id data, distinct from the
     * drivekit- keys above.
     */
    const val device_id_shared_prefs_name = "dk_device"
    const val device_id_shared_prefs_creation_date = "creation_date"
    const val device_id_shared_prefs_previous_device_id = "previous_device_id"
    const val device_id_shared_prefs_suite_name = "suite_name"
    const val device_id_shared_prefs_sensors_reliable = "sensors_reliable"

    const val TAG = "DriveKit Core"

    /**
     * These identifiers tag user-info and user-id requests.
     */
    const val getUserInfoIdentifier = "drivekit-get-user-info"
    const val updateUserInfoIdentifier = "drivekit-update-user-info"
    const val updateUserIdIdentifier = "drivekit-update-user-id"
}
